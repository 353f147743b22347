import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The drawing state shared by all sprites (MainCanvas.getSurface()): tint, rotation, scale, origin and
// colour, drawn on a MIDP Graphics or, off-screen, into the ARGB pixels of an ImageCanvas buffer.
// Points are relative to the origin; scale (1024 = 1.0) and rotation (65536 = full turn) apply around it.
public final class PixelSurface {
    private static final int NEUTRAL_TINT = 0xFF808080;
    // flip bits (bit0 mirror x, bit1 mirror y) as MIDP region transforms
    private static final int[] FLIP_TRANSFORMS = {0, 2, 1, 3};
    private static final int ELLIPSE_POINTS = 32;
    // copies pushed by save(); there is one surface
    private static final Vector savedStates = new Vector();

    private Graphics graphics;
    private ImageCanvas target;
    private int targetWidth;
    private int targetHeight;
    private int tint = NEUTRAL_TINT;
    private int rotation;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int flags;
    private int originX;
    private int originY;
    private int color;

    // matrix from origin-relative points to absolute ones, and the tinted colour of the current shape
    private double m00, m01, m10, m11;
    private int paint;
    // a polygon has at most 255 points (its count is a byte)
    private double[] shapeX = new double[256];
    private double[] shapeY = new double[256];
    private double[] crossings = new double[256];

    public final void setGraphics(Graphics g) {
        this.graphics = g;
        this.target = null;
    }

    public final int getTint() {
        return this.tint;
    }

    public final void setTint(int argb) {
        this.tint = argb;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int angle) {
        this.rotation = angle;
    }

    public final int getScaleX() {
        return this.scaleX;
    }

    public final int getScaleY() {
        return this.scaleY;
    }

