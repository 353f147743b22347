/*
 * Loads an animated sprite from a numbered resource buffer and draws whichever of its parts is
 * active at a given time. The constructor reads, in stream order, a flag byte, the part reference
 * table, per-part durations, an optional anchor box with six timelines, and frame data for the
 * parts that own it. It then points each shared part at the frame of the part it references. draw
 * wraps the time into the total duration, finds the covering part and passes it a part-relative
 * time. A resource id of -1 yields one endless part whose frame array is shared by every such
 * sprite.
 */
import java.io.IOException;

public final class Sprite2 {
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private SpriteFrame[] parts;
    private int[] durations;
    private int[] starts;
    /**
     * Only allocated when there are two or more parts; isSharedPart checks the part count first,
     * so a single-part sprite never reads this.
     */
    private int[] partIds;   // per-part index; value 255 = this part owns its frame data
    private int duration;
    private boolean looping;
    private boolean absoluteTime; // true = time is absolute (don't subtract part start)
    private Timeline[] tracks;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;
    private boolean visible;
    private static final int[] zeroArray;
    private static final int[] maxArray;
    private static SpriteFrame[] sharedParts;

    public Sprite2(int resId, boolean immediate) throws IOException {
        visible = true;
        duration = Integer.MAX_VALUE;
        // The first empty sprite created builds the one-element frame array, passing itself to the
        // frame; later empty sprites reuse it, so the frame is only ever created once.
        if (resId == -1) {
            // resId == -1: use shared singleton empty sprite
            if (sharedParts == null) {
                sharedParts = new SpriteFrame[1];
                sharedParts[0] = new SpriteFrame(true, this);
            }
            parts = sharedParts;
            // These static arrays describe one part starting at 0 and lasting Integer.MAX_VALUE,
            // so draw always resolves to part 0.
            durations = maxArray;
            partIds = zeroArray;
            starts = zeroArray;
            return;
        }

        DataBuffer buf;
        if (!immediate) {
            TileCache.resetCursor();
        }

        buf = MainCanvas.getResourceBuffer(resId);
        // Header flags
        int flags = buf.readUnsignedByte();
        boolean useShortCoords = (flags & 1) == 0; // bit0 clear -> byte-sized coordinates; set -> 16-bit coordinates
        boolean useShortDur = (flags & 2) == 0; // bit1 clear -> 8-bit duration; set -> 16-bit duration

        int partCount = buf.readUnsignedByte();
        durations = new int[partCount];
        starts = new int[partCount];
        if (partCount > 1) {
            partIds = new int[partCount];
        }
        parts = new SpriteFrame[partCount];

        looping = buf.readBoolean();
        absoluteTime = buf.readBoolean();

        if (useShortCoords) {
            offsetX = buf.readByte();
            offsetY = buf.readByte();
            width = buf.readUnsignedByte();
            height = buf.readUnsignedByte();
        } else {
            offsetX = buf.readShort();
            offsetY = buf.readShort();
            width = buf.readShort();
            height = buf.readShort();
        }

        buf.readUnsignedByte();

        // Part reference table: one id per part
        for (int i = 0; i < partCount; ++i) {
            int ref = buf.readUnsignedByte();
            if (partCount > 1) {
                partIds[i] = ref;
            }
            if (!isSharedPart(i)) {
                // this part owns a new SpriteFrame
                parts[i] = new SpriteFrame(false, this);
            }
        }

        // Duration array
        int endTime = 0;
        boolean infinite = false;

        int i;
        // Starts are cumulative: durations 3, 5, 2 give starts 0, 3, 8 and a total duration of 10.
        for (i = 0; i < partCount; ++i) {
            int partDur;
            if (useShortDur) {
                partDur = buf.readUnsignedByte();
            } else {
                partDur = buf.readShort() & '\uffff';
            }

            // A stored duration of 0 means the part never ends; it becomes Integer.MAX_VALUE and
            // the sprite keeps duration at Integer.MAX_VALUE.
            if (partDur == 0) {
                partDur = Integer.MAX_VALUE;
                infinite = true;
            }

            durations[i] = partDur;
            starts[i] = endTime;
            endTime += partDur;
        }

        if (!infinite) {
            duration = starts[partCount - 1] + durations[partCount - 1];
        }

        boolean hasTracks = buf.readBoolean();
        // The anchor box defaults to the sprite bounds and is replaced only when the stream says
        // timelines follow.
        anchorX = offsetX;
        anchorY = offsetY;
        anchorWidth = width;
        anchorHeight = height;

        if (hasTracks) {
            if (useShortCoords) {
                anchorX = buf.readByte();
                anchorY = buf.readByte();
                anchorWidth = buf.readUnsignedByte();
                anchorHeight = buf.readUnsignedByte();
            } else {
                anchorX = buf.readShort();
                anchorY = buf.readShort();
                anchorWidth = buf.readShort();
                anchorHeight = buf.readShort();
            }

            tracks = new Timeline[6];
            for (i = 0; i < 6; ++i) {
                // Each timeline receives the sprite duration, which must already be final, so the
                // durations loop has to run first.
                tracks[i] = new Timeline(i, duration);
                tracks[i].read(buf, useShortCoords);
            }
        }

        // Sub-frames
        for (i = 0; i < partCount; ++i) {
            if (!isSharedPart(i)) {
                parts[i].read(buf, useShortCoords, immediate);
            }
        }

        // Sharing is resolved only after every owning part has been read, so the referenced frame
        // already exists.
        if (partCount > 1) {
            for (i = 0; i < partCount; ++i) {
                int sourcePart = partIds[i];
                if (isSharedPart(i)) {
                    parts[i] = parts[sourcePart];
                }
            }
        }
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getAnchorX() {
        return anchorX;
    }

    public final int getAnchorY() {
        return anchorY;
    }

    public final int getAnchorWidth() {
        return anchorWidth;
    }

    public final int getAnchorHeight() {
        return anchorHeight;
    }

    public final int getPartCount() {
        return parts.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getDuration() {
        return duration;
    }

    public final int getPartStart(int partIndex) {
        return starts[partIndex];
    }

    public final int getPartDuration(int partIndex) {
        return durations[partIndex];
    }

    public final void draw(int x, int y, int time) {
        int resolvedPart = -1;

        int wrapped = time;
        // With parts 0, 3, 8 and duration 10, time 23 wraps to 3 and the backward scan picks part
        // 1 with part time 0; an endless sprite never wraps in practice.
        if (wrapped >= this.duration) {
            wrapped %= this.duration;
        }

        // Find which part covers this time: largest index where starts[i] <= time
        for (int i = durations.length; --i >= 0; ) {
            if (wrapped >= this.starts[i]) {
                resolvedPart = i;
                break;
            }
        }

        // Subtract part start to convert to part-relative time
        int partTime = this.absoluteTime ? time : wrapped - this.starts[resolvedPart];
        this.parts[resolvedPart].draw(x, y, partTime);
    }

    public final SpriteFrame getPart(int partIndex) {
        return parts[partIndex];
    }

    public final boolean isSharedPart(int partIndex) {
        // True when the part reuses another part's frame data; id 255 marks a part with its own data
        return parts.length > 1 && partIds[partIndex] != 255;
    }

    /**
     * Only valid when the stream declared timelines; otherwise tracks is null.
     */
    public final int getTrackValue(int trackIndex, int time, boolean wrap) {
        return tracks[trackIndex].valueAt(time, wrap);
    }

    /**
     * True only when at least one of the six timelines holds keys, not merely when timelines were
     * read.
     */
    public final boolean hasTracks() {
        if (tracks != null) {
            for (int i = 6; --i >= 0; ) {
                if (tracks[i].keyCount() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void reset() {
        // Shared slots hold the same frame as their source, so that frame's clearBuffer can run
        // more than once.
        for (int i = this.parts.length; --i >= 0; ) {
            this.parts[i].clearBuffer();
        }

        TileCache.adjustAnimation(this, -1);
    }

    public final boolean isVisible() {
        return visible;
    }

    static {
        // The single element keeps its default value 0, serving as both part start and part id for
        // the empty sprite.
        zeroArray = new int[1];
        maxArray = new int[]{Integer.MAX_VALUE};

    }
}
