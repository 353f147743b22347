/*
 * Wraps an LCDUI Image and keeps a Graphics for it only when the image is mutable, plus an
 * optional logical size that overrides the image's own. setViewport stores that size and clips
 * drawing to it, and getWidth and getHeight fall back to the image's dimensions wherever the
 * stored value is zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas {
  Image image;
  Graphics graphics;
  int[] pixels;
  int[][] pixelRows;
  int offsetX;
  int offsetY;
  int width;
  int height;
  
  public ImageCanvas(Image image) {
      this.image = image;
      // Immutable images cannot supply a Graphics, so graphics stays null and setViewport skips
      // clipping for them.
      if (image.isMutable()) {
          this.graphics = image.getGraphics();
      }
  }

  public ImageCanvas(int imageWidth, int imageHeight) {
      this.image = Image.createImage(imageWidth, imageHeight);
      this.graphics = this.image.getGraphics();
  }

  public ImageCanvas(int index) {
      this(MainCanvas.loadImage(index));
  }

  public final void setViewport(int index, int viewWidth, int viewHeight) {
      this.offsetX = 0;
      this.offsetY = 0;
      this.width = viewWidth;
      this.height = viewHeight;
      if (this.image.isMutable()) {
          // A zero width or height means no logical size, so setViewport(i, 0, 50) clips to the
          // whole image instead.
          if (this.hasSize()) {
              this.graphics.setClip(0, 0, viewWidth, viewHeight);
          } else {
              this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
          }
      }
  }

  public final boolean hasSize() {
      return this.width != 0 && this.height != 0;
  }

  public final int getHeight() {
      return this.height != 0 ? this.height : this.image.getHeight();
  }

  public final void getPixels(int[] data, int offset, int scanlength, int x, int y, int w, int h) {
      if (this.hasSize()) {
      }
      this.image.getRGB(data, offset, scanlength, x, y, w, h);
  }

  public final int getWidth() {
      return this.width != 0 ? this.width : this.image.getWidth();
  }
}
