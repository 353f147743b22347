/*
 * Checks on the game thread that saveRecord keeps one value per key and getRecordBytes reads it
 * back, covering a rewrite, an empty value, removal by null and a key never written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The key table in record store "trs" that keeps progress, settings and scores. */
public class ProgressTest {

    @Test
    public void recordStoreKeyTableKeepsEachKey() {
        Phone.start(null);
        byte[][] read = Phone.onGameThread(() -> {
            MainCanvas.saveRecord("a", new byte[] { 1, 2, 3 });
            MainCanvas.saveRecord("b", new byte[0]);
            MainCanvas.saveRecord("c", new byte[] { 9 });
            // Rewrites key a, so the earlier three bytes must not be read back.
            MainCanvas.saveRecord("a", new byte[] { 4 });
            // Saving null removes c, unlike b, whose empty array is kept and read back as empty.
            MainCanvas.saveRecord("c", null);
            return new byte[][] { MainCanvas.getRecordBytes("a"), MainCanvas.getRecordBytes("b"),
                    MainCanvas.getRecordBytes("c"), MainCanvas.getRecordBytes("d") };
        });
        assertArrayEquals("rewritten", new byte[] { 4 }, read[0]);
        assertArrayEquals("empty", new byte[0], read[1]);
        assertNull("removed", read[2]);
        assertNull("never written", read[3]);
    }
}
