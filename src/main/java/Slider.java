// Function: Represents a timed position easer with selectable curves for UI elements.
public final class Slider
{
	public int duration;
	public int elapsed;
	public int curve;
	public int offset;
	private int origin;
	private int amplitude;
	private boolean forward;
	private boolean active = false;
	private boolean idle = true;
	private long lastClock;
	/**
	 * Shared by every slider, and advanced from outside this class.
	 */
	static long clock;
	
	public Slider()
	{
	}

	// Function: Initializes the slide parameters and begins movement.
	public final void start(int origin, int dur, boolean forward, int curve)
	{
		// The unscaled distance is stored before curve 5 widens the local copy.
		this.origin = origin;

		if (curve == 5)
		{
			// Curve 5 amplitude is 9/8 of origin. Example: 80 becomes 90.
			origin += origin >> 3;
		}

		this.amplitude = origin;
		this.duration = dur;
		this.curve = curve;
		this.forward = forward;

		this.elapsed = 0;
		this.offset = 0;
		this.active = true;
		this.idle = false;
		this.lastClock = (long)clock;
	}

	// Function: Calculates the current position based on the easing curve and elapsed time.
	public final int currentPosition()
	{
		if (!this.active)
		{
			return 0;
		}

		int delta = 0;

		// elapsed advances only here, by clock time since the last call, and is clamped to
		// duration. isFinished therefore changes only after this is polled.
		if (!this.idle)
		{
			delta = (int)(clock - this.lastClock);
		}

		if (delta > 0)
		{
			this.elapsed += delta;

			if (this.elapsed > this.duration)
			{
				this.elapsed = this.duration;
			}

			this.lastClock = (long)clock;
		}

		int t = this.elapsed;
		int result = 0;

		switch (this.curve)
		{
			case 0:
				result = (t * this.amplitude) / this.duration;
				break;

			case 1:
				result = this.amplitude - SinTable.sinFixed((t << 14) / this.duration + 16384) * this.amplitude / 32768;
				break;

			case 2:
				result = SinTable.sinFixed((t << 14) / this.duration) * this.amplitude / 32768;
				break;

			case 3:
				result = SinTable.sinFixed((t << 15) / this.duration) * this.amplitude / 32768;
				break;

			case 4:
				int wave = (SinTable.sinFixed((t << 15) / this.duration + 16384) * this.amplitude / 32768 + this.amplitude);
				wave = (this.amplitude - (wave >> 1));
				result = wave;
				break;

			case 5:
				result = SinTable.sinFixed((t * 20480) / this.duration) * this.amplitude / 32768;
				break;
		}

		// Forward grows from offset. Otherwise the position falls from origin + offset.
		return (this.forward ? (result + this.offset) : (this.origin - result + this.offset));
	}

	// Function: Checks if the slide timer has reached its end.
	public final boolean isFinished()
	{
		return this.elapsed >= this.duration ? true : false;
	}
}
