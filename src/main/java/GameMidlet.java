/*
 * Abstract MIDlet that runs the game as a chain of run calls, each queuing the next through
 * Display.callSerially so every frame executes on the event thread. A frame handles a pending
 * resume and records its time in an eight-slot ring. It then restarts sound and state after a
 * stall, counts down a trial delay, and calls processInput, update with the average frame time,
 * sound and drawing. pauseApp stops the chain through paused, startApp restarts it through
 * resumePending, and destroyApp ends it, while callPending, under the instance lock, stops
 * startApp from queuing a second run while the chain still goes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game loop through Display.callSerially:
 * update subsystems, process input, redraw.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    
    /**
     * Clock reading at the previous frame; startApp and resetTiming reset it so a pause or loading
     * is not counted as a frame.
     */
    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame durations; the length must stay a power of two because the
     * index wraps with a mask.
     */
    private int[] frameTimes;
    /**
     * Sum of the ring entries, each capped at 500 ms, kept by subtracting the capped old entry and
     * adding the capped new one.
     */
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean forceExit;
    private boolean paused;
    private boolean resumePending;
    /**
     * True while a run is queued or the chain is running; cleared only when the chain stops for
     * pause or destroy.
     */
    private boolean callPending;

    static GameMidlet instance;
    /**
     * Set by openLink so the long frame around a platform request is not handled as a stall.
     */
    static boolean platformRequested;
    /**
     * When set, the next frame skips the trial check; it is cleared every frame.
     */
    static boolean skipUpdate;
    
    protected GameMidlet() {
        instance = this;
        MainCanvas.initialize(this);
    }
    
    public void run() {
        try {
            if (!this.initialized) {
                // Allocated before resetTiming, which clears it.
                frameTimes = new int[8];

                MainCanvas.loadTexts();
                switchState(2);
                resetTiming(); // the first frame's time starts after loading
                this.initialized = true;
            }

            // A resume is handled on the event thread: state 1, sound, then a redraw before timing
            // continues.
            if (resumePending) {
                switchState(1);
                MainCanvas.updateSound(1);
                paused = false;
                resumePending = false;
                MainCanvas.drawCommands();
            }

            if (!paused && !destroyed) {
                long now = System.currentTimeMillis();
                // The raw delta is stored uncapped; only the running sum uses the 500 ms cap.
                int frameDelta = (int)(now - lastFrameTime);
                lastFrameTime = now;
                frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
                frameTimeSum += Math.min(frameDelta, 500);
                frameTimes[frameIndex] = frameDelta;
                frameIndex = (frameIndex + 1) & (frameTimes.length - 1);
                // Dividing by eight: eight 16 ms frames give 16, and one 900 ms hitch counts as
                // 500, raising the average by about 60.
                int avgFrame = frameTimeSum >> 3;

                // A very long frame means the app stalled; restart playback and redraw
                if (!platformRequested && getLastFrameTime() > 2000) {
                    // Sound and state are cycled through code 0, as in pauseApp, and then code 1,
                    // as on a resume.
                    MainCanvas.resetPlayback();
                    MainCanvas.stopPlayer();
                    switchState(0);
                    MainCanvas.updateSound(0);
                    switchState(1);
                    MainCanvas.updateSound(1);
                }

                platformRequested = false;

                if (!skipUpdate) {
                    TrialController trial = MainCanvas.getSettings();
                    int lastFrame = getLastFrameTime();
                    // While the trial is finished with a non-zero delay, frame times accumulate;
                    // past the delay, menu index 1 is chosen and state 5 entered once, since
                    // finished is cleared.
                    if (trial.finished && trial.delayMs != 0) {
                        trial.unusedCounter += lastFrame;
                        if (trial.unusedCounter > trial.delayMs) {
                            trial.currentMenuIndex = 1;
                            trial.finished = false;
                            instance.switchState(5);
                        }
                    }
                }

                skipUpdate = false;
                MainCanvas.processInput();
                update(avgFrame);
                MainCanvas.updateSound(2);
                MainCanvas.drawCommands();
            }

            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // a resume that came during this frame found callPending still set: the loop goes on for it
                if (!destroyed && (!paused || resumePending)) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    // The chain stops; clearing the flag lets startApp queue it again.
                    callPending = false;
                }
            }
        }

        // Cleanup and notifyDestroyed run here for a conditional destroy, such as the one from
        // openLink; an unconditional destroyApp has already switched to state 3.
        if (destroyed && !forceExit) {
            MainCanvas.stopPlayer();
            MainCanvas.stopAndReset();
            switchState(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        MainCanvas.stopPlayer();
        MainCanvas.stopAndReset();
        // An unconditional destroy finishes at once; otherwise run sees destroyed, stops requeuing
        // and calls notifyDestroyed after its frame.
        forceExit = unconditional;
        destroyed = true;
        if (unconditional) {
            switchState(3);
        }
    }

    protected void pauseApp() {
        if (!paused) {
            MainCanvas.resetPlayback();
            MainCanvas.stopPlayer();
            switchState(0);
            MainCanvas.updateSound(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resets the frame clock so the paused time is not measured as one huge frame and does
            // not trigger stall handling.
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                // Queue only if the chain has stopped; a frame still running requeues itself
                // because resumePending is set.
                if (paused && !callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else {
            if (!started) {
                MainCanvas.showCanvas(true);
                synchronized (this) {
                    if (!callPending) {
                        callPending = true;
                        Display.getDisplay(this).callSerially(this);
                    }
                }
                started = true;
            }
        }
    }
    
    public abstract void paint(Graphics g);
    public abstract void update(int dt);
    public abstract void onKeyEvent(int keyCode, int action);
    public abstract void onPointerEvent(int x, int y, int event);
    public abstract void switchState(int state);
    public abstract String[][] getLabels();
    public abstract String getString(int id);
    
    /**
     * Requires frameTimes, which the first run allocates.
     */
    public final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
        frameTimeSum = 0;
    }
    
    /**
     * frameIndex has already advanced, so the latest entry sits one slot back, wrapping from 0 to
     * 7.
     */
    private int getLastFrameTime() {
        int idx = frameIndex - 1;
        if (idx < 0) idx = frameTimes.length - 1;
        return frameTimes[idx];
    }

    /**
     * Returns false only if the request throws. When platformRequest returns true the MIDlet must
     * exit before the request is served, so it marks itself destroyed and the chain ends after the
     * next frame.
     */
    public static boolean openLink(String url) {
        boolean ok = true;
        try {
            platformRequested = true;
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
    
}
