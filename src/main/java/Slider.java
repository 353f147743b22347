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
	static long clock;
	
	public Slider()
	{
	}

	// Function: Initializes the slide parameters and begins movement.
	public final void start(int origin, int dur, boolean forward, int curve)
	{
		this.origin = origin;

		if (curve == 5)
		{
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
		Slider z = this;
		int result = 0;

		switch (z.curve)
		{
			case 0:
				int tmp_d = z.duration;
				result = (t * z.amplitude) / tmp_d;
				break;

			case 1:
				tmp_d = z.duration;
				int neg = 0;
				int tmp_amp = TileCache.resolve(((t << 14) / tmp_d + 16384)) * z.amplitude / 32768;
				result = (z.amplitude - tmp_amp);
				break;

			case 2:
				tmp_d = z.duration;
				neg = 0;
				result = TileCache.resolve(((t << 14) / tmp_d)) * z.amplitude / 32768;
				break;

			case 3:
				result = TileCache.resolve(((t << 15) / z.duration)) * z.amplitude / 32768;
				break;

			case 4:
				int wave = (TileCache.resolve(((t << 15) / z.duration + 16384)) * z.amplitude / 32768 + z.amplitude);
				wave = (z.amplitude - (wave >> 1));
				result = wave;
				break;

			case 5:
				tmp_d = z.duration;
				neg = 0;
				result = TileCache.resolve(((t * 20480) / tmp_d)) * z.amplitude / 32768;
				break;
		}

		return (z.forward ? (result + z.offset) : (z.origin - result + z.offset));
	}

	// Function: Checks if the slide timer has reached its end.
	public final boolean isFinished()
	{
		return this.elapsed >= this.duration ? true : false;
	}
}
