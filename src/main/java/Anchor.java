/**
 * A named point and box of a model frame (an anchor part of a SpriteFrame).
 */
public final class Anchor {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public Anchor(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
