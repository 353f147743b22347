import javax.microedition.lcdui.Graphics;

// The heads-up display, drawn over the play field: the score (GameView.score) at the top
// left, the lives (LevelManager2.lives) as icons at the top right, the life count shown briefly in
// the middle when a life is lost or won, and a "+1" drifting up from where an extra life was caught.
public final class Hud {
    private static Sprite lifeIcon;
    private static int counterTimer;
    private static int counterValue;
    private static int popupTimer;
    private static int popupX;
    private static int popupY;

    public static void loadSprites(int pass) {
        if (pass == 0) {
            lifeIcon = new Sprite(TileCache.loadModels(new int[] { 0x30046 }), true);
        }
    }

    public static void release() {
        if (lifeIcon != null) {
            lifeIcon.release();
            lifeIcon = null;
        }
    }

    public static void reset() {
        resetState();
    }

    public static void resetState() {
        counterTimer = 0;
        popupTimer = 0;
    }

    public static void showCounter(int lives) {
        counterValue = lives;
        counterTimer = 1500;
    }

    public static void showPopup(int worldX, int worldY) {
        popupX = worldX;
        popupY = worldY;
        popupTimer = 1000;
    }

    public static void update(int dt) {
        lifeIcon.advance(dt);
        counterTimer = Math.max(0, counterTimer - dt);
        popupTimer = Math.max(0, popupTimer - dt);
    }

    public static void render(Graphics g) {
        BitmapFont font = ScrollMenu.menuFont;
        int width = MainCanvas.getScreenWidth();
        int iconWidth = lifeIcon.getFrameWidth();
        font.drawString(g, "" + GameView.score, 2, 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 1; i <= LevelManager2.lives; ++i) {
            drawIcon(g, width - i * (iconWidth + 2), 2);
        }
        if (counterTimer > 0) {
            String text = "x" + counterValue;
            int left = width - iconWidth - 2 - font.stringWidth(text) >> 1;
            int top = MainCanvas.getPlayAreaHeight() / 3;
            drawIcon(g, left, top);
            font.drawString(g, text, left + iconWidth + 2, top, Graphics.TOP | Graphics.LEFT);
        }
        // drifts 25 pixels up in a second, blinking out over the last 300 ms
        if (popupTimer > 300 || (popupTimer & 64) != 0) {
            font.drawString(g, "+1", Camera.toScreenX(popupX), Camera.toScreenY(popupY) - (1000 - popupTimer) / 40,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawIcon(Graphics g, int left, int top) {
        lifeIcon.draw(g, left + lifeIcon.getOriginX(), top + lifeIcon.getOriginY());
    }
}
