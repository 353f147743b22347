import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static image cache held in parallel arrays indexed by slot: keys holds the resource id (-1 marks
 * a free slot), flags the format, sizes the zoom key and refCounts the users. It also keeps a
 * queue of deferred decodes and a table of shared animators.
 */
public final class TileCache {
	private static Vector images = new Vector(485, 485);
	private static short[] refCounts = new short[485];
	private static short[] animCounters;
	private static int[] keys = new int[485];
	private static byte[] flags = new byte[485];
	private static short[] sizes = new short[485];
	private static int[] pending;
	private static int pendingCount;
	private static int cursor;
	private static Hashtable cache;

	private static int[][] palettes;
	private static Vector animators;
	private static int[] animKeys;
	private static Object placeholder;

	/**
	 * The index resource is a list of 4-byte palette ids. Each palette holds 3 bytes per colour. A
	 * palette that fails to load stays null.
	 */
	public static void loadPalettes() {
		Sprite.pool = new Vector();
		DataBuffer buf2 = MainCanvas.getResourceBuffer(1638403);
		palettes = new int[buf2.size() >> 2][];

		for(int i = 0; i < palettes.length; ++i) {
			try {
				int paletteId = buf2.readInt();
				DataBuffer buf = MainCanvas.getResourceBuffer(paletteId);
				int colors = buf.size() / 3;
				palettes[i] = new int[colors];

				for(int j = 0; j < colors; ++j) {
					int r = buf.readUnsignedByte();
					int g = buf.readUnsignedByte();
					int b = buf.readUnsignedByte();
					// Builds opaque ARGB. Example: bytes 0x12 0x34 0x56 give 0xFF123456.
					palettes[i][j] = r << 16 | g << 8 | b | -16777216;
				}

				// Colour 0 is made fully transparent.
				palettes[i][0] = 0;
			} catch(Exception ex) {
				;
			}
		}

	}

	public static void resetCursor() {
		cursor = 0;
	}

	private static Sprite2 loadModel(int resId, boolean immediate) {
		if(!immediate) {
			resetCursor();
		}

		Sprite2 spr = null;

		try {
			spr = new Sprite2(resId, immediate);
		} catch (IOException ex) {
		}

		return spr;
	}

	public static Sprite2 loadModel(int resId) {
		return loadModel(resId, false);
	}

	public static Sprite2[] loadModels(int[] resIds) {
		Sprite2[] mods = new Sprite2[resIds.length];

		for(int i = 0; i < resIds.length; ++i) {
			mods[i] = loadModel(resIds[i], false);
		}

		return mods;
	}

	public static Image getImage(int resId) {
		return getFrame(resId).image;
	}

	public static ImageCanvas getFrame(int resId) {
		return decodeFrame(resId, 0, 1024);
	}

	private static ImageCanvas decodeFrame(int resId, int filterMode, int frameIndex) {
		ImageCanvas frame = null;
		if(resId != -1) {
			frame = null;
			DataBuffer buf = MainCanvas.getResourceBuffer(resId);

			try {
				// The high nibble plus 1 is the zoom. Example: 0x20 gives 3, and zoom << 10 = 3072
				// means 3x in 1/1024 units.
				int zoom = (buf.readUnsignedByte() >> 4) + 1;
				frame = buildImage(buf.readInt(), buf.readUnsignedByte(), 0, zoom << 10);
			} catch (Exception ex) {
			}

			if(cache == null) {
				cache = new Hashtable();
			}

			if(frame != null) {
				cache.put(new StringBuffer().append("").append(0).append(".").append(1024).append(".").append(1024).append(".").append(resId).toString(), frame);
			}
		}

		return frame;
	}

