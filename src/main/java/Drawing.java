/*
 * Static drawing helpers for the game: integer scaling, rectangle overlap, a cheap distance
 * estimate, nine-piece boxes, a pseudo-random generator and a clipped scrolling text marquee. It
 * also runs a two-lane falling-particle effect with an optional screen flash. The marquee is timed
 * by elapsed, which callers feed through advanceTime. The particle effect runs in order: setEffect
 * picks the effect and resets the lanes, then initLane must fill both lane 0 and lane 1, and then
 * updateParticles and drawParticles run each frame while active is true. clearParticles drops
 * every particle array, and all randomness, including jitter during drawing, comes from the shared
 * seed in nextRandom.
 */
import javax.microedition.lcdui.Graphics;

public final class Drawing {

    /**
     * State of the 48-bit generator in nextRandom; it starts from the clock and is replaced by the
     * clock again if it is ever zero.
     */
    private static long seed = System.currentTimeMillis();
    /**
     * Milliseconds accumulated by advanceTime; drawMarquee derives its scroll position from it.
     */
    private static int elapsed;

    /**
     * Per-lane particle arrays, indexed [lane][particle][field]: field 0 is x, 1 is y, 2 a counter
     * that is zero or positive while falling and counts down to -8 after landing, and 3 a glow
     * cycle used only by effect 3.
     */
    private static int[][][] particles;
    /**
     * Lane origin and extent as given to initLane; respawns read them, so they must stay set while
     * particles exist.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleWidth;
    private static int[] particleSpread;
    private static int[] particleColor;
    public static int effectType = 0;
    /**
     * Gates updateParticles and drawParticles; setEffect also reads it to choose screen-relative
     * sizes for effect 1, so it matters whether it is set before that call.
     */
    public static boolean active = false;
    /**
     * Pixels added to each falling particle's y per update.
     */
    private static int fallSpeed;
    private static int particleSize;
    private static int altSize;
    /**
     * True only for effect 1; then flashPhase 0 waits out flashTimer milliseconds and flashPhase 1
     * is a flash lasting 150 ms.
     */
    private static boolean flashing;
    private static int flashPhase;
    private static int flashTimer;

    /**
     * Integer proportion value*to/from; multiplying first keeps precision, e.g. scale(50, 100,
     * 240) gives 120. The product must fit in an int, and from must not be zero.
     */
    public static int scale(int value, int from, int to) {
        return (to * value) / from;
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap: x1=0, w1=10 and
     * x2=10 fails on 10 < 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                        int x2, int y2, int w2, int h2) {
        if (x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1) return true;
        return false;
    }

    /**
     * Approximates Euclidean distance as the larger axis difference plus three eighths of the
     * smaller, using a shift instead of division. For (0,0) to (16,16) small is 2, so the result
     * is 16 + 6 = 22 against a true 22.6; a smaller axis difference under 8 adds nothing.
     */
    public static int distanceEstimate(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int adx = Math.abs(x2 - x1);
        int ady = Math.abs(dy);
        if (adx > ady) {
            int small = ady >> 3;
            return adx + (small + small + small);
        }
        int small = adx >> 3;
        return ady + (small + small + small);
    }