    public final void setScale(int x, int y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    // only the normal blend and filter modes and no effect exist here
    public final int getBlendMode() {
        return 0;
    }

    public final int getFilterMode() {
        return 0;
    }

    public final int getEffect() {
        return 0;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void save() {
        PixelSurface state = new PixelSurface();
        state.copyFrom(this);
        savedStates.addElement(state);
    }

    public final void restore() {
        this.copyFrom((PixelSurface)savedStates.lastElement());
        savedStates.removeElementAt(savedStates.size() - 1);
    }

    private void copyFrom(PixelSurface state) {
        this.graphics = state.graphics;
        this.target = state.target;
        this.targetWidth = state.targetWidth;
        this.targetHeight = state.targetHeight;
        this.tint = state.tint;
        this.rotation = state.rotation;
        this.scaleX = state.scaleX;
        this.scaleY = state.scaleY;
        this.flags = state.flags;
        this.originX = state.originX;
        this.originY = state.originY;
        this.color = state.color;
    }

    // back to neutral tint, no rotation, scale 1.0; flags, origin and target stay
    public final void resetState() {
        this.tint = NEUTRAL_TINT;
        this.rotation = 0;
        this.scaleX = 1024;
        this.scaleY = 1024;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final int getClipX() {
        return this.target == null ? this.graphics.getClipX() : 0;
    }

    public final int getClipY() {
        return this.target == null ? this.graphics.getClipY() : 0;
    }

    public final int getClipWidth() {
        return this.target == null ? this.graphics.getClipWidth() : this.targetWidth;
    }

    public final int getClipHeight() {
        return this.target == null ? this.graphics.getClipHeight() : this.targetHeight;
    }

    // the drawing area of the screen becomes (0, 0, width, height)
    public final void resize(int width, int height) {
        this.graphics.setClip(0, 0, width, height);
    }

    // draw into the pixels of an off-screen buffer (width x height) instead of the graphics
    public final void setTarget(ImageCanvas image, int width, int height) {
        this.target = image;
        this.targetWidth = width;
        this.targetHeight = height;
    }

    // gives the buffer new, transparent pixels
    public final void beginBuffer(ImageCanvas image) {
        image.pixels = new int[image.getWidth() * image.getHeight()];
    }

    // a buffer holds the frame once it has been drawn into it
    public final boolean isBufferCurrent(ImageCanvas image) {
        return image.pixels != null;
    }

    public final void setColor(int argb) {
        this.color = argb;
    }

    public final void fillRect(int x, int y, int width, int height) {
        if (this.rotation != 0) {
            this.fillPolygon(new int[] {x, y, x + width, y, x + width, y + height, x, y + height}, 0, 4);
        } else if (this.prepare()) {
            int left = round(this.pointX(x, y));
            int right = round(this.pointX(x + width, y));
            int top = round(this.pointY(x, y));
            int bottom = round(this.pointY(x, y + height));
            this.fillBlock(Math.min(left, right), Math.max(left, right), Math.min(top, bottom), Math.max(top, bottom));
        }
    }

    // MIDP line: both end pixels included
    public final void drawLine(int x1, int y1, int x2, int y2) {
        if (!this.prepare()) {
            return;
        }
        double startX = this.pointX(x1 + 0.5, y1 + 0.5);
        double startY = this.pointY(x1 + 0.5, y1 + 0.5);
        double stepX = this.pointX(x2 + 0.5, y2 + 0.5) - startX;
        double stepY = this.pointY(x2 + 0.5, y2 + 0.5) - startY;
        int steps = Math.max(1, (int)Math.max(Math.abs(stepX), Math.abs(stepY)));
        for (int i = 0; i <= steps; i++) {
            int x = (int)Math.floor(startX + stepX * i / steps);
            int y = (int)Math.floor(startY + stepY * i / steps);
            this.fillBlock(x, x + 1, y, y + 1);
        }
    }

    // the ellipse inside the box (x, y, width, height)
    public final void fillEllipse(int x, int y, int width, int height) {
        if (!this.prepare()) {
            return;
        }
        for (int i = 0; i < ELLIPSE_POINTS; i++) {
            double angle = i * 2 * Math.PI / ELLIPSE_POINTS;
            double px = x + width * (1 + Math.cos(angle)) / 2;
            double py = y + height * (1 + Math.sin(angle)) / 2;
            this.shapeX[i] = this.pointX(px, py);
            this.shapeY[i] = this.pointY(px, py);
        }
        this.fillShape(ELLIPSE_POINTS);
    }

    // count points as x, y pairs from points[offset]
    public final void fillPolygon(int[] points, int offset, int count) {
        if (!this.prepare()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int px = points[offset + 2 * i];
            int py = points[offset + 2 * i + 1];
            this.shapeX[i] = this.pointX(px, py);
            this.shapeY[i] = this.pointY(px, py);
        }
        this.fillShape(count);
    }

    // count triangles of 6 ints each from points[offset]
    public final void fillTriangles(int[] points, int offset, int count) {
        for (int i = 0; i < count; i++) {
            this.fillPolygon(points, offset + 6 * i, 3);
        }
    }

    // draws the buffer or image with its top left corner at (x, y); callers pass anchor TOP | LEFT
    public final void drawImage(ImageCanvas image, int x, int y, int flip, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] source = image.pixels;
        if (this.target == null && source == null && this.tint == NEUTRAL_TINT && this.scaleX == 1024 && this.scaleY == 1024 && this.rotation == 0) {
            this.graphics.drawRegion(image.image, 0, 0, width, height, FLIP_TRANSFORMS[flip], this.originX + x, this.originY + y, anchor);
            return;
        }
        if (source == null) {
            source = new int[width * height];
            image.getPixels(source, 0, width, 0, 0, width, height);
        }
        this.prepare();
        // bounding box of the transformed image, inside the clip
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE, top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            double px = this.pointX(x + (corner & 1) * width, y + (corner >> 1) * height);
            double py = this.pointY(x + (corner & 1) * width, y + (corner >> 1) * height);
            left = Math.min(left, px);
            right = Math.max(right, px);
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
        }
        int x0 = Math.max(this.getClipX(), (int)Math.floor(left));
        int x1 = Math.min(this.getClipX() + this.getClipWidth(), (int)Math.ceil(right));
        int y0 = Math.max(this.getClipY(), (int)Math.floor(top));
        int y1 = Math.min(this.getClipY() + this.getClipHeight(), (int)Math.ceil(bottom));
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        // each covered pixel takes the source pixel under its centre
        double determinant = this.m00 * this.m11 - this.m01 * this.m10;
        int[] block = new int[(x1 - x0) * (y1 - y0)];
        int index = 0;
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                double dx = px + 0.5 - this.originX;
                double dy = py + 0.5 - this.originY;
                int u = (int)Math.floor((this.m11 * dx - this.m01 * dy) / determinant) - x;
                int v = (int)Math.floor((this.m00 * dy - this.m10 * dx) / determinant) - y;
                u = (flip & 1) != 0 ? width - 1 - u : u;
                v = (flip & 2) != 0 ? height - 1 - v : v;
                block[index++] = u >= 0 && u < width && v >= 0 && v < height ? modulate(source[v * width + u], this.tint) : 0;
            }
        }
        this.drawBlock(block, x0, y0, x1 - x0, y1 - y0);
    }

    // sets the matrix and the tinted colour; false when a shape would be fully transparent
    private boolean prepare() {
        double cos = SinTable.cosFixed(this.rotation) / 32768.0;
        double sin = SinTable.sinFixed(this.rotation) / 32768.0;
        this.m00 = cos * this.scaleX / 1024;
        this.m01 = -sin * this.scaleY / 1024;
        this.m10 = sin * this.scaleX / 1024;
        this.m11 = cos * this.scaleY / 1024;
        this.paint = modulate(this.color, this.tint);
        return this.paint >>> 24 != 0;
    }

    private double pointX(double x, double y) {
        return this.originX + this.m00 * x + this.m01 * y;
    }

    private double pointY(double x, double y) {
        return this.originY + this.m10 * x + this.m11 * y;
    }

    // pixel whose centre is the first at or after the edge
    private static int round(double edge) {
        return (int)Math.ceil(edge - 0.5);
    }

    // even-odd scanline fill of the transformed points in shapeX / shapeY, sampled at pixel centres
    private void fillShape(int count) {
        double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            top = Math.min(top, this.shapeY[i]);
            bottom = Math.max(bottom, this.shapeY[i]);
        }
        int lastRow = Math.min(this.getClipY() + this.getClipHeight(), round(bottom));
        for (int row = Math.max(this.getClipY(), round(top)); row < lastRow; row++) {
            double centre = row + 0.5;
            int found = 0;
            for (int i = 0, j = count - 1; i < count; j = i++) {
                if ((this.shapeY[i] <= centre) != (this.shapeY[j] <= centre)) {
                    double crossing = this.shapeX[i] + (centre - this.shapeY[i]) * (this.shapeX[j] - this.shapeX[i]) / (this.shapeY[j] - this.shapeY[i]);
                    int k = found++;
                    for (; k > 0 && this.crossings[k - 1] > crossing; k--) {
                        this.crossings[k] = this.crossings[k - 1];
                    }
                    this.crossings[k] = crossing;
                }
            }
            for (int k = 0; k + 1 < found; k += 2) {
                this.fillBlock(round(this.crossings[k]), round(this.crossings[k + 1]), row, row + 1);
            }
        }
    }

    // fills pixels x0..x1-1 of rows y0..y1-1 (clipped) with the current paint
    private void fillBlock(int x0, int x1, int y0, int y1) {
        x0 = Math.max(x0, this.getClipX());
        x1 = Math.min(x1, this.getClipX() + this.getClipWidth());
        y0 = Math.max(y0, this.getClipY());
        y1 = Math.min(y1, this.getClipY() + this.getClipHeight());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        if (this.target == null && this.paint >>> 24 == 255) {
            this.graphics.setColor(this.paint);
            this.graphics.fillRect(x0, y0, x1 - x0, y1 - y0);
            return;
        }
        int[] block = new int[(x1 - x0) * (y1 - y0)];
        for (int i = 0; i < block.length; i++) {
            block[i] = this.paint;
        }
        this.drawBlock(block, x0, y0, x1 - x0, y1 - y0);
    }

    // ARGB pixels over the target; MicroEmulator's drawRGB ignores alpha, an RGB image blends
    private void drawBlock(int[] block, int x, int y, int width, int height) {
        if (this.target == null) {
            this.graphics.drawImage(Image.createRGBImage(block, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int[] pixels = this.target.pixels;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int index = (y + row) * this.targetWidth + x + column;
                pixels[index] = over(block[row * width + column], pixels[index]);
            }
        }
    }

    // source over destination, both non-premultiplied ARGB
    private static int over(int source, int destination) {
        int alpha = source >>> 24;
        if (alpha == 0 || alpha == 255) {
            return alpha == 0 ? destination : source;
        }
        int destinationAlpha = (destination >>> 24) * (255 - alpha) / 255;
        int outAlpha = alpha + destinationAlpha;
        int result = outAlpha << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= ((source >> shift & 255) * alpha + (destination >> shift & 255) * destinationAlpha) / outAlpha << shift;
        }
        return result;
    }

    // tint channels: 0x80 keeps a colour channel, 0xFF doubles it; the alpha channels multiply
    private static int modulate(int argb, int tint) {
        if (tint == NEUTRAL_TINT) {
            return argb;
        }
        int result = (argb >>> 24) * (tint >>> 24) / 255 << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= Math.min(255, (argb >> shift & 255) * (tint >> shift & 255) >> 7) << shift;
        }
        return result;
    }
}