	/**
	 * Writes the slot into result[0] and flip into result[1]. An exact match on resId, format and
	 * zoom reuses its slot. Otherwise a free slot is reused, or a new one is appended and the
	 * arrays double when full.
	 */
	public static void enqueue(int resId, int format, int flip, int zoom, boolean immediate, int[] result) {
		result[1] = 0;
		// Subtraction binds before the shift: zoom 1 gives 0 and zoom 2 gives 256.
		int zoomKey = zoom - 1 << 8;
		int index = findSlot(resId, format, zoomKey);

		if(index == -1) {
			index = findSlot(-1, 0, 0);

			if(index == -1) {
				index = images.size();

				if(index == keys.length) {
					int[] newKeys = new int[index << 1];
					byte[] newFlags = new byte[index << 1];
					short[] newRefCounts = new short[index << 1];
					short[] newSizes = new short[index << 1];
					System.arraycopy(keys, 0, newKeys, 0, index);
					System.arraycopy(flags, 0, newFlags, 0, index);
					System.arraycopy(refCounts, 0, newRefCounts, 0, index);
					System.arraycopy(sizes, 0, newSizes, 0, index);
					keys = newKeys;
					flags = newFlags;
					refCounts = newRefCounts;
					sizes = newSizes;
				}

				refCounts[index] = 0;
			}

			keys[index] = resId;
			flags[index] = (byte)format;
			sizes[index] = (short)zoomKey;

			if(index == images.size()) {
				images.addElement((Object)null);
			}

			if(immediate) {
				ImageCanvas image = buildImage(resId, format, 0, zoom << 10);
				images.setElementAt(image, index);
			} else {
				if(pending == null) {
					// Five ints per entry: slot, resId, format, filter (always 0), zoom.
					pending = new int[2425];
				}

				int insert = pendingCount * 5;
				if(insert == pending.length) {
					int[] newPending = new int[pending.length << 1];
					System.arraycopy(pending, 0, newPending, 0, insert);
					pending = newPending;
				}

				pending[insert] = index;
				pending[insert + 1] = resId;
				pending[insert + 2] = format;
				pending[insert + 3] = 0;
				pending[insert + 4] = zoom;
				++pendingCount;

				// keep pending entries sorted by resource id
				while(insert > 0 && pending[insert + 1] < pending[insert + 1 - 5]) {
					int[] entries = pending;
					int count = 5;
					int i = insert - 5;

					for(int j = insert; --count >= 0; ++j) {
						int temp = entries[j];
						entries[j] = entries[i];
						entries[i] = temp;
						++i;
					}

					insert -= 5;
				}
			}

			result[0] = index;
			result[1] = flip;
		} else {
			result[0] = index;
			result[1] = flip;
		}

	}

	public static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Requires pending to be non-null and cursor below pendingCount. Decodes one queued entry
	 * unless its slot already has an image. After the last entry the queue is dropped and both
	 * counters return to 0.
	 */
	public static void advance() {
		int index = cursor * 5;
		int slot = pending[index++];
		ImageCanvas image = getImageSlot(slot);

		if(image == null) {
			// The arguments are evaluated left to right, matching the record layout: resId,
			// format, filter, zoom << 10.
			image = buildImage(pending[index++], pending[index++], pending[index++], pending[index++] << 10);
			images.setElementAt(image, slot);
		}

		++cursor;
		if(cursor == pendingCount) {
			pending = null;
			cursor = 0;
			pendingCount = 0;
		}

	}

