import javax.microedition.lcdui.Graphics;

// The play field's geometry and view: the arena, the ground the player walks on, the enemy zone
// below it, the vertical scroll (driven by LevelManager2), the vehicle that brings the player in
// and takes him away, and the background and foreground drawing. World units are 1/1024 pixel,
// y grows downward. The vehicle waits at the top of the world (centred on y = -height / 2); a
// level's stages lie below it, each stage's ground a third of a screen above the previous one's.
public final class Camera {
    // arena: the visible field during play; enemies spawn at its bottom edge
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int spawnOffsetY;
    // the player's band; entities leave play outside (0, areaTop, areaWidth, areaHeight)
    public static int areaX;
    public static int areaWidth;
    public static int areaTop;
    public static int areaHeight;
    public static int groundY;
    public static int margin;
    public static int floorDepth;
    public static int entryHeight;
    public static int ceilingY;
    // ledges in the wall below the ground, {x, y, width, height}, where rope climbers wait
    public static int[][] platforms = new int[5][4];
    // camera top; maxScrollY is its value during play in this stage; startY is where weather lines up
    public static int scrollY;
    public static int maxScrollY;
    public static int startY;
    public static Sprite marker;
    public static int targetX;
    public static int targetY;
    public static int targetOffsetX;
    public static int targetOffsetY;
    public static boolean arrived;
    // weather particles left of pixel x edgeX << 14 splash (Drawing); 0: none do
    public static int edgeX;
    public static int stepCount;
    private static int stageStep;
    private static int shakeTimer;

    public static void loadAssets(int pass) {
        if (pass == 0) {
            marker = new Sprite(TileCache.loadModels(new int[] { 0x30043 }), true);
        }
    }

    public static void release() {
        if (marker != null) {
            marker.release();
            marker = null;
        }
    }

    public static void reset() {
        stepCount = 1;
        shakeTimer = 0;
    }

    public static void resetView(boolean firstLoad) {
        int width = toWorld(MainCanvas.getScreenWidth());
        int height = toWorld(MainCanvas.getPlayAreaHeight());
        int markerHeight = marker.getFrameHeight();
        // Each stage's ground lies a third of the play height above the previous one.
        stageStep = height / 3;
        viewX = 0;
        if (firstLoad) {
            // the first view shows the parked vehicle and the player standing in it, with room for
            // his jump off it; the level's last stage lies one screen below that view
            scrollY = -toWorld(Math.max(markerHeight << 1, (markerHeight >> 1) + toScreenSize(PlayerController.spriteHeight) + 32));
            // For example, three stages on a 180 px play area put the first play position at
            // scrollY + 180 + 2 * 60 px; two finishScroll calls bring it up to scrollY + 180.
            maxScrollY = scrollY + height + (LevelData.stageTimes[LevelManager2.currentWorld][LevelManager2.currentLevel].length - 1) * stageStep;
            targetX = viewX;
            targetY = -toWorld(markerHeight >> 1);
            arrived = false;
        }
        // Everything below follows maxScrollY. Without firstLoad, scrollY and maxScrollY keep
        // their values, so the arena is rebuilt at the current stage.
        viewY = maxScrollY;
        viewWidth = width;
        viewHeight = height;
        spawnOffsetY = height;
        areaX = 0;
        areaWidth = width;
        areaTop = viewY;
        areaHeight = height;
        // The ground sits two fifths down the view, and margin and floorDepth are the remaining
        // three fifths, e.g. 80 and 120 px on a 200 px play area.
        groundY = viewY + height * 2 / 5;
        margin = viewY + height - groundY;
        floorDepth = margin;
        entryHeight = groundY - viewY + PlayerController.spriteHeight;
        // the jump off the vehicle rises 24 pixels (PlayerController moves by ceilingY - 2 * spriteHeight)
        ceilingY = (PlayerController.spriteHeight << 1) - toWorld(24);
        startY = maxScrollY;
        targetOffsetX = -(PlayerController.spriteWidth >> 1);
        targetOffsetY = 0;
        // three ledges in an upper row, two in a lower one, each as wide as an enemy
        for (int i = 0; i < platforms.length; ++i) {
            // Ledge centres fall at sixths 1, 3, 5 (upper row) and 2, 4 (lower row) of the width.
            // 0x2000 is half the 16 px width 0x4000, and 0x6000 is 24 px.
            platforms[i][0] = width / 6 * (i < 3 ? 2 * i + 1 : 2 * i - 4) - 0x2000;
            // The upper row sits 2/5 of margin below the ground and the lower row 13/20.
            platforms[i][1] = groundY + (i < 3 ? margin * 2 / 5 : margin * 13 / 20);
            platforms[i][2] = 0x4000;
            platforms[i][3] = 0x6000;
        }
    }

