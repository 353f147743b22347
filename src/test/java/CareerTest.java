import org.junit.Test;

public class CareerTest {
    @Test
    public void startsToMenu() throws Exception {
        Phone.start(null);
        java.lang.reflect.Field f = GameController.class.getDeclaredField("screen");
        f.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            Phone.sleep(700);
            System.out.println("screen " + f.get(GameMidlet.instance) + " scene state " + SceneManager.state + " timer " + SceneManager.stateTimer);
        }
    }
}
