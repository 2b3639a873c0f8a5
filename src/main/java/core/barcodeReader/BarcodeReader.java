/*
 * Captures barcode scans from keyboard-like readers on Windows and forwards each completed code as
 * JSON through MessageSender. start launches a pump thread that runs init, which resolves the
 * configured reader's handle, creates a window registered for raw keyboard input and runs
 * BarcodeReaderUtils' message pump. That pump's per-key callback decides whether each keystroke is
 * consumed or re-injected. Characters are buffered per device handle until Enter completes a code.
 * The reader name is persisted in a properties file in the working directory, and static fields
 * hold the focus window list, the started flag, the mode and the pump thread.
 */
package core.barcodeReader;

import com.google.gson.JsonObject;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import app.system.FormatUtils;
import app.system.MessageSender;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("barcode-reader");
    private static final String fileName = "barcode_reader.properties";
    /**
     * String forms of the application's window handles, matched against the foreground window
     * before any key is processed; holds at most six entries, after which new handles overwrite
     * index 0.
     */
    private static final ArrayList<String> hwndList = new ArrayList<>();
    /**
     * Mode passed to the last start call: when true, only keystrokes from the configured reader
     * are consumed.
     */
    private static boolean loadDevice;
    private static boolean STARTED = false;
    private static Thread pumpThread;
    private static BarcodeReader instance;

    /**
     * Buffers are created on the first key from a handle and reset after each Enter or once they
     * exceed 100 characters.
     */
    private final Map<String, StringBuilder> bufferBarcode = new HashMap<>(); // (hwnd -> buffer)
    /**
     * Handle string of the configured reader as reported by listKeyboards, or null when it is not
     * connected or none is configured.
     */
    private String deviceHandle;
    /**
     * Reader name read from the properties file by loadConfigs and compared against the names in
     * devices.
     */
    private String device;
    private Map<String, String> devices;

    /**
     * The shutdown hook stops the message pump and removes the keyboard hook when the JVM exits.
     */
    private BarcodeReader() {
        Runtime.getRuntime().addShutdownHook(new Thread(BarcodeReaderUtils::stop));
    }

    /**
     * Lazily creates the single instance, rechecking under the class lock so that concurrent first
     * calls build only one.
     */
    public static BarcodeReader getInstance() {
        if (BarcodeReader.instance == null) {
            synchronized (BarcodeReader.class) {
                if (BarcodeReader.instance == null) {
                    BarcodeReader.instance = new BarcodeReader();
                }
            }
        }
        return BarcodeReader.instance;
    }

    /**
     * Records an application window handle in the same HWND string form that isPdvInFocus compares
     * with the foreground window; null or zero is ignored. Trace: after six calls the list holds
     * six entries, and a seventh call replaces the first.
     */
    public static void setHwnd(Long jHwnd) {
        try {
            if (FormatUtils.isNull(jHwnd) || jHwnd == 0)
                return;
            String hwnd = new WinDef.HWND(new Pointer(jHwnd)).toString();
            if (hwndList.size() > 5)
                hwndList.set(0, hwnd);
            else
                hwndList.add(hwnd);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Retorna todos os teclados (inclusive leitores de codigo de barras) conectados no computador
     *
     * @return Um mapa do nome de cada dispositivo para o seu handle
     */
    public Map<String, String> listKeyboards() {
        Map<String, String> devices = new HashMap<>();
        try {
            WinUser.RAWINPUTDEVICELIST[] deviceList = User32Util.GetRawInputDeviceList().toArray(new WinUser.RAWINPUTDEVICELIST[0]);
            for (WinUser.RAWINPUTDEVICELIST ril : deviceList) {
                // A failure on one device is logged and the remaining devices are still read.
                try {
                    if (ril.dwType != 1) { // RIM_TYPEKEYBOARD
                        continue;
                    }
                    // 0x20000007 = RIDI_DEVICENAME
                    String guid = BarcodeReaderUtils.GetRawInputDeviceInfoA(ril.hDevice, 0x20000007, 4);
                    // When names are duplicated, the handle of the last device seen is kept.
                    devices.put(guid, ril.hDevice.toString());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // The cached map is replaced even when enumeration fails, in which case lookups find
        // nothing.
        this.devices = devices;
        return devices;
    }

    /**
     * Busca o device por nome salvo nas configuracoes
     */
    public void loadDeviceHandle() {
        // With no configured name, the current handle is left unchanged; otherwise a name missing
        // from devices sets deviceHandle to null.
        if (!FormatUtils.isEmptyText(device)) {
            deviceHandle = getDevices().get(device);
            if (FormatUtils.isEmptyText(deviceHandle))
                LOGGER.warn("Leitor {} não encontrado", device);
        }
    }

    /**
     * Salva o nome do device em arquivo
     *
     * @param deviceName Nome do dispositivo
     */
    public void saveConfigs(String deviceName) {
        LOGGER.warn("Salvando configurações para {}.", deviceName);
        Properties properties = new Properties();
        // A null or empty name is stored as an empty value; the device field itself changes only
        // when loadConfigs reads the file again.
        properties.setProperty("device", FormatUtils.isEmptyText(deviceName) ? "" : deviceName);
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(fileName))) {
            properties.store(outputStream, "success");
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Retorna o leitor configurado
     *
     * @return O leitor configurado
     */
    public String getDevice() {
        return device;
    }

    /**
     * Inicializa todo o sistema de leitura de codigos de barra
     *
     * @param loadDevice Define se será utilizado algum leitor configurado para leitura
     */
    public synchronized void start(boolean loadDevice) {
        // Same mode while already running: the pump thread keeps going, and only the configuration
        // and keyboard list are refreshed.
        if (STARTED && loadDevice == BarcodeReader.loadDevice) {
            if (loadDevice)
                loadConfigs();
            listKeyboards();
            return;
        }
        // On a mode change, the old pump is told to quit and is joined. This lets its cleanup, and
        // its close call that nulls device and replaces devices, finish before the new
        // configuration is loaded below.
        if (STARTED && pumpThread != null) {
            BarcodeReaderUtils.stop();
            try {
                pumpThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn(e.getMessage(), e);
            }
        }
        STARTED = true;
        BarcodeReader.loadDevice = loadDevice;
        if (loadDevice)
            loadConfigs();
        listKeyboards();
        // The pump blocks in GetMessage, so it runs on its own thread, and start returns as soon
        // as that thread is launched.
        pumpThread = new Thread(() -> init(loadDevice));
        pumpThread.start();
    }

    /**
     * Processa os leitores e monta o sistema para que o handle esteja disponivel para uso
     *
     * @param toLoadDevice Define se será utilizado algum leitor configurado para leitura
     */
    private void init(boolean toLoadDevice) {
        // In configured-reader mode with no saved name, nothing is installed, and STARTED keeps
        // the value set by start.
        if (FormatUtils.isEmptyText(device) && toLoadDevice) {
            return;
        }
        loadDeviceHandle();
        try {
            // Blocks for the whole life of the message pump, returning after stop posts WM_QUIT or
            // GetMessage fails.
            BarcodeReader.this.start();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
        // Runs on the pump thread after the pump ends, resetting shared state for the next start.
        close();
    }

    /**
     * Retorna os dispositivos listados, criando um mapa vazio se ainda nao houver
     *
     * @return Um mapa do nome de cada dispositivo para o seu handle
     */
    public Map<String, String> getDevices() {
        if (FormatUtils.isNull(devices)) {
            devices = new HashMap<>();
        }
        return devices;
    }

    /**
     * Encerra o sistema de leitura de codigo de barra
     */
    public void close() {
        LOGGER.warn("Encerrado o monitoramento do leitor {}.", device);
        device = null;
        STARTED = false;
        deviceHandle = null;
        bufferBarcode.clear();
        // A fresh map is assigned rather than clearing the old one, so a map returned earlier by
        // listKeyboards or getDevices is left as it was.
        devices = new HashMap<>();
        // When called from outside the pump thread, this also ends a running pump.
        BarcodeReaderUtils.stop();
    }

    private void start() {
        LOGGER.info("Iniciando monitoramento de leitor para código de barras para: {}|{}", device, deviceHandle);
        // The window serves only as a target for WM_INPUT; input-sink registration lets it receive
        // keys while another window has focus.
        WinDef.HWND hwnd = BarcodeWindowsAPI.CreateWindowEx("FakeScreen");
        BarcodeReaderUtils.RegisterRawInputDevice(hwnd);
        // The callback returns true when a keystroke needs no further action, and false when the
        // pump must re-inject it with SendInput. Re-injection is how keys swallowed by the
        // low-level hook still reach the focused window.
        BarcodeReaderUtils.ProcessRawInputMessages(hwnd, () -> BarcodeReaderUtils.isPdvInFocus(hwndList), (rawinputheader, rawinputkeyboard) -> {
            // Events with flags set, such as key-up, are not blocked by the hook, which only
            // blocks plain key-downs that map to a character, so returning true avoids delivering
            // them twice.
            if (rawinputkeyboard.usFlags.intValue() > 0)
                return true;
            /* ---- conversão virtual-key para char ---- */
            char ch = BarcodeReaderUtils.vkCodeParaChar(rawinputkeyboard.usVKey.intValue() & 0xFF, 0);
            // Unmapped keys also pass the hook untouched, so they need no re-injection.
            if (ch == 0)
                return true;
            WinNT.HANDLE hDeviceHeader = rawinputheader.hDevice;
            // Without a source handle the key cannot be attributed to a reader, so it is given
            // back to the focused window.
            if (FormatUtils.isNull(hDeviceHeader))
                return false;
            String hDevice = hDeviceHeader.toString();
            String device_ = getDeviceByHandle(hDevice);
            if (loadDevice) {
                // An unknown handle, for example from a reader connected after start, triggers a
                // reload of the config, the device list and the configured handle before the
                // lookup is retried.
                if (FormatUtils.isEmptyText(device_)) {
                    loadConfigs();
                    listKeyboards();
                    loadDeviceHandle();
                    device_ = getDeviceByHandle(hDevice);
                }
                // The first keystroke from the configured reader adopts its handle when
                // loadDeviceHandle did not find one.
                if (!FormatUtils.isEmptyText(device_) && device_.equals(device)) {
                    if (FormatUtils.isEmptyText(deviceHandle))
                        deviceHandle = hDevice;
                }
                // Keys from any other keyboard are re-injected, so normal typing keeps working
                // while the scanner's keys are consumed.
                if (FormatUtils.isEmptyText(deviceHandle) || !deviceHandle.equals(hDevice))
                    return false;
            }
            if (ch == 27)  /* ESC */ {
                return false;
            }
            // Example: keys 7, 8 and 9 followed by Enter return null three times and then "789".
            String barcode = setChar(hDevice, ch);
            // Keys in the middle of a code are consumed only when a reader handle is known; with
            // none, every key is also re-injected while still being buffered.
            if (FormatUtils.isEmptyText(barcode))
                return !FormatUtils.isEmptyText(deviceHandle);
            LOGGER.warn("read barcode: {}", barcode);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("barcode", barcode);
            // Both properties carry the configured name when one exists; otherwise they carry the
            // name resolved from the handle, which can be null.
            jsonObject.addProperty("configured", FormatUtils.isEmptyText(device) ? device_ : device);
            jsonObject.addProperty("device", FormatUtils.isEmptyText(device) ? device_ : device);
            MessageSender.sendIntegrationBarcode(jsonObject);
            return !FormatUtils.isEmptyText(deviceHandle);
        });
    }

    /**
     * Retorna o nome do device pelo seu handle
     */
    public String getDeviceByHandle(String handle) {
        // Linear search for the first name mapped to the handle, returning null when none matches;
        // getDevices runs first so that the devices field read in the lambda is not null.
        return getDevices().keySet().stream().filter(aDevice -> handle.equals(devices.get(aDevice))).findFirst().orElse(null);
    }

    /**
     * Realiza a formação do codigo de barras atraves de char
     */
    public String setChar(String hDevice, char ch) {
        // The default builder is stored only by the put calls below.
        StringBuilder buf = bufferBarcode.getOrDefault(hDevice, new StringBuilder());
        // A buffer longer than 100 characters is dropped before the current character is handled,
        // so at most 101 characters accumulate; an Enter arriving at that point returns an empty
        // string.
        if (buf.length() > 100) {
            LOGGER.warn("Codigo de barras muito grande: {}", buf);
            buf = new StringBuilder();
        }
        // Enter ends the code: its text is returned and the buffer emptied for the next scan.
        // Enter on an empty buffer returns an empty string, which the callback treats as no code.
        if (ch == '\n') {
            String bar_code = buf.toString();
            buf.setLength(0);
            bufferBarcode.put(hDevice, buf);
            return bar_code;
        }
        buf.append(ch);
        bufferBarcode.put(hDevice, buf);
        return null;
    }

    /**
     * Seta as configs do leitor de codigo de barras
     */
    public void loadConfigs() {
        // A missing file leaves device as it was; a file without the key sets it to null.
        Path path = Paths.get(fileName);
        if (!Files.exists(path)) {
            return;
        }
        Properties prop = new Properties();
        try (FileInputStream input = new FileInputStream(path.toFile())) {
            prop.load(input);
            device = prop.getProperty("device");
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }
}