	private static ImageCanvas buildImage(int resId, int frameCount, int filterMode, int frameIndex) {
		// frameCount selects the format. 253 goes to ImageCanvas. 254 is 3-byte RGB and 255 is
		// 4-byte RGB with alpha last. Any other value is a palette index with one byte per pixel
		// after a 10-byte header. frameIndex is the scale in 1/1024 units.
		if(frameCount == 253) {
			return new ImageCanvas(resId);
		} else {
			byte[] pixelData = MainCanvas.getResourceBytes(resId);
			// The first two bytes are the width, big-endian.
			int frameWidth = (pixelData[0] << 8) | (pixelData[1] & 255);

			int offset;
			int frameHeight;

			int[] palette = null;
			int channelFormat;
			if(frameCount != 254 && frameCount != 255) {
				offset = 10;
				// Example: width 16 with 138 bytes gives (138 - 10) / 16 = 8 rows.
				frameHeight = (pixelData.length - 10) / frameWidth;
				palette = palettes[frameCount];
				channelFormat = -1;
			} else {
				channelFormat = frameCount;
				offset = 2;
				frameHeight = (pixelData.length - 2) / frameWidth;
				if(frameCount == 254) {
					frameHeight /= 3;
				} else {
					frameHeight >>= 2;
				}
			}

			int byteStride = channelFormat == -1 ? 1 : (channelFormat == 254 ? 3 : 4);

			int outputWidth = scale(frameWidth, frameIndex);
			int outputHeight = scale(frameHeight, frameIndex);
			int count = 0;
			int[] pixels = new int[outputWidth * outputHeight];

			for(int y = 0; y < outputHeight; ++y) {
				// Nearest-neighbour sampling. Example: at scale 2048 (2x), output row 5 reads
				// source row 2.
				int scaledY = frameIndex != 1024 ? (y << 10) / frameIndex : y;
				int sampleLine = scaledY * (frameWidth * byteStride) + offset;
				// Unscaled paletted rows take a straight copy loop.
				if(channelFormat == -1 && frameIndex == 1024) {
					int samplePos = sampleLine;
					int remaining = outputWidth;

					while(--remaining >= 0) {
						pixels[count++] = palette[pixelData[samplePos++] & 255];
					}
				} else {
					for(int x = 0; x < outputWidth; ++x) {
						int scaledX = frameIndex == 1024 ? x : (x << 10) / frameIndex;
						int sample = sampleLine + scaledX * byteStride;
						if(channelFormat == -1) {
							pixels[count++] = palette[pixelData[sample] & 255];
						} else {
							int pixel = (pixelData[sample++] & 255) << 16;
							pixel = (pixel | (pixelData[sample++] & 255) << 8);
							pixel = (pixel | pixelData[sample] & 255);
							if(channelFormat == 255) {
								pixel |= (pixelData[++sample] & 255) << 24;
							} else {
								pixel |= -16777216;
							}

							pixels[count++] = pixel;
						}
					}
				}
			}

			int width = outputWidth;
			int height = outputHeight;
			int[] pixData = pixels;
			// Every caller in this class passes filter 0. Value 3 reverses the whole array (a half
			// turn), bit 1 mirrors each row, and anything else flips vertically.
			if (filterMode != 0) {
				if((filterMode & 3) == 3) {
					int totalPixels = width * height;
					int half = totalPixels >> 1;
					int idx = 0;
					int last = totalPixels - 1;
					while (last >= half) {
						int tmp = pixData[last];
						pixData[last--] = pixData[idx];
						pixData[idx++] = tmp;
					}
				} else if((filterMode & 1) != 0) {
					for(int row = 0; row < height; ++row) {
						int left = row * width;
						int right = left + width - 1;
						int mid = left + (width >> 1);

						while (left < mid) {
							int tmp = pixData[left];
							pixData[left++] = pixData[right];
							pixData[right--] = tmp;
						}
					}
				} else {
					final int half = (height >> 1) * width;
					for(int x = 0; x < width; ++x) {
						int top = x;
						int bot = (height - 1) * width + x;
						int end = top + half;

						while (top < end) {
							int tmp = pixData[top];
							pixData[top] = pixData[bot];
							pixData[bot] = tmp;
							top += width;
							bot -= width;
						}
					}
				}
			}

			// Alpha is processed for every format except 3-byte RGB.
			return new ImageCanvas(Image.createRGBImage(pixels, scale(frameWidth, frameIndex), scale(frameHeight, frameIndex), channelFormat != 254));
		}
	}

	private static int scale(int value, int factor) {
		int result;
		// Results below 1 clamp to 1. Example: 10 at 512 gives 5, and 1 at 512 gives 1.
		return (result = (value * factor) >> 10) > 0 ? result : 1;
	}

