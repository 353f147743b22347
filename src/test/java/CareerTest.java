import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void startsToMenu() {
        Phone.start(null);
        Phone.sleep(5000);
        System.out.println("canvas " + Phone.canvas());
    }
}
