import org.junit.Test;
import org.microemu.app.Common;

public class ExploreTest {
    static GameController g() { return (GameController) GameMidlet.instance; }
    static void log(String s) {
        System.out.println(System.currentTimeMillis() % 100000 + " " + s + " screen=" + g().screen + " lm2=" + LevelManager2.lastState + " stage=" + LevelManager2.stage
            + " lmMode=" + LevelManager.mode + " pst=" + PlayerController.state + " en=" + EnemyManager.activeCount + " lives=" + LevelManager2.timer + " menu=" + GameView.currentMenu + " lvl=" + LevelManager2.currentLevel + " ul=" + LevelManager2.unlockedLevel);
    }
    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        Common c = Phone.start(null);
        Phone.waitFor(() -> GameMidlet.instance instanceof GameController && g().screen == 2, 10000);
        log("menu after " + (System.currentTimeMillis() - t0));
        Phone.press(53);
        Phone.waitFor(() -> g().screen == 3, 3000);
        Phone.press(53);
        Phone.waitFor(() -> g().screen == 4, 3000);
        Phone.press(53);
        Phone.waitFor(() -> g().screen != 4, 3000);
        Phone.press(-6);
        Phone.waitFor(() -> g().screen == 6, 3000);
        Phone.waitFor(() -> LevelManager.mode == 2, 3000);
        Phone.press(53);
        Phone.sleep(500);
        Phone.press(53);
        t0 = System.currentTimeMillis();
        Phone.waitFor(() -> LevelManager2.lastState == 7, 10000);
        log("play after " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        Phone.waitFor(() -> LevelManager2.timer < 3, 20000);
        log("life lost after " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        for (int i = 0; i < 200 && LevelManager2.lastState != 10; i++) {
            if (LevelManager2.lastState == 7) LevelManager2.timeLimit = 0;
            Phone.sleep(200); log("t");
        }
        log("result after " + (System.currentTimeMillis() - t0));
        Phone.sleep(1000);
        log("result");
        Phone.press(-6);
        Phone.sleep(1000);
        log("after left soft");
        Phone.sleep(1000);
        log("after left soft");
        GameMidlet m = GameMidlet.instance;
        m.destroyApp(false);
        Phone.sleep(500);
        System.out.println("current " + org.microemu.MIDletBridge.getCurrentMIDlet());
        c.initMIDlet(true);
        Phone.waitFor(() -> GameMidlet.instance != m && g().screen == 2, 10000);
        log("restarted " + (GameMidlet.instance != m));
    }
}