    /**
     * Draws a nine-piece box when tiles is given: tiles holds a 3x3 grid in row order, index 4 is
     * the centre and its frame size sets the tile step, so at least nine entries are needed.
     * Without tiles it falls back to a filled rectangle with a one-pixel border.
     */
    public static void drawTiledBox(Graphics g, Sprite[] tiles, int x, int y,
                                     int w, int h, int fill, int border) {
        if (tiles != null) {
            int tw = tiles[4].getFrameWidth();
            int th = tiles[4].getFrameHeight();
            // Column and row counts round up so the tiles cover the whole box.
            int cols = w / tw;
            if (w % tw != 0) cols++;
            int rows = h / th;
            if (h % th != 0) rows++;
            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < cols; ++c) {
                    int dx = c * tw;
                    int dy = r * th;
                    // The clip for interior tiles ends where the last column and row start, so
                    // they stay inside the box; e.g. w=50 with 16-pixel tiles gives 4 columns, the
                    // last pinned at dx=34, and the tile at dx=32 is cut at x+34.
                    int cw = x + w - tw;
                    int ch = y + h - th;
                    // Start from the centre tile and step one index left or right for the first or
                    // last column, and three up or down for the first or last row. A single column
                    // or row counts as the first, since c == 0 and r == 0 are tested before the
                    // last-index cases.
                    int idx = 4;
                    if (c == 0) {
                        --idx;
                    } else if (c == cols - 1) {
                        ++idx;
                        // The last column is pinned flush with the right edge, overlapping its
                        // neighbour when w is not a multiple of the tile width; its clip widens to
                        // the screen so the edge tile is drawn whole.
                        dx = w - tw;
                        cw = MainCanvas.getScreenWidth();
                    }
                    if (r == 0) {
                        idx -= 3;
                    } else if (r == rows - 1) {
                        idx += 3;
                        dy = h - th;
                        ch = MainCanvas.getPlayAreaHeight();
                    }
                    g.setClip(0, 0, cw, ch);
                    tiles[idx].draw(g, x + dx, y + dy);
                }
            }
            // Restore the full play-area clip for later drawing.
            g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
        } else {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
            g.setColor(border);
            // drawRect covers width+1 pixels, hence w - 1 for a border that stays inside w by h.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    // 48-bit linear congruential generator
    public static int nextRandom(int max) {
        if (seed == 0L) seed = System.currentTimeMillis();
        // Multiply-add step, kept to the low 48 bits by the mask.
        seed = ((seed * 25214903917L) + 11L) & 281474976710655L;
        // Takes bits 16 to 47 of the state and reduces them modulo max; max must not be zero, or
        // the remainder throws ArithmeticException.
        return Math.abs((int)(seed >>> 16)) % max;
    }

    /**
     * Draws text centred in a w-wide box if it fits. Otherwise it scrolls the text inside a clip
     * in a four-stage loop: a 2 s pause at the start, a scroll left at one pixel per 40 ms, a 2 s
     * pause at the end, then a scroll back. The caller's clip is restored afterwards.
     */
    public static void drawMarquee(Graphics g, String text, BitmapFont font,
                                    int x, int y, int w, int h, boolean infinite) {
        int tw = font.stringWidth(text);
        if (tw <= w) {
            // Anchor 17 is HCENTER|TOP; the shift binds after the subtraction, so the text sits (h
            // - fontHeight)/2 below y.
            font.drawString(g, text, x + (w >> 1), y + (h - font.getHeight() >> 1), 17);
            return;
        }
        int offsetX = 0;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The clip height is the play area's, so only horizontal overflow is cut.
        g.setClip(x, y, w, MainCanvas.getPlayAreaHeight());
        int maxScroll = tw - w;
        // Example: tw=140 and w=100 give maxScroll 40, scrollTime 1600, totalTime 3600 and a 7200
        // ms cycle; at phase 3000 the offset is -(1000)/40 = -25, and at phase 6000 it is -40 +
        // 400/40 = -30.
        int scrollTime = maxScroll * 40;
        int pauseTime = 2000;
        int totalTime = pauseTime + scrollTime;
        int cycle = totalTime + pauseTime + scrollTime;
        int phase = elapsed % cycle;
        if (phase < pauseTime) {
            offsetX = 0;
        } else if (phase < totalTime) {
            offsetX = -(phase - pauseTime) / 40;
        } else if (phase < totalTime + pauseTime) {
            offsetX = -maxScroll;
        } else {
            offsetX = -maxScroll + (phase - totalTime - pauseTime) / 40;
        }

        // Anchor 20 is TOP|LEFT, so offsetX moves the text's left edge.
        font.drawString(g, text, x + offsetX, y + (h - font.getHeight() >> 1), 20);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Call once per frame with the frame time so marquees scroll at a fixed speed.
     */
    public static void advanceTime(int dt) {
        elapsed += dt;
    }

    public static void resetTime() {
        elapsed = 0;
    }

    /**
     * Selects the effect and discards all lane particles, leaving both lane entries null until
     * initLane refills them; updateParticles or drawParticles would fail before that. The five
     * lane arrays are created once and kept across calls until clearParticles.
     */
    public static void setEffect(int type) {
        if (particleX == null) {
            particleX = new int[2];
            particleY = new int[2];
            particleWidth = new int[2];
            particleSpread = new int[2];
            particleColor = new int[2];
        }
        particles = new int[2][][];
        effectType = type;
        // For effect 1 while active, speed and sizes scale with screen height, e.g. a 300-pixel
        // screen gives speed 12, size 6 and alternate size 10; otherwise small fixed values are
        // used.
        if (active && effectType == 1) {
            fallSpeed = GameView.screenHeight / 25;
            particleSize = GameView.screenHeight / 50;
            altSize = GameView.screenHeight / 30;
        } else {
            fallSpeed = 1;
            particleSize = effectType == 3 ? 2 : 3;
            altSize = 2;
        }
        flashing = effectType == 1;
        // The first flash comes 15 s after the effect starts.
        if (flashing) {
            flashPhase = 0;
            flashTimer = 15000;
        }
    }

    /**
     * Fills one lane with w/spacing particles; spacing must not be zero and spread must be
     * positive for the random y. Each x is the origin plus a random multiple of spacing below 1.5
     * times the particle count, so particles can start up to half a width past the lane; e.g.
     * w=100 and spacing=10 give 10 particles with offsets 0 to 140. The counter starts at 0..7 for
     * effect 1 and 0..126 otherwise.
     */
    public static void initLane(int lane, int x, int y, int w, int spread, int color, int spacing) {
        particleX[lane] = x;
        particleY[lane] = y;
        particleWidth[lane] = w;
        particleSpread[lane] = spread;
        particleColor[lane] = color;
        particles[lane] = new int[w / spacing][4];
        for (int i = 0; i < particles[lane].length; ++i) {
            particles[lane][i][0] = particleX[lane] + nextRandom(particles[lane].length * 3 >> 1) * spacing;
            particles[lane][i][1] = particleY[lane] + nextRandom(particleSpread[lane]);
            if (effectType == 1) {
                particles[lane][i][2] = nextRandom(8);
            } else {
                particles[lane][i][2] = nextRandom(64) + nextRandom(64);
            }
            // Effect 3 starts each glow at a random point; about half are stored bitwise
            // complemented, which makes them negative, and drawParticles strips and restores that
            // sign around each step.
            if (effectType == 3) {
                particles[lane][i][3] = nextRandom(512);
                if (nextRandom(20) < 10) {
                    particles[lane][i][3] = ~particles[lane][i][3];
                }
            }
        }
    }

    /**
     * Drops all particle storage and stops the effect; setEffect must run again before initLane.
     */
    public static void clearParticles() {
        particleX = null;
        particleY = null;
        particleWidth = null;
        particleSpread = null;
        particleColor = null;
        particles = null;
        active = false;
    }

    /**
     * Advances the flash timer and moves each particle one step. Particles with a non-negative
     * counter fall; leaving the lane's left edge or bottom, or finishing the landing countdown at
     * -8, respawns them above the lane. Otherwise the counter drops by one per update once
     * negative, or while the particle is past Camera.edgeX shifted left 14 bits (lane 1 also needs
     * y in the lower half of the screen). A positive counter thus delays landing: 3 runs 3, 2, 1,
     * 0, then -1 stops the particle and -8 respawns it.
     */
    public static void updateParticles(int dt) {
        if (!active) return;
        if (flashing) {
            flashTimer -= dt;
            // Phase 0 ends in a 150 ms flash; phase 1 returns to waiting 5 to 15 s.
            if (flashTimer < 0) {
                if (flashPhase == 0) {
                    flashPhase = 1;
                    flashTimer = 150;
                } else if (flashPhase == 1) {
                    flashPhase = 0;
                    flashTimer = 5000 + nextRandom(10000);
                }
            }
        }

        for (int lane = 0; lane < 2; ++lane) {
            for (int i = 0; i < particles[lane].length; ++i) {
                if (particles[lane][i][2] >= 0) {
                    if (effectType == 1) {
                        particles[lane][i][0] -= 3;
                    } else {
                        // Effect 1 drifts left 3 pixels per update; the others jitter x by -1, 0
                        // or 1.
                        particles[lane][i][0] += nextRandom(2) - nextRandom(2);
                    }
                    particles[lane][i][1] += fallSpeed;
                }
                if (particles[lane][i][0] < particleX[lane] ||
                    particles[lane][i][1] > particleY[lane] + particleSpread[lane] ||
                    particles[lane][i][2] == -8) {
                    // Respawn spacing is recomputed as width divided by count, which equals the
                    // spacing given to initLane whenever w is a multiple of it.
                    particles[lane][i][0] = particleX[lane] +
                        nextRandom(particles[lane].length * 3 >> 1) * (particleWidth[lane] / particles[lane].length);
                    particles[lane][i][1] = particleY[lane] - nextRandom(20);
                    if (effectType == 1) {
                        particles[lane][i][2] = nextRandom(8);
                    } else {
                        particles[lane][i][2] = nextRandom(64) + nextRandom(64);
                    }
                } else if (particles[lane][i][2] < 0 ||
                    ((lane == 0 && particles[lane][i][0] < Camera.edgeX << 14) ||
                     (lane != 0 && particles[lane][i][0] <= Camera.edgeX << 14 &&
                      particles[lane][i][1] >= GameView.screenHeight >> 1))) {
                    particles[lane][i][2]--;
                }
            }
        }
    }

    /**
     * During flash phase 1 this draws only the flash; otherwise it draws every particle offset by
     * the vertical camera scroll. Drawing also advances the effect-3 glow and draws random size
     * jitter, so each call changes state.
     */
    public static void drawParticles(Graphics g) {
        // The camera scroll distance is shifted right 10 bits; the shift binds after the
        // subtraction.
        int scrollY = Camera.scrollY - Camera.startY >> 10;
        if (!active) return;

        boolean drawingFlash = false;
        Graphics fg = g;
        if (flashing && flashPhase == 1) {
            // Inside the 150 ms flash, the 25-50 and 75-125 ms windows use one translucent fill
            // and the rest another, giving a flicker; the return below then skips particles for
            // that frame.
            if ((flashTimer >= 25 && flashTimer <= 50) || (flashTimer >= 75 && flashTimer <= 125)) {
                fillScreen(fg, -1862270977, 0, 0, GameView.screenWidth, GameView.screenHeight);
            } else {
                fillScreen(fg, -1879048192, 0, 0, GameView.screenWidth, GameView.screenHeight);
            }
            drawingFlash = true;
        }
        if (drawingFlash) return;

        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        for (int lane = 0; lane < 2; ++lane) {
            for (int i = 0; i < particles[lane].length; ++i) {
                int drawY = particles[lane][i][1] - scrollY;
                // Wrap positions pushed off screen by the scroll: above the top moves down by
                // three quarters of the height, below the bottom moves up by a full height.
                if (drawY < 0) drawY += GameView.screenHeight - (GameView.screenHeight >> 2);
                if (drawY > GameView.screenHeight) drawY -= GameView.screenHeight;

                // Landed particles draw a one-pixel dot. For effect 1 a splash pattern follows
                // from the counter: -4 a diagonal pair 2 pixels out, -3 points 3 to the right and
                // 3 above, -2 a single point, and any other value the diagonal pair in the lane
                // colour lowered by a fixed step per count, capped at four steps.
                if (particles[lane][i][2] < 0) {
                    g.setColor(3355443);
                    g.fillRect(particles[lane][i][0], drawY, 1, 1);
                    if (effectType == 1) {
                        g.setColor(16777215);
                        switch (particles[lane][i][2]) {
                        case -4:
                            g.fillRect(particles[lane][i][0] + 2, drawY + 2, 1, 1);
                            g.fillRect(particles[lane][i][0] - 2, drawY - 2, 1, 1);
                            break;
                        case -3:
                            g.fillRect(particles[lane][i][0] + 3, drawY, 1, 1);
                            g.fillRect(particles[lane][i][0], drawY - 3, 1, 1);
                            break;
                        case -2:
                            g.fillRect(particles[lane][i][0] + 2, drawY - 2, 1, 1);
                            break;
                        default:
                            g.setColor(particleColor[lane] - Math.min(-particles[lane][i][2], 4) * 3355443);
                            g.fillRect(particles[lane][i][0] + 2, drawY + 2, 1, 1);
                            g.fillRect(particles[lane][i][0] - 2, drawY - 2, 1, 1);
                            break;
                        }
                    }
                } else {
                    if (effectType == 3) {
                        boolean neg = particles[lane][i][3] < 0;
                        int cyc = particles[lane][i][3];
                        if (neg) cyc = ~cyc;
                        int bright = cyc <= 256 ? cyc : 512 - cyc;
                        // Brightness rises from 0 to 256 and back as the cycle runs from 0 to 512;
                        // each channel adds bright times its factor divided by 256 to a base
                        // colour, so bright 128 adds 91 to the red channel.
                        g.setColor((bright * 183 >> 8 << 16) + (bright * 136 >> 8 << 8) + (bright * 27 >> 8) + 924953);
                        // Steps by 8 per draw, so a full glow takes 64 draws before wrapping to 0.
                        cyc += 8;
                        if (cyc > 512) cyc = 0;
                        if (neg) cyc = ~cyc;
                        particles[lane][i][3] = cyc;
                    } else {
                        g.setColor(particleColor[lane]);
                    }
                    // Lane 1 uses the alternate size once the counter is 5 or more; outside effect
                    // 3 the size then grows by a random 0 to half the size minus one.
                    int sz = particleSize;
                    if (effectType != 3) {
                        if (lane == 1) {
                            sz = particles[lane][i][2] < 5 ? particleSize : altSize;
                        }
                        sz += nextRandom(sz >> 1);
                    }
                    if (effectType == 1) {
                        // Integer division by -3 makes slant negative, so the streak runs from the
                        // particle up sz pixels and right sz/3: sz=9 draws from (x, y) to (x+3,
                        // y-9).
                        int slant = sz / -3;
                        g.drawLine(particles[lane][i][0], drawY,
                                   particles[lane][i][0] - slant, drawY - sz);
                    } else {
                        g.fillRect(particles[lane][i][0], drawY, sz, sz);
                    }
                }
            }
        }
    }

    /**
     * Fills a w by h area from the origin with one ARGB value: a single row of pixels is built,
     * and a scanlength of 0 makes drawRGB reuse it for every row, with alpha blending on.
     */
    private static void fillScreen(Graphics g, int argb, int x, int y, int w, int h) {
        int[] pixels = new int[w];
        for (int i = 0; i < w; pixels[i++] = argb) {
        }
        g.setClip(0, 0, w, h);
        g.drawRGB(pixels, 0, 0, 0, 0, w, h, true);
    }

    /**
     * Tints the shared pixel surface over the whole play area with block fills, then leaves its
     * colour set to the same RGB at full opacity for later drawing.
     */
    public static void drawBackdrop(int alpha, int rgb, int unused) {
        int screenW = MainCanvas.getScreenWidth();
        int screenH = MainCanvas.getPlayAreaHeight();
        PixelSurface surface = MainCanvas.getSurface();
        surface.resize(screenW, screenH);
        // alpha is expected in the top byte; & binds before |, so only the low 24 bits of rgb are
        // kept.
        surface.setColor(alpha | rgb & 16777215);
        // Blocks are an eighth of the screen plus the remainder, e.g. a 250-pixel width gives
        // blockW 31 and dx 33, so columns start at 0, 33 and so on up to 231.
        int blockW = screenW >> 3;
        int dx = blockW + screenW % blockW;
        int blockH = screenH >> 3;
        int dy = blockH + screenH % blockH;
        for (int j = 0; j < screenH; j += dy) {
            for (int i = 0; i < screenW; i += dx) {
                surface.fillRect(i, j, dx, dy);
            }
        }
        surface.setColor(0xff000000 | rgb & 16777215);
    }
}