	/**
	 * Only owning parts are visited, so aliased parts are not counted twice. Image counts stop at
	 * 0. An animator whose count reaches 0 is released and its slot emptied.
	 */
	public static void adjustAnimation(Sprite2 spr, int delta) {
		if(spr != null) {
			for(int part = spr.getPartCount(); --part >= 0; ) {
				if(!spr.isSharedPart(part)) {
					SpriteFrame f = spr.getPart(part);
					int[][] commands = f.getCommands();

					for(int j = commands.length; --j >= 0; ) {
						int[] command = commands[j];
						int cmd;
						if((cmd = command[0]) == 1) {
							// command 1: an image slot reference, adjust its reference count
							int spriteId = command[3];
							int count = refCounts[spriteId] + delta;

							if(count < 0) {
								count = 0;
							}

							refCounts[spriteId] = (short)count;
						} else if(cmd == 9) {
							// command 9: an animator reference, adjust its instance count
							int animId = command[4];
							animCounters[animId] += delta;

							if(animCounters[animId] <= 0) {
								animCounters[animId] = 0;
								Sprite animRef;
								if((animRef = getAnimator(animId)) != null) {
									animRef.release();
									animators.setElementAt((Object)null, animId);
								}
							}
						}
					}
				}
			}

		}
	}

	private static int findSlot(int resId, int format, int zoomKey) {
		for(int i = images.size(); --i >= 0; ) {
			// Searching for -1 matches any free slot, whatever its format and zoom.
			if(keys[i] == resId && (resId == -1 || format == (flags[i] & 255) && zoomKey == sizes[i])) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Frees decoded slots with no users. Slots still waiting on the queue, whose image is null,
	 * are kept.
	 */
	public static void prune() {
		for(int i = images.size(); --i >= 0; ) {
			if(refCounts[i] == 0 && getImageSlot(i) != null) {
				images.setElementAt((Object)null, i);
				keys[i] = -1;
			}
		}

	}

	/**
	 * Returns the slot of a live animator for resId if one exists, otherwise loads the model into
	 * the first empty slot.
	 */
	public static int addAnimator(int resId, boolean immediate) {
		if(animKeys == null) {
			animKeys = new int[485];
			animCounters = new short[485];
			animators = new Vector(485);
		}

		int count = animators.size();

		int index;
		for(index = 0; index < count; ++index) {
			if(resId == animKeys[index] && animators.elementAt(index) != null) {
				return index;
			}
		}

		for(index = 0; index < count && animators.elementAt(index) != null; ++index) {
			;
		}

		if(index >= animKeys.length) {
			int length = animKeys.length;
			short[] temp = new short[length << 1];
			int[] temp2 = new int[length << 1];
			System.arraycopy(animCounters, 0, temp, 0, length);
			System.arraycopy(animKeys, 0, temp2, 0, length);
			animCounters = temp;
			animKeys = temp2;
		}

		if(index == count) {
			animators.addElement((Object)null);
		}

		if(placeholder == null) {
			placeholder = new Object();
		}

		// The placeholder marks the slot as used while the model loads, so a nested call does not
		// choose it as free.
		animators.setElementAt(placeholder, index);
		animKeys[index] = resId;
		Sprite2 model = loadModel(resId, immediate);
		Sprite animator = new Sprite(model);
		animator.setMode(0, -2, false);
		animators.setElementAt(animator, index);
		return index;
	}

	public static ImageCanvas getImageSlot(int index) {
		return (ImageCanvas)images.elementAt(index);
	}

	public static Sprite getAnimator(int index) {
		return (Sprite)animators.elementAt(index);
	}

	public static int blendColor(int color1, int color2, int step, int steps) {
		// Each channel is interpolated separately. Green is blended in place under the 0xff00
		// mask, and alpha uses >>> so it stays unsigned.
		return lerp(color1 >>> 24, color2 >>> 24, step, steps) << 24 | (lerp(color1 >> 16 & 255, color2 >> 16 & 255, step, steps) << 16) | (lerp(color1 & '\uff00', color2 & '\uff00', step, steps) & '\uff00') | lerp(color1 & 255, color2 & 255, step, steps);
	}

	public static int lerp(int from, int to, int step, int steps) {
		// Integer division truncates. Example: 0 to 255 at step 1 of 2 gives 127. steps 0 throws
		// ArithmeticException.
		return from + (to - from) * step / steps;
	}
}
