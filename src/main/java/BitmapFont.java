import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap character-set renderer for on-screen text.
 * Handles measuring and rendering strings of text with alignment using
 * a glyph-to-character-id table that is stored in a packed integer array
 * and searched by a primitive hash function. When constructed with a null image,
 * it wraps a Font object instead of rendering a
 * bitmap character set.
 */
public final class BitmapFont {

    //---------------------------------------------------------------------------
    //<editor-fold defaultstate="collapsed" desc=" the variables. ">

    // the base image with all of the character sets
    Image image;

    // the font object for when the bitmap version is not used
    Font font;

    // the default color & shadow
    private int color;
    private int shadowColor;
    boolean shadow;

    // some spacing constraints 
    int spacing;
    private int ascent;
    private int descent;
    private byte[] xOffsets;
    private short[] yOffsets;
    byte[] advances;
    private byte[] heights;
    private byte[] tops;

    // table of character number to glyph id
    private int[] glyphTable;
    //</editor-fold>
    //---------------------------------------------------------------------------
    //<editor-fold defaultstate="collapsed" desc=" constructor - reading data & creating the font object. ">

    /**
     * Construct a bitmap font.
     */
    public BitmapFont(Image src, DataInputStream in, Font f, int col, int shcol) throws IOException {
        // With an image, the stream holds a signed short glyph count, then spacing, ascent and
        // descent bytes, then runs of glyphs. In that branch f, col and shcol are not stored.
        if (src != null) {
            // store the glyph image
            this.image = src;
            // parse the glyph tables
            int numGlyphs = in.readShort();
            spacing = in.readByte();
            ascent = in.readByte();
            descent = in.readByte();
            // The table size is the smallest power of two not below numGlyphs*4/3 in integer math.
            // For example, 100 glyphs gives 400/3 = 133, so the size is 256. Lookups mask with
            // length-1, so the size must stay a power of two.
            int hashTableSize = 1;

            // keep the hash table at most 75% full
            while (hashTableSize < (numGlyphs << 2) / 3) {
                hashTableSize <<= 1;
            }
            glyphTable = new int[hashTableSize];
            xOffsets = new byte[numGlyphs];
            yOffsets = new short[numGlyphs];
            advances = new byte[numGlyphs];
            heights = new byte[numGlyphs];
            tops = new byte[numGlyphs];
            // Each run is a length byte and a first char, followed by that many glyph records for
            // consecutive chars. Indices count down, so the first glyph in the stream gets index
            // numGlyphs-1.
            while (numGlyphs > 0) {
                int glen = in.read();
                char cc = in.readChar();
                while (--glen >= 0) {
                    numGlyphs--;
                    xOffsets[numGlyphs] = in.readByte();
                    yOffsets[numGlyphs] = (short) in.readShort();
                    advances[numGlyphs] = (byte) in.readByte();
                    heights[numGlyphs] = (byte) in.readByte();
                    tops[numGlyphs] = (byte) in.readByte();
                    insertGlyph(cc, (short) numGlyphs);
                    cc++;
                }
            }
        } else {
            // otherwise use the system font object
            this.font = f;
            this.color = col;
            this.shadowColor = shcol;
            // A shadow colour of -1 turns the shadow off.
            this.shadow = this.shadowColor != -1;
        }
    }
    //</editor-fold>
    //---------------------------------------------------------------------------
    //<editor-fold defaultstate="collapsed" desc=" measuring & rendering. ">

    /**
     * Gets the glyph index that represents the given character,
     * falling back to the space glyph.
     */
    final int charIndex(char cc) {
        int ci;
        // Returns -1 when neither the char nor the space is in the table.
        if ((ci = findGlyph(cc)) == -1) {
            ci = findGlyph(' ');
        }
        return ci;
    }

    /** 
     * Measure a string and get it's width in pixels.
     */
    public final int stringWidth(String s) {
        if (image != null) {
            int width = 0, ci = 0;
            for (int i = 0; i < s.length(); i++) {
                ci = charIndex(s.charAt(i));
                // Every char adds its advance plus spacing, including the last one.
                width += advances[ci] + spacing;
            }
            // A negative trailing spacing is taken back off; a positive one is kept. For example,
            // three advances of 5 with spacing -1 give 12 - (-1) = 13.
            if (spacing < 0) {
                width -= spacing;
            }
            return width;
        }
        // Adds 2 because the shadow reaches one pixel past each side.
        return font.stringWidth(s) + (shadow ? 2 : 0);
    }

