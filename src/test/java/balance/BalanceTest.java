package balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import balance.elgin.ElginNativeBalance;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BalanceTest {

    /** A scale on a pseudo-terminal: answers each ENQ with the given frame. The label is the slave's path. */
    private static final String PTY_SCALE = String.join("\n",
            "import os, sys, threading, tty",
            "master, slave = os.openpty()",
            "tty.setraw(slave)",
            "print(os.ttyname(slave), flush=True)",
            "threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()",
            "while True:",
            "    if 5 in os.read(master, 64):",
            "        os.write(master, bytes.fromhex(sys.argv[1]))");

    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    @BeforeAll
    static void placeWeightOnTheVendorScales() {
        Native.load(Platform.C_LIBRARY_NAME, LibC.class).setenv("SCALE_WEIGHT", "1234", 1);
    }

    private static Double readSerial(String frame) throws Exception {
        Process scale = new ProcessBuilder("python3", "-c", PTY_SCALE,
                HexFormat.of().formatHex(frame.getBytes())).start();
        try {
            RetryingBalance balance = new RetryingBalance();
            balance.connect("TOLEDO", "SERIAL");
            balance.setLabel(new BufferedReader(new InputStreamReader(scale.getInputStream())).readLine());
            balance.setBaudRate(9600);
            return balance.readWeight();
        } finally {
            scale.destroy();
        }
    }

    @Test
    void readsToledoWeightFromSerialScale() throws Exception {
        assertEquals(1.234, readSerial("\u000201234\u0003"));
    }

    @Test
    void reportsUnstableSerialFrame() {
        Exception error = assertThrows(Exception.class, () -> readSerial("\u0002IIIII\u0003"));
        assertEquals("Peso instável.", error.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {"TOLEDO", "ELGIN", "URANO", "FILIZOLA"})
    void readsWeightThroughVendorLibrary(String manufacturer) throws Exception {
        RetryingBalance balance = new RetryingBalance();
        balance.connect(manufacturer, "DLL");
        balance.setLabel("COM3");
        balance.setBaudRate(9600);
        balance.setDataBits(8);

        assertEquals(1.234, balance.readWeight());
        assertEquals(1.234, balance.readWeight());
    }

    @Test
    void aCommandsLongErrorOutputIsReadWithoutBlocking() {
        IOException error = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class,
                () -> BalanceUtils.execute("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x >&2; echo pronto")));
        assertEquals(200000, error.getMessage().length());
    }

    @Test
    void elginOverDllUsesElginLibrary() {
        assertInstanceOf(ElginNativeBalance.class, BalanceFactory.create(Manufacturer.ELGIN, ConnectionType.DLL));
    }
}
