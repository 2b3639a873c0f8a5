package balance.toledo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SerialBalanceTest {

    /** As read from the port: the frame, then the rest of the read buffer left empty. */
    private static String decode(String frame) {
        return new SerialBalance().decodeFrame(Arrays.copyOf(frame.getBytes(), 4096));
    }

    @Test
    void decodesLongAndFixedLengthFrames() {
        String longFrame = "\u0002" + "00000" + "012345" + "9".repeat(48) + "\u0003";
        assertEquals("012345", decode(longFrame));

        String fixedFrame = "\u0002" + "999" + "001234" + "9999999" + "\r";
        assertEquals("001234", decode(fixedFrame));
    }
}