    /**
     * Get the height of the font in pixels.
     */
    public final int getHeight() {
        if (image != null) {
            return ascent + descent;
        }
        return font.getHeight() + (shadow ? 2 : 0);
    }

    /**
     * Draw a string at the given position with the specified alignment flag.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (image != null) {

            // adjust the x & y coordinate based on the anchor
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= stringWidth(s) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(s);
            }

            // y is the baseline here, so TOP moves down by ascent and BOTTOM moves up by descent.
            if ((anchor & Graphics.TOP) != 0) {
                y += ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= descent;
            }

            // vertically centred text is not drawn
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }

            MainCanvas.getSurface();

            // remember the clip so it can be restored afterwards
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();

            //draw the text one char at a time on the screen at top left position
            for (int i = 0; i < s.length(); i++) {
                char cc = s.charAt(i);
                int ci = charIndex(cc);
                byte advance = advances[ci];
                // Spaces only move the pen; no glyph is drawn for them.
                if (cc != ' ') {
                    byte top = tops[ci];
                    byte th = heights[ci];
                    // The x offset is read as unsigned (0..255). The whole strip image is drawn
                    // shifted so that only this glyph's cell falls inside the clip.
                    int xo = xOffsets[ci] & 0xff;

                    // manually clip the surface to the intersection of the glyph cell and the original clip
                    int right = clipx + clipw;
                    int bottom = clipy + cliph;
                    int startx = Math.max(clipx, x);
                    int starty = Math.max(clipy, y - top);
                    // Math.max keeps the width and height at zero or more when the glyph lies
                    // wholly outside the original clip.
                    g.setClip(startx, starty,
                            Math.max(startx, Math.min(right, x + advance)) - startx,
                            Math.max(starty, Math.min(bottom, y - top + th)) - starty);
                    // draw the glyph
                    g.drawImage(image, x - xo, y - yOffsets[ci] - top, Graphics.TOP | Graphics.LEFT);
                }
                x += advance + spacing;
            }

            // restore the clip
            g.setClip(clipx, clipy, clipw, cliph);
        }
        // if we don't have the images for the font, then use the system font object
        else {
            // set the active font and remember the current color
            g.setFont(font);
            int savCol = g.getColor();
            if (shadow) {

                // spread the coordinates in one pixel to compensate for the shadow
                if ((anchor & Graphics.LEFT) != 0) {
                    x++;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x--;
                }
                if ((anchor & Graphics.TOP) != 0) {
                    y++;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }

                // draw the shadow with the shadow color
                g.setColor(shadowColor);

                // render shadow
                g.drawString(s, x, y - 1, anchor);
                g.drawString(s, x - 1, y, anchor);
                g.drawString(s, x + 1, y, anchor);
                g.drawString(s, x, y + 1, anchor);
            }

            // render the foreground text
            g.setColor(color);
            g.drawString(s, x, y, anchor);


            // restore color
            g.setColor(savCol);
        }
    }

    /**
     * Inserts a character into the hashtable for fast lookup.
     */
    private void insertGlyph(char cc, short glyphIndex) {
        // Linear probing: on a collision the next slot is tried, wrapping via the mask. A slot
        // holding 0 counts as empty. If no slot is free, the glyph is not stored.
        int hash = hashChar(cc);
        for (int i = 0; i < glyphTable.length; i++) {
            if (glyphTable[hash & (glyphTable.length - 1)] == 0) {
                // The entry packs the char into the high 16 bits and the glyph index into the low
                // 16 bits.
                glyphTable[hash & (glyphTable.length - 1)] = (cc << 16) | (glyphIndex & 0xFFFF);
                return;
            }
            hash++;
        }
    }

    /**
     * Busts through the hashtable for a fast glyph lookup.
     */
    private int findGlyph(char cc) {
        int hash = hashChar(cc);
        for (int i = 0, gid; i < glyphTable.length; i++) {
            // Nothing is ever removed, so an empty slot ends the probe chain and the char is
            // absent.
            if ((gid = glyphTable[hash & (glyphTable.length - 1)]) == 0) {
                return -1;
            } else if ((gid >>> 16) == cc) {
                return gid & 0xffff;
            }
            hash++;
        }
        return -1;
    }

    /**
     * Gets the hash code of a character that can be inserted into the 
     * glyphTable table for scanning.
     */ 
    private static int hashChar(char cc) {
        // The product may overflow int. Only the low bits survive the mask, so the sign and the
        // overflow do not matter.
        return (cc + 4660) * (cc + 17185);
    }
    //</editor-fold>

}
