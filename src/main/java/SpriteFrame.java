/**
 * One part of an animation: anchor rectangles read from a DataBuffer, plus a list of draw
 * commands, each an int array whose first element is its type. read decodes both and registers
 * images and nested sprites with TileCache. draw replays the commands on the shared MainCanvas
 * surface, with the surface origin moved to the given point. Sprite.draw also uses getBuffer for a
 * per-frame off-screen image, and hasSpriteRef to decide whether that image may be reused.
 */
public final class SpriteFrame {
    private Anchor[] parts;
    private int[][] commands;
    private ImageCanvas buffer;
    private Sprite2 frameSet;
    private static final Anchor[] EMPTY_PARTS = new Anchor[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * Output array of TileCache.enqueue, shared by all instances; read copies both values out
     * right after each call.
     */
    private static int[] scratch = new int[2];

    /**
     * With _reset false, parts and commands stay null until read runs, so findPart and draw need
     * read to run first.
     */
    public SpriteFrame(boolean _reset, Sprite2 _animation) {
        if (_reset) {
            this.parts = EMPTY_PARTS;
            this.commands = EMPTY_COMMANDS;
        }

        this.frameSet = _animation;
    }

    /**
     * byteCoords selects one-byte coordinates (signed positions, unsigned sizes) instead of
     * two-byte shorts; immediate is passed on to TileCache.
     */
    public final void read(DataBuffer in, boolean byteCoords, boolean immediate) {
        int partCount;
        // Two leading values are read and discarded.
        if (byteCoords) {
            in.readUnsignedByte();
            in.readUnsignedByte();
        } else {
            in.readShort();
            in.readShort();
        }

        if ((partCount = in.readUnsignedByte()) == 0) {
            this.parts = EMPTY_PARTS;
        } else {
            this.parts = new Anchor[partCount];
        }

        for(int i = 0; i < partCount; ++i) {
            int id = in.readUnsignedByte();
            short x;
            short y;
            int w;
            int h;
            if (byteCoords) {
                x = in.readByte();
                y = in.readByte();
                w = in.readUnsignedByte();
                h = in.readUnsignedByte();
            } else {
                x = in.readShort();
                y = in.readShort();
                w = in.readShort();
                h = in.readShort();
            }

            this.parts[i] = new Anchor(x, y, w, h, id);
        }

        int commandCount;
        if ((commandCount = in.readShort()) == 0) {
            this.commands = EMPTY_COMMANDS;
        } else {
            this.commands = new int[commandCount][];
        }

        for(int i = 0; i < commandCount; ++i) {
            int[] cmd = null;
            int type;
            // Type 1 is stored as [1, x, y, image slot, flags], with the slot and flags returned
            // from TileCache.enqueue.
            if ((type = in.readUnsignedByte()) == 1) {
                cmd = new int[5];
                if (byteCoords) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }

                int packed;
                // The high nibble holds zoom minus one and the low nibble the flip: packed 0x21
                // gives zoom 3 and flip 1.
                int zoom = ((packed = in.readUnsignedByte()) >> 4) + 1;
                int flip = packed & 15;
                int imageId = in.readInt();
                int format = in.readUnsignedByte();
                TileCache.enqueue(imageId, format, flip, zoom, immediate, scratch);
                cmd[3] = scratch[0];
                cmd[4] = scratch[1];
            } else if (type == 9) {
                cmd = new int[5];
                if (byteCoords) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }

                in.readUnsignedByte();
                cmd[4] = TileCache.addAnimator(in.readInt(), immediate);
            } else {
                // Every other type stores its colour at index 1.
                int colour = in.readInt();
                // types 6 and 8 carry a variable-length list of values
                boolean compress = false;
                int stride = 2;
                if (type != 8 && type != 6) {
                    cmd = new int[6];
                } else {
                    if (type == 8) {
                        stride = 6;
                    }

                    compress = true;
                }

                if (byteCoords) {
                    if (compress) {
                        int n;
                        // Lists keep the item count at index 2 and the values from index 3 on.
                        // Type 6 has two values per item and type 8 has six, so a type 8 command
                        // with 2 items is 15 ints long.
                        cmd = new int[3 + (n = in.readUnsignedByte()) * stride];
                        cmd[2] = n;

                        int total = n * stride;
                        for(int k = 0; k < total; k++) {
                            cmd[k + 3] = in.readByte();
                        }
                    } else {
                        cmd[2] = in.readByte();
                        cmd[3] = in.readByte();
                        // Type 4 reads all four values signed; the other fixed-size types read
                        // their last two values unsigned.
                        if (type == 4) {
                            cmd[4] = in.readByte();
                            cmd[5] = in.readByte();
                        } else {
                            cmd[4] = in.readUnsignedByte();
                            cmd[5] = in.readUnsignedByte();
                        }
                    }
                } else {
                    // In two-byte form, fixed-size types fill indices 2 to 5 and lists start at
                    // index 3, all read as signed shorts.
                    int valueCount = 4;
                    int start = 2;
                    if (compress) {
                        int n;
                        cmd = new int[3 + (n = in.readUnsignedByte()) * stride];
                        cmd[2] = n;
                        start = 3;
                        valueCount = n * stride;
                    }

                    for(int k = 0; k < valueCount; k++) {
                        cmd[start + k] = in.readShort();
                    }
                }

                cmd[1] = colour;
            }

            cmd[0] = type;
            this.commands[i] = cmd;
        }

    }

    /**
     * Command coordinates are relative to dx, dy because the surface origin is moved there for the
     * loop and restored at the end; time is the absolute time handed to nested sprites.
     */
    public final void draw(int dx, int dy, int time) {
        PixelSurface surface;
        int originX = (surface = MainCanvas.getSurface()).getOriginX();
        int originY = surface.getOriginY();
        surface.setOrigin(dx, dy);
        int n = this.commands.length;

        for(int i = 0; i < n; ++i) {
            int[] cmd;
            int type;
            if ((type = (cmd = this.commands[i])[0]) == 1) {
                int x = cmd[1];
                int y = cmd[2];
                int bufferIndex = cmd[3];
                ImageCanvas imageBuffer = TileCache.getImageSlot(bufferIndex);
                int flags = cmd[4];
                int imageRotation = 0;
                if ((flags & 1) != 0) {
                    imageRotation = 1;
                }
                if ((flags & 2) != 0) {
                    imageRotation |= 2;
                }

                surface.drawImage(imageBuffer, x, y, imageRotation, 20);
            } else if (type == 9) {
                int x = cmd[1] + dx;
                int y = cmd[2] + dy;
                Sprite child = TileCache.getAnimator(cmd[4]);
                Sprite2 childSet = child.getFrameSet();
                // only draw the nested sprite when it overlaps the clip area
                if (x - childSet.getAnchorX() + childSet.getAnchorWidth() > surface.getClipX() && y - childSet.getAnchorY() + childSet.getAnchorHeight() > surface.getClipY() && x - childSet.getAnchorX() < surface.getClipX() + surface.getClipWidth() && y - childSet.getAnchorY() < surface.getClipY() + surface.getClipHeight()) {
                    // The child is seeked to the parent's time on each draw, so it does not run on
                    // its own clock.
                    child.seek(time);
                    child.draw(x, y);
                }
            } else {
                surface.setColor(cmd[1]);
                if (type == 4) {
                    surface.drawLine(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 2) {
                    surface.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 5) {
                    surface.fillEllipse(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 6) {
                    surface.fillPolygon(cmd, 3, cmd[2]);
                } else {
                    surface.fillTriangles(cmd, 3, cmd[2]);
                }
            }
        }

        surface.setOrigin(originX, originY);
    }

    /**
     * Searches from the end, so with duplicate ids the last matching part is returned; returns
     * null when none matches.
     */
    public final Anchor findPart(int id) {
        int index = this.parts.length;

        do {
            if (--index < 0) {
                return null;
            }
        } while(this.parts[index].id != id);

        return this.parts[index];
    }

    public final int[][] getCommands() {
        return this.commands;
    }

    /**
     * Created on first use at the owner animation's size; later size changes are not picked up
     * until clearBuffer drops the buffer.
     */
    public final ImageCanvas getBuffer() {
        if (this.buffer == null) {
            int w = this.frameSet.getWidth();
            int h = this.frameSet.getHeight();
            this.buffer = new ImageCanvas(w, h);
        }

        return this.buffer;
    }

    /**
     * Sprite.draw treats frames containing a nested sprite (type 9) as always stale.
     */
    public final boolean hasSpriteRef() {
        int[][] cmds;
        int index = (cmds = this.commands).length;

        do {
            if (--index < 0) {
                return false;
            }
        } while(cmds[index][0] != 9);

        return true;
    }

    public final void clearBuffer() {
        if (this.buffer != null) {
            this.buffer = null;
        }

    }
}
