/*
 * Runs a timed sequence between two scene sprites as a state machine that update drives with
 * elapsed milliseconds. States 0 and 1 advance the current scene for 1500 and then 1000 ms;
 * nextScene is then switched on with setMode and advanced through states 2 and 3. State 5 ends the
 * sequence, and update returns true there. setState resets the timer, so each threshold counts
 * from entering its state, and setting transitioning jumps straight to state 5.
 */
import java.util.Vector;

public final class SceneManager {
    static Sprite currentScene;
    static Sprite nextScene;
    static boolean transitioning;
    
    static int state;
    static int stateTimer;
    static Vector sceneList;
    
    public static boolean update(int deltaTime) {
        if (transitioning) {
            SceneManager.setState(5);
        }
        // The tick is added before the checks, so in state 0 a timer of 1400 plus a 200 ms tick
        // reaches 1600 and moves to state 1 in the same call.
        stateTimer += deltaTime;
        switch (state) {
        case 0:
            currentScene.advance(deltaTime);
            if (stateTimer > 1500) {
                SceneManager.setState(1);
            }
            break;
        case 1:
            currentScene.advance(deltaTime);
            if (stateTimer > 1000) {
                nextScene.setMode(0, -1, true);
                SceneManager.setState(2);
            }
            break;
        case 2:
            nextScene.advance(deltaTime);
            if (stateTimer > 1000) {
                SceneManager.setState(3);
            }
            break;
        case 3:
            nextScene.advance(deltaTime);
            if (stateTimer > 1500) {
                SceneManager.setState(5);
            }
            break;
        case 4:
            if (stateTimer > 1000) {
                // Once 1000 ms have passed, state 4 blocks the calling thread for two more seconds
                // before ending.
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException interruptedException) {
                }
                SceneManager.setState(5);
            }
            break;
        case 5:
            return true;
        }
        return false;
    }
    
    public static void setState(int newState) {
        stateTimer = 0;
        state = newState;
    }
    
    static Sprite createScene(int sceneId, boolean flag) {
        int[] sceneIds = {sceneId};
        Sprite scene = new Sprite(TileCache.loadModels(sceneIds), true);
        // The list is created on first use, and every created scene is appended to it and kept
        // there.
        if (sceneList == null) {
            sceneList = new Vector();
        }
        sceneList.addElement(scene);
        return scene;
    }
}
