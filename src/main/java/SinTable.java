/**
 * Fixed-point sine and cosine where a full turn is 65536 angle units and 32768 stands for 1.0. A
 * 256-entry table is built on the first call, and values between entries are linearly
 * interpolated.
 */
public final class SinTable {
    
    private static int[] table;
    
    public static final int sinFixed(int angle) {
        if (table == null) {
            table = new int[256];
            // First quarter wave from a rotation recurrence, the rest mirrored
            int vel = 0;
            // Starting amplitude at the 1.0 scale; each step rotates the pair by a small angle
            // given by ch in the same 1/32768 units.
            int pos = 32768;
            int ch = 804;
            int i;
            for (i = 0; i < 64; ++i) {
                table[i] = vel;
                pos -= vel * ch >> 15;
                vel += pos * ch >> 15;
            }
            // Entry 64, the quarter turn, is set exactly to 1.0.
            table[i++] = 32768;
            while (i <= 128) {
                // Entries 65 to 128 mirror the first quarter, so entry 128 equals entry 0.
                table[i] = table[64 - (i - 64)];
                ++i;
            }
            while (i < 256) {
                // The second half negates the first.
                table[i] = -table[i - 128];
                ++i;
            }
        }
        // The low byte is the fraction between entries and the rest picks the entry; angle 16384
        // gives index 64 with fraction 0, so the result is 32768.
        int frac = angle & 255;
        int idx = angle >> 8;
        return (table[idx + 1 & 255] * frac + table[idx & 255] * (256 - frac)) >> 8;
    }
    
    public static final int cosFixed(int angle) {
        // A quarter turn ahead of sine.
        return sinFixed(angle + 16384);
    }
    
}
