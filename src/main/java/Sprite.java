/*
 * Plays one Sprite2 animation, or one chosen from an array of them, and draws its current part on
 * the shared MainCanvas surface. setFrames binds the animations through TileCache and calls
 * setMode, which calls restart. advance then moves a fixed-point clock through the parts and
 * counts repeats, and seek replays that clock from zero to a given time. draw either replays the
 * part's commands straight onto the surface or first renders them into an off-screen ImageCanvas,
 * which is then blitted with the surface's transform. Recycled instances wait in the static pool
 * until acquire copies another sprite's animations and repeat mode into one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * When non-null, holds the animations setMode can choose from, and frameSet is one of them;
     * otherwise frameSet is the only animation.
     */
    private Sprite2[] frames;
    private Sprite2 frameSet;

    /**
     * Index of the current part within frameSet; frameTime is the time spent in that part, in
     * fixed point with fracBits fraction bits.
     */
    private int frameIndex;
    private int frameTime;
    /**
     * When true, advance drops the time left over after crossing into a new part; setFrames always
     * turns it on.
     */
    private boolean looping;
    /**
     * -2 takes the repeat behaviour from frameSet.isLooping, -1 repeats forever, a positive value
     * plays that many passes, and 0 makes advance do nothing.
     */
    public int repeatMode;
    /**
     * Passes still pending: -1 never counts down, and 0 means finished.
     */
    private int repeatsLeft;

    /**
     * When false, buffered frames are rendered into ImageCanvas objects borrowed from freeBuffers
     * and returned after each draw, instead of into each frame's own buffer.
     */
    private static boolean cacheEnabled = true;
    private static Vector inUse;
    private static Vector freeBuffers;

    // frame time is kept in fixed point with this many fraction bits
    private static int fracBits = 10;
    private static int fracOne = 1 << fracBits;

    /**
     * Playback rate in the same fixed point, so fracOne (1024) is normal speed and 512 is half
     * speed.
     */
    private int speed = fracOne;
    /**
     * Counts wraps from the last part back to the first; draw uses it to keep nested sprites on an
     * absolute timeline.
     */
    private int loopCount;
    /**
     * Recycled sprites: recycle appends to the end and acquire takes from the front.
     */
    public static Vector pool;

    public Sprite(int modelIndex) {
        this(TileCache.loadModel(modelIndex));
    }

    public Sprite(int[] modelIndices) {
        this(TileCache.loadModels(modelIndices));
    }

    public Sprite(Sprite2[] _animations) {
        // A one-element array is stored as a lone frameSet, so getFrameListSize reports 1 and
        // setMode ignores its index.
        if (_animations.length == 1) {
            setFrames(null, _animations[0], -2);
        } else {
            setFrames(_animations, null, -2);
        }
    }

    public Sprite(Sprite2 _animation) {
        setFrames(null, _animation, -2);
    }

    public Sprite(Sprite2[] _animations, boolean _loop) {
        if (_animations.length == 1) {
            // Looping plays forever (-1); otherwise the animation plays once (1).
            setFrames(null, _animations[0], _loop ? -1 : 1);
        } else {
            setFrames(_animations, null, _loop ? -1 : 1);
        }
    }

    public Sprite() {
    }

    /**
     * Returns a sprite playing this sprite's animations with the same repeat mode, reusing a
     * pooled instance when there is one. The pooled sprite's fields are cleared first, so
     * setFrames finds no previous animation to release.
     */
    public final Sprite acquire() {
        Sprite sprite;
        if (pool.size() > 0) {
            sprite = (Sprite)pool.elementAt(0);
            pool.removeElementAt(0);
            sprite.frames = null;
            sprite.frameSet = null;
            sprite.frameIndex = 0;
            sprite.frameTime = 0;
            sprite.looping = false;
            sprite.repeatMode = 0;
            sprite.repeatsLeft = 0;
            sprite.speed = fracOne;
            sprite.loopCount = 0;
        } else {
            sprite = new Sprite();
        }

        if (this.repeatMode == -2) {
            if (this.frames == null) {
                sprite.setFrames(null, this.frameSet, -2);
            } else if (this.frames.length == 1) {
                sprite.setFrames(null, this.frames[0], -2);
            } else {
                sprite.setFrames(this.frames, null, -2);
            }
        } else if (this.frames == null) {
            sprite.setFrames(null, this.frameSet, this.repeatMode);
        } else if (this.frames.length == 1) {
            sprite.setFrames(null, this.frames[0], this.repeatMode);
        } else {
            sprite.setFrames(this.frames, null, this.repeatMode);
        }

        return sprite;
    }

    /**
     * Resets the old animations (release also prunes TileCache), passes each new one to
     * TileCache.adjustAnimation with 1, then lets setMode select the first animation and restart
     * it.
     */
    private void setFrames(Sprite2[] _animations, Sprite2 _animation, int _repeatMode) {
        if (this.frames != null) {
            this.release();
        } else if (this.frameSet != null) {
            this.frameSet.reset();
        }

        this.frames = _animations;
        if (this.frames != null) {
            for(int i = this.frames.length; --i >= 0; TileCache.adjustAnimation(_animations[i], 1)) {
            }
        } else {
            TileCache.adjustAnimation(_animation, 1);
            this.frameSet = _animation;
        }

        // Looping is forced on here, so with non-zero part durations each advance moves at most
        // one part forward.
        this.setMode(0, _repeatMode, true);
    }

    public final int getFrameCount() {
        return this.frameSet.getPartCount();
    }

    public final int getDuration() {
        return this.frameSet.getDuration();
    }

    /**
     * The current part's start time plus the whole ticks of frameTime, with the fraction bits
     * dropped.
     */
    private int currentTime() {
        return this.frameSet.getPartStart(this.frameIndex) + (this.frameTime >> fracBits);
    }

    public final Sprite2 getFrameSet() {
        return this.frameSet;
    }

    public final Anchor getItem(int itemIndex) {
        return this.frameSet.getPart(this.frameIndex).findPart(itemIndex);
    }

    /**
     * Sets the clock as if the sprite had played time ticks from the start at normal speed.
     */
    public final void seek(int time) {
        int _time = time;

        int duration;
        boolean reversed;
        // isReversed is read before restart resets repeatsLeft. When more passes remain, the time
        // wraps within one duration; otherwise it is clamped to the end.
        if (reversed = this.isReversed()) {
            time %= duration = this.frameSet.getDuration();
        } else if (time > (duration = this.frameSet.getDuration())) {
            time = duration;
        }

        // Speed and looping are swapped out so that advance walks exactly time ticks and carries
        // leftover time across parts; both are restored afterwards.
        this.restart(0);
        boolean looping = this.looping;
        int speed = this.speed;
        this.looping = false;
        this.speed = fracOne;
        this.advance(time);
        this.speed = speed;
        this.looping = looping;
        if (reversed) {
            // With a duration of 100 and a time of 250, the clock lands at 50 and loopCount
            // becomes 2.
            this.loopCount = _time / duration;
        }

    }

    public final void advance(int ticks) {
        if (this.repeatMode != 0) {
            int fixedDuration;
            if (ticks > 0) {
                // The product is in fixed point: at speed 1024, 3 ticks become 3072, which is
                // three whole ticks of frameTime.
                ticks *= this.speed;
                if (ticks == 0 && this.speed > 0) {
                    ticks = 1;
                }
            }

            int partDuration = this.frameSet.getPartDuration(this.frameIndex);
            fixedDuration = partDuration << fracBits;

            // Parts of 3 and 5 ticks at speed 1024: advance(4) makes frameTime 4096, whose whole
            // part 4 is at least 3, so 3072 is subtracted and frameIndex becomes 1. With looping
            // on, the remaining 1024 is dropped; otherwise playback sits one tick into part 1.
            for(this.frameTime += ticks; this.frameTime >> fracBits >= partDuration; fixedDuration = partDuration << fracBits) {
                this.frameTime -= fixedDuration;
                if (this.looping) {
                    this.frameTime = 0;
                }

                int partCount;
                // Past the last part, a positive repeatsLeft counts down, while -1 never reaches
                // 0.
                if (++this.frameIndex >= (partCount = this.frameSet.getPartCount())) {
                    if (this.repeatsLeft > 0) {
                        --this.repeatsLeft;
                    }

                    // Playback stops on the last part with frameTime one fixed-point unit short of
                    // its end, so currentTime stays inside that part.
                    if (this.repeatsLeft == 0) {
                        this.frameIndex = partCount - 1;
                        this.frameTime = fixedDuration - 1;
                        break;
                    }

                    this.frameIndex = 0;
                    ++this.loopCount;
                }

                partDuration = this.frameSet.getPartDuration(this.frameIndex);
            }

        }
    }

    /**
     * animationIndex only matters when an animation array is bound. Playback restarts from part 0
     * with repeatsLeft derived from repeatMode.
     */
    public final void setMode(int animationIndex, int repeatMode, boolean looping) {
        if (this.frames != null) {
            this.frameSet = this.frames[animationIndex];
        }

        this.repeatMode = repeatMode;
        this.looping = looping;
        this.restart(0);
    }

    public final void draw(Graphics g, int x, int y) {
        MainCanvas.getSurface().setGraphics(g);
        this.draw(x, y);
    }

    public final void draw(int x, int y) {
        Sprite2 animation = this.frameSet;
        SpriteFrame frame = this.frameSet.getPart(this.frameIndex);
        int[][] commands;
        int count;
        // A part with no commands draws nothing and leaves the surface state untouched.
        if ((count = (commands = frame.getCommands()).length) == 0) {
            return;
        }

        PixelSurface surface = MainCanvas.getSurface();
        int argb = surface.getTint();
        
        int angle = surface.getRotation();
        int zoomX = surface.getScaleX();
        int zoomY = surface.getScaleY();

        int time = this.currentTime();
        boolean track;
        // Track 1 and track 2 offset the position, track 5 adds rotation, tracks 3 and 4 multiply
        // the scale, and track 0 supplies the tint.
        if (track = this.frameSet.hasTracks()) {
            x += this.frameSet.hasTracks() ? this.frameSet.getTrackValue(1, this.currentTime(), this.isReversed()) : 0;
            y += this.frameSet.hasTracks() ? this.frameSet.getTrackValue(2, this.currentTime(), this.isReversed()) : 0;
            boolean reversed = this.isReversed();
            int rotation = this.frameSet.getTrackValue(5, time, reversed);
            // The track tint is used only while the surface tint is -8355712, so a tint set on the
            // surface takes precedence.
            if (argb == -8355712) {
                argb = this.frameSet.getTrackValue(0, time, reversed);
            }

            int trackScaleX = this.frameSet.getTrackValue(3, time, reversed);
            int trackScaleY = this.frameSet.getTrackValue(4, time, reversed);
            angle += rotation;
            // Scales are fixed point with 1024 as 1: a track value of 512 on a zoom of 1024 gives
            // 512, which is half size.
            zoomX = trackScaleX * zoomX >> 10;
            zoomY = trackScaleY * zoomY >> 10;
        }

        // nothing to draw when fully transparent
        if ((argb & -16777216) != 0) {
            if (track) {
                // The track-derived state is pushed onto the surface and popped again after
                // drawing on both paths below.
                surface.save();
                surface.setTint(argb);
                surface.setRotation(angle);
                surface.setScale(zoomX, zoomY);
            }

            int offX = animation.getOffsetX();
            int offY = animation.getOffsetY();
            int singleImage = 0;
            int imageRotation = 0;
            int needsBuffer = 0;
            ImageCanvas image = null;
            int[] array;
            // a frame made of one image is drawn directly from that image
            if (count == 1 && (array = commands[0])[0] == 1) {
                needsBuffer = 1;
                singleImage = 1;
                // The offsets are negated so that the later drawImage at -offX, -offY places the
                // image at the command's own coordinates.
                offX = -array[1];
                offY = -array[2];
                image = TileCache.getImageSlot(array[3]);
                int flags;
                // Bit 1 and bit 2 of the command's flags map to the same bits of the rotation
                // passed to drawImage.
                if (((flags = array[4]) & 1) != 0) {
                    imageRotation = 1;
                }
                if ((flags & 2) != 0) {
                    imageRotation |= 2;
                }
            }

            // decide whether the frame must be rendered through an off-screen buffer
            if (needsBuffer == 0) {
                // With that tint and blend, filter and effect at most 1, 1 and 0, commands are
                // drawn directly unless the surface is scaled or rotated and some command cannot
                // follow that transform.
                if (argb == -8355712 && surface.getBlendMode() <= 1 && surface.getFilterMode() <= 1 && surface.getEffect() == 0) {
                    if (surface.getScaleX() != 1024 || surface.getScaleY() != 1024 || surface.getRotation() != 0) {
                        int cmdIndex = 0;

                        while(true) {
                            if (cmdIndex >= count) {
                                break;
                            }

                            int[] cmd;
                            // Under a transform, types 1, 7 and 9 always need the buffer, and type
                            // 5 needs it only when its last two values differ and rotation is
                            // non-zero; every other type is drawn directly.
                            switch((cmd = commands[cmdIndex])[0]) {
                                case 1:
                                case 7:
                                case 9:
                                    break;
                                case 5:
                                    if (cmd[4] != cmd[5] && surface.getRotation() != 0) {
                                        break;
                                    }
                                default:
                                    ++cmdIndex;
                                    continue;
                            }

                            needsBuffer = 1;
                            break;
                        }
                    }
                } else {
                    needsBuffer = 1;
                }
            }

            // Absolute time across loops, so nested sprites keep advancing instead of jumping back
            // on each wrap.
            int totalTime = time + this.loopCount * this.frameSet.getDuration();
            if (needsBuffer == 0) {
                animation.draw(x, y, totalTime);
                if (track) {
                    surface.restore();
                }
            } else {
                boolean cacheEnabled = Sprite.cacheEnabled && this.frameSet.isVisible();
                if (singleImage == 0) {
                    int width = this.frameSet.getWidth();
                    int height = this.frameSet.getHeight();
                    boolean upToDate = false;
                    if (cacheEnabled) {
                        image = frame.getBuffer();
                        // A frame containing a nested sprite changes with time, so its cached
                        // buffer is always redrawn.
                        if (frame.hasSpriteRef()) {
                            upToDate = false;
                        } else {
                            upToDate = surface.isBufferCurrent(image);
                        }
                    } else {
                        if (inUse == null) {
                            inUse = new Vector();
                            freeBuffers = new Vector();
                        }

                        // reuse a free buffer that is large enough, or allocate one with some headroom
                        int found = 0;
                        ImageCanvas candidate = null;
                        int index = freeBuffers.size();

                        // Searches from the end; every buffer examined has its viewport reset,
                        // even if it is not taken.
                        while(--index >= 0) {
                            (candidate = (ImageCanvas)freeBuffers.elementAt(index)).setViewport(0, 0, 0);
                            if (width <= candidate.getWidth() && height <= candidate.getHeight()) {
                                freeBuffers.removeElementAt(index);
                                found = 1;
                                break;
                            }
                        }

                        if (found == 0) {
                            // New buffers get 20% headroom: a frame of 50 by 30 allocates a buffer
                            // of 60 by 36.
                            int bufferWidth = width * 12 / 10;
                            int bufferHeight = height * 12 / 10;
                            candidate = new ImageCanvas(bufferWidth, bufferHeight);
                        }

                        if (width != candidate.getWidth() || height != candidate.getHeight()) {
                            candidate.setViewport(0, width, height);
                        }

                        inUse.addElement(candidate);
                        image = candidate;
                    }

                    // The surface's flags survive resetState, so the buffer is rendered with the
                    // caller's flags but otherwise default state, with its origin at 0, 0.
                    if (!upToDate) {
                        surface.save();
                        int flags = surface.getFlags();
                        surface.resetState();
                        surface.setFlags(flags);
                        surface.setTarget(image, width, height);
                        surface.setOrigin(0, 0);
                        surface.beginBuffer(image);
                        animation.draw(offX, offY, totalTime);
                        surface.restore();
                    }
                }

                int originX = surface.getOriginX();
                int originY = surface.getOriginY();
                // The surface origin is moved to x, y only for the blit and is then restored;
                // anchor 20 is TOP | LEFT in MIDP Graphics.
                surface.setOrigin(x, y);
                surface.drawImage(image, -offX, -offY, imageRotation, 20);
                surface.setOrigin(originX, originY);
                // Borrowed buffers go back to freeBuffers straight after the blit, so each lives
                // for only one draw call.
                if (!cacheEnabled && singleImage == 0) {
                    inUse.removeElement(image);
                    freeBuffers.addElement(image);
                }

                if (track) {
                    surface.restore();
                }
            }

        }
    }

    /**
     * Linear search for frameSet in frames; frameSet must be one of its entries, or the search
     * runs past the end.
     */
    public final int getFrameIndex() {
        if (this.frames == null) {
            return 0;
        }
        int i;
        for (i = 0; this.frameSet != this.frames[i]; i++) {
        }
        return i;
    }

    public final int getFrameListSize() {
        return this.frames == null ? (this.frameSet != null ? 1 : 0) : this.frames.length;
    }

    public final void restart(int startFrame) {
        this.frameIndex = startFrame;
        this.loopCount = 0;
        // -2 defers to the animation: looping ones repeat forever (-1), and others play once (1).
        if (this.repeatMode == -2) {
            if (this.frameSet.isLooping()) {
                this.repeatsLeft = -1;
            } else {
                this.repeatsLeft = 1;
            }
        } else {
            this.repeatsLeft = this.repeatMode;
        }

        this.frameTime = 0;
    }

    public final int getCurrentFrame() {
        return this.frameIndex;
    }

    /**
     * Also true right after restart when repeatMode is 0.
     */
    public final boolean isFinished() {
        return this.repeatsLeft == 0;
    }

    public final int getOriginX() {
        return this.frameSet.getAnchorX();
    }

    public final int getOriginY() {
        return this.frameSet.getAnchorY();
    }

    public final int getFrameWidth() {
        return this.frameSet.getAnchorWidth();
    }

    public final int getFrameHeight() {
        return this.frameSet.getAnchorHeight();
    }

    /**
     * Resets the bound animations, lets TileCache.prune run, and unbinds everything; new
     * animations must be bound before any further timing or drawing.
     */
    public final void release() {
        if (this.frames != null) {
            for(int i = this.frames.length; --i >= 0; this.frames[i].reset()) {
            }

            TileCache.prune();
            this.frames = null;
        } else if (this.frameSet != null) {
            this.frameSet.reset();
            TileCache.prune();
        }

        this.frameSet = null;
    }

    public static void setColor(int color) {
        MainCanvas.getSurface().setTint(color);
    }

    public static void restoreState() {
        MainCanvas.getSurface().resetState();
    }

    /**
     * True while playback is set to go on past the current pass, either forever (-1) or with more
     * than one pass left.
     */
    private boolean isReversed() {
        if (this.repeatsLeft == -1) {
            return true;
        } else {
            return this.repeatsLeft > 1;
        }
    }

    public final int getLoopCount() {
        return this.loopCount;
    }

    /**
     * Only appends to pool; the sprite keeps its animation references until acquire reuses it.
     */
    public static void recycle(Sprite frame) {
        if (frame != null) {
            pool.addElement(frame);
        }

    }
}
