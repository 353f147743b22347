/*
 * Checks the demo limits and the More games list that JAD attributes turn on: launches left, the
 * expired screen and its buy link, a play-time limit, and a list of links. Phone.start takes
 * either the demo JAD or a temporary JAD from Phone.jad with extra attribute lines. Each link the
 * game asks the platform to open is recorded in Phone.requests and is not opened. Phone.restart
 * keeps the record store, so the launch count carries over from one start to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The demo as the demo JAD sets it up, and More games. */
public class DemoTest {
    /**
     * The test expects this JAD to count three launches down and to hold BUY as its buy link.
     */
    static final String DEMO_JAD = "target/program-demo.jad";
    static final String BUY = "http://localhost/buy/sky-siege";

    /**
     * Waits until the demo screen shows the settings menu at this index, then returns its text;
     * the tests use 0 for the launch notice, 1 for the expired screen and 2 for the upsell before
     * Exit.
     */
    private static String demoScreen(int menuIndex) {
        Phone.await(() -> Phone.screen() == Phone.DEMO && MainCanvas.getSettings().currentMenu != null
                && MainCanvas.getSettings().currentMenuIndex == menuIndex, 6000, "demo screen " + menuIndex);
        return Phone.text(MainCanvas.getSettings().currentMenu);
    }

    /**
     * Fills the %U placeholder of string 249 with the count; for example, 3 gives the text for
     * three launches left.
     */
    private static String launchesLeft(int count) {
        return Phone.string(249).replace("%U", "" + count);
    }

    @Test
    public void launchesLeftThenExpiredScreenOpensTheBuyLink() {
        Phone.start(DEMO_JAD);
        String first = demoScreen(0);
        assertTrue(first, first.contains(Phone.string(248)) && first.contains(launchesLeft(3)));
        Phone.press(Phone.LEFT_SOFT); // OK
        Phone.toMenu();
        // the upsell before Exit keeps its soft keys when the phone hides and shows the game; its Back goes on with the exit
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(demoScreen(2).contains(Phone.string(51)));
        // Hiding and showing the canvas must leave the soft keys alone, so the right key code is
        // still 5 afterwards.
        Phone.canvas().hideNotify();
        Phone.sleep(300);
        Phone.canvas().showNotify();
        Phone.sleep(300);
        assertEquals("Back", 5, MainCanvas.getRightKeyCode());
        final GameMidlet launched = GameMidlet.instance;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> launched.destroyed, 3000, "the MIDlet's end");

        // Each restart is a new launch on the same store, so the count drops 3, 2, 1, and the
        // fourth launch shows the expired screen.
        Phone.restart();
        assertTrue(demoScreen(0).contains(launchesLeft(2)));
        Phone.restart();
        assertTrue(demoScreen(0).contains(launchesLeft(1)));
        Phone.restart();
        String expired = demoScreen(1);
        assertTrue(expired, expired.contains(Phone.string(250)));
        final GameMidlet game = GameMidlet.instance;
        Phone.press(Phone.LEFT_SOFT); // Get it
        Phone.await(() -> game.destroyed, 3000, "the MIDlet's end");
        // Get it opens exactly one link, the buy link, and ends the MIDlet.
        assertEquals(Arrays.asList(BUY), Phone.requests);
    }

    @Test
    public void demoTimeEndsPlayWithTheExpiredScreen() {
        // Only these two attribute lines are added; with them, screen 0 shows at launch and
        // endless play later gives way to screen 1.
        Phone.start(Phone.jad("DCHOC-10: " + BUY, "DCHOC-11: 4"));
        demoScreen(0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.toMenu();
        Phone.choose(Phone.ENDLESS_ITEM);
        Phone.await(() -> Phone.screen() == Phone.PLAY, 3000, "play");
        String expired = demoScreen(1);
        assertTrue(expired, expired.contains(Phone.string(251)));
        final GameMidlet game = GameMidlet.instance;
        Phone.press(Phone.RIGHT_SOFT); // Exit
        Phone.await(() -> game.destroyed, 3000, "the MIDlet's end");
        // Exit from the expired screen opens no link.
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void moreGamesOpensTheChosenLink() {
        // One attribute holds two links separated by !.!; the menu lists both, and choose(1) below
        // picks the second.
        Phone.start(Phone.jad("DCHOC-5: http://localhost/games/tower!.!http://localhost/games/racer", "DCHOC-22: 1"));
        Phone.toMenu();
        Phone.choose(Phone.LINKS_ITEM);
        Phone.await(() -> Phone.screen() == Phone.LINKS, 3000, "more games");
        String links = Phone.text(Phone.game().menu);
        assertTrue(links, links.contains("tower") && links.contains("racer") && links.contains(Phone.string(239)));
        Phone.choose(1);
        Phone.await(() -> !Phone.requests.isEmpty(), 3000, "a link opened");
        assertEquals(Arrays.asList("http://localhost/games/racer"), Phone.requests);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
    }

    @Test
    public void withoutABuyLinkNoDemoScreenShows() {
        // No buy link attribute is given, so neither passing the launch limit by restart nor
        // passing the time by the sleep brings up a demo screen.
        String jad = Phone.jad("DCHOC-11: 1", "DCHOC-12: 1");
        Phone.start(jad);
        Phone.restart(); // past the launch limit
        Phone.toMenu();
        // Without links, the main menu has 6 items, one fewer than the seven item indices in
        // Phone.
        assertEquals("no More games without links", 6, Phone.game().menu.itemWrappedLines.length);
        Phone.sleep(1500); // past the demo time
        assertEquals(Phone.MENU, Phone.screen());
        final GameMidlet game = GameMidlet.instance;
        Phone.press(Phone.RIGHT_SOFT); // Exit, with no upsell
        Phone.await(() -> game.destroyed, 3000, "the MIDlet's end");
        // No upsell menu was set when Exit was pressed.
        assertNull(MainCanvas.getSettings().currentMenu);
    }
}