    /**
     * Bounds are half-open. The first ledge in array order that holds the point is returned, or -1
     * when none does.
     */
    public static int findPlatform(int x, int y) {
        for (int i = 0; i < platforms.length; ++i) {
            int[] platform = platforms[i];
            if (x >= platform[0] && x < platform[0] + platform[2] && y >= platform[1] && y < platform[1] + platform[3]) {
                return i;
            }
        }
        return -1;
    }

    // moves the play position up to the next stage's ground
    public static void finishScroll() {
        // Only maxScrollY moves here; the arena follows at the next resetView, which copies it
        // into viewY.
        maxScrollY -= stageStep;
    }

    // parks the vehicle, centred, at the top of the world
    public static void centerTarget() {
        targetX = viewX + (viewWidth >> 1);
        targetY = -toWorld(marker.getFrameHeight() >> 1);
    }

    public static void onPlayerLanded() {
        // 250 ms of shake, which update counts down to 0.
        shakeTimer = 250;
    }

    public static void update(int dt) {
        marker.advance(dt);
        shakeTimer = Math.max(0, shakeTimer - dt);
    }

    public static void render(Graphics g) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getPlayAreaHeight();
        // While shakeTimer is above 0 this alternates between 0 and 2 pixels every 32 ms; the
        // shift binds tighter than &.
        int shake = (shakeTimer >> 5 & 1) << 1;
        g.setClip(0, 0, width, height);
        g.setColor(Drawing.active ? 0x506478 : 0x78B4E6);
        g.fillRect(0, 0, width, height);
        // the wall below the ground, with the grounds of the stages already climbed
        int top = toScreenY(groundY) + shake;
        g.setColor(0x8C6E50);
        g.fillRect(0, top, width, height - top);
        g.setColor(0x5A4632);
        // The lines are one stageStep apart. That step must be at least one pixel, which needs a
        // play area of 3 px or more, or this loop never ends.
        for (int y = top + toScreenSize(stageStep); y < height; y += toScreenSize(stageStep)) {
            g.fillRect(0, y, width, 3);
        }
        for (int i = 0; i < platforms.length; ++i) {
            g.fillRect(toScreenX(platforms[i][0]), toScreenY(platforms[i][1]) + shake, toScreenSize(platforms[i][2]), toScreenSize(platforms[i][3]));
        }
        // targetX, targetY is the vehicle's centre: step back half a frame to its corner, then add
        // the origin.
        marker.draw(g, toScreenX(targetX) - (marker.getFrameWidth() >> 1) + marker.getOriginX(),
                toScreenY(targetY) - (marker.getFrameHeight() >> 1) + marker.getOriginY());
    }

    // the ground's edge, in front of whatever climbs over it
    public static void drawOverlay(Graphics g) {
        g.setColor(0xB4966E);
        g.fillRect(0, toScreenY(groundY) + ((shakeTimer >> 5 & 1) << 1), MainCanvas.getScreenWidth(), 3);
    }

    // the screen y of world y 0 when the camera top is at scroll
    public static int worldToPixel(int scroll) {
        // The arithmetic shift rounds toward minus infinity, as toScreenX and toScreenY do.
        return -scroll >> 10;
    }

    public static int toScreenX(int x) {
        return x - viewX >> 10;
    }

    /**
     * The subtraction happens before the shift, so the whole difference is rounded down to pixels.
     */
    public static int toScreenY(int y) {
        return y - scrollY >> 10;
    }

    public static int toWorldX(int pixels) {
        return pixels << 10;
    }

    public static int toWorldY(int pixels) {
        return pixels << 10;
    }

    public static int toWorld(int pixels) {
        return pixels << 10;
    }

    public static int toScreenSize(int size) {
        return size >> 10;
    }
}
