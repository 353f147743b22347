/**
 * Holds a keyframed integer track that is read from a DataBuffer and sampled at a time. read fills
 * parallel arrays of key times, per-key modes and values, with the value width set by type.
 * valueAt finds the key at or before the time and either holds its value or blends toward the next
 * key over the gap. With wrap set, the last key blends toward the first over the rest of period.
 * For type 0, the blends run separately on each 8-bit byte of a packed int.
 */
public final class Timeline {
	private int type;
	private int[] values;
	private int[] keyTimes;
	private int[] modes;
	private int period;
	private static final int[] EMPTY = new int[0];

	public Timeline(int type, int period) {
		this.type = type;
		this.period = period;
	}

	/**
	 * The format is a key count byte, then for each key an int time, a mode byte and a value.
	 * Types 0, 3, 4 and 5 read an int value, and types 1 and 2 read a byte if byteValues is set
	 * and a short otherwise. Any other type reads no value and stores -1.
	 */
	public final void read(DataBuffer buf, boolean byteValues) {
		int count;
		if ((count = buf.readUnsignedByte()) == 0) {
			values = EMPTY;
			this.keyTimes = EMPTY;
			this.modes = EMPTY;
		} else {
			values = new int[count];
			this.keyTimes = new int[count];
			this.modes = new int[count];
		}
		for (int k = 0; k < count; k++) {
			int time = buf.readInt();
			this.keyTimes[k] = time;
			this.modes[k] = buf.readUnsignedByte();
			int value = -1;
			if (this.type == 0 || this.type == 3 || this.type == 4)
				value = buf.readInt();
			else if (this.type == 1 || this.type == 2) {
				if (byteValues)
					value = buf.readByte();
				else
					value = buf.readShort();
			} else if (this.type == 5)
				value = buf.readInt();
			values[k] = value;
		}
	}

	/**
	 * With no keys, the fixed default for the type is returned.
	 */
	public final int valueAt(int time, boolean wrap) {
		if (this.keyTimes.length == 0) {
			if (this.type == 0)
				return -8355712;
			else if (this.type == 3 || this.type == 4)
				return 1024;
			else
				return 0;
		}
		int pos = time;
		int count = this.keyTimes.length;
		int segment;
		// Scans backward for the last key whose time is at or before pos, so key times are
		// expected in ascending order.
		while (true) {
			if (--count < 0) {
				return this.values[0]; // before the first key its value holds
			}
			if (pos >= this.keyTimes[count]) {
				segment = count;
				break;
			}
		}
		int seg = segment;
		// Mode 1 holds the key's value until the next key.
		if (this.modes[seg] == 1)
			return this.values[seg];
		int delta = pos - this.keyTimes[seg];
		int next;
		int span;
		// After the last key without wrap the value holds. With wrap, it blends toward key 0 over
		// the time left until period.
		if ((next = seg + 1) == this.keyTimes.length) {
			if (!wrap)
				return this.values[seg];
			next = 0;
			span = this.period - this.keyTimes[seg];
		} else
			span = this.keyTimes[next] - this.keyTimes[seg];
		int fromValue = this.values[seg];
		int toValue = this.values[next];
		// Mode 0 hands off to TileCache, using its colour blend for type 0. Modes 2 to 4 use the
		// curves below, and any other mode returns -1.
		if (this.modes[seg] == 0) {
			if (this.type == 0)
				return TileCache.blendColor(fromValue, toValue, delta, span);
			return TileCache.lerp(fromValue, toValue, delta, span);
		} else if (this.modes[seg] == 2) {
			if (this.type == 0)
				return linear(fromValue >>> 24, toValue >>> 24, delta, span) << 24
						| linear(fromValue >> 16 & 0xff, toValue >> 16 & 0xff,
								delta, span) << 16
						| linear(fromValue >> 8 & 0xff, toValue >> 8 & 0xff,
								delta, span) << 8
						| linear(fromValue & 0xff, toValue & 0xff, delta, span);
			return linear(fromValue, toValue, delta, span);
		} else if (this.modes[seg] == 3) {
			if (this.type == 0)
				return easeOut(fromValue >>> 24, toValue >>> 24, delta, span) << 24
						| easeOut(fromValue >> 16 & 0xff, toValue >> 16 & 0xff,
								delta, span) << 16
						| easeOut(fromValue >> 8 & 0xff, toValue >> 8 & 0xff,
								delta, span) << 8
						| easeOut(fromValue & 0xff, toValue & 0xff, delta,
								span);
			return easeOut(fromValue, toValue, delta, span);
		} else if (this.modes[seg] == 4) {
			if (this.type == 0)
				return easeInOut(fromValue >>> 24, toValue >>> 24, delta, span) << 24
						| easeInOut(fromValue >> 16 & 0xff, toValue >> 16 & 0xff,
								delta, span) << 16
						| easeInOut(fromValue >> 8 & 0xff, toValue >> 8 & 0xff,
								delta, span) << 8
						| easeInOut(fromValue & 0xff, toValue & 0xff, delta,
								span);
			return easeInOut(fromValue, toValue, delta, span);
		} else
			return -1;
	}

	public final int keyCount() {
		return this.keyTimes.length;
	}

	private static int linear(int start, int end, int t, int span) {
		// Growth follows t squared, truncated: going from 0 to 100 over span 10, t 5 gives 5*5/10
		// = 2, then 100*2/10 = 20.
		return (end - start) * (t * t / span) / span + start;
	}

	private static int easeOut(int start, int end, int t, int span) {
		// Fast at first, slowing near the end: going from 0 to 100 over span 10, t 5 gives -500/10
		// = -50, times -15 is 750, divided by 10 is 75, and t 10 gives exactly 100.
		return -(end - start) * t / span * (t - (span << 1)) / span + start;
	}

	private static int easeInOut(int start, int end, int t, int span) {
		int half;
		// The first half accelerates toward the midpoint and the second half slows into the end.
		// Going from 0 to 100 over span 10, t 2 gives 5, t 5 gives 50 and t 10 gives 100.
		if ((half = t << 1) < span)
			return (end - start >> 1) * (half * half / span) / span + start;
		int rest = half - span;
		return -(end - start >> 1)
				* (rest * (rest - (span << 1)) / span - span) / span + start;
	}
}
