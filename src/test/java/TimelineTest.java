import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** A sprite model's animation track, read as the models store it. */
public class TimelineTest {

    @Test
    public void trackHoldsItsFirstValueBeforeItsFirstKey() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream keys = new DataOutputStream(bytes);
        keys.writeByte(2); // an x track (type 1, short values) with keys at 100 ms and 300 ms
        // Each key is an int time in ms, a byte 0 and a short value.
        keys.writeInt(100);
        keys.writeByte(0);
        keys.writeShort(10);
        keys.writeInt(300);
        keys.writeByte(0);
        keys.writeShort(30);
        Timeline track = new Timeline(1, 400);
        track.read(DataBuffer.forReading(bytes.toByteArray(), 0, bytes.size()), false);
        // 50 ms comes before the first key at 100 ms, so both modes hold the first key's value,
        // 10.
        assertEquals(10, track.valueAt(50, false));
        assertEquals(10, track.valueAt(50, true));
    }
}
