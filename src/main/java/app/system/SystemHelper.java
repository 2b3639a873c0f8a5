/*
 * Collects host facts such as Java and OS descriptions, CPU architecture, and Windows computer and
 * service details read from PowerShell list output. It also sets the Swing look and registers
 * bundled fonts, copies server.ini values into the static fields of AppConfig, and runs external
 * processes, including an elevated PowerShell. The rest downloads, extracts, zips, copies and
 * deletes files, and builds a diagnostics JSON from JVM, disk and database checks. Every member is
 * static; the only shared state is the logger and the AppConfig fields that loadServerConfig
 * overwrites.
 */
package app.system;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import config.AppConfig;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.system.FormatUtils.divideScale2;
import static app.system.FormatUtils.encodeBase64;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNegativeDecimal;
import static app.system.FormatUtils.isPositiveDecimal;
import static app.system.FormatUtils.parseDecimalOrZero;

public class SystemHelper {
    private static final Logger log = LoggerFactory.getLogger("system");

    /**
     * Uses the JVM's own os.arch, so a 32-bit JVM on 64-bit Windows reports its 32-bit
     * architecture here while describeOs reports the host's via getArchitecture.
     */
    public static String describeJava() {
        return System.getProperty("java.version") + " - " + System.getProperty("java.vendor") + " (" + System.getProperty("os.arch") + ")";
    }

    public static String describeOs() {
        return System.getProperty("os.name") + " - " + System.getProperty("os.version") + " (" +
                getArchitecture() + ")";
    }

    /**
     * Trims and lowercases first; getArchitecture tests the same property case-sensitively against
     * "Windows".
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").trim().toLowerCase().startsWith("windows");
    }

    /**
     * Returns an empty map rather than null when PowerShell fails or prints nothing, because every
     * exception is only logged. Each "Key : Value" line of format-list output becomes one entry,
     * and a repeated key keeps its last value.
     */
    public static Map<String, String> getComputerSystemInfo() {
        var info = new HashMap<String, String>();

        try {
            var cmd = "powershell.exe get-wmiObject -class Win32_ComputerSystem |  Select-Object  -Property "
                    + String.join(",", Arrays.asList("Name", "SystemType", "TotalPhysicalMemory",
                    "NumberOfLogicalProcessors", "PCSystemType", "PCSystemTypeEx", "ChassisSKUNumber", "Manufacturer",
                    "Model")) + " | format-list";

            var process = Runtime.getRuntime().exec(cmd);
            // Closes the child's standard input so it reads end of input instead of waiting on the
            // stream.
            process.getOutputStream().close();

            var reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                // The limit of 2 splits only at the first colon, so "Model : A:B" yields the key
                // "Model" and the value "A:B".
                String[] rec = line.split(":", 2);

                if (rec.length < 1) continue;

                var recName = rec[0].trim();
                // A key with a blank value is treated as absent and skipped, so callers see a
                // missing key rather than an empty string.
                var recValue = rec.length > 1 && !rec[1].trim().isEmpty() ? rec[1].trim() : null;

                if (recValue == null) continue;

                info.put(recName, recValue);
            }

            reader.close();
            process.getErrorStream().close();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }

        return info;
    }

    /**
     * Plain substring test: "AMD64", "amd64", "x86_64" and "aarch64" all give true, "x86" gives
     * false.
     */
    public static boolean is64Bit() {
        return getArchitecture().contains("64");
    }

    /**
     * On Windows the environment variables take precedence over the JVM's os.arch. For a 32-bit
     * process on 64-bit Windows, PROCESSOR_ARCHITECTURE is "x86" but PROCESSOR_ARCHITEW6432 is
     * "AMD64", so "AMD64" is returned. Any value not ending in "64" falls through to os.arch.
     */
    public static String getArchitecture() {
        var procArch = System.getProperty("os.arch");

        if (System.getProperty("os.name").startsWith("Windows")) {
            var wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            var arch = System.getenv("PROCESSOR_ARCHITECTURE");

            if (!isEmptyText(arch) && arch.endsWith("64")) return arch;
            if (!isEmptyText(wow64Arch) && wow64Arch.endsWith("64")) return wow64Arch;
        }

        return procArch;
    }

    /**
     * Resolving the empty path against the process's current directory gives its absolute form.
     */
    public static String getWorkingDirectory() {
        return Paths.get("").toAbsolutePath().toString();
    }

    /**
     * Only components created after this call pick up the system look and these defaults. On
     * failure the stack trace is printed and the previous look stays.
     */
    public static void applyUiTheme() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // If the "Segoe UI" family is not installed, Java substitutes a default font rather
            // than failing.
            var defaultFont = new Font("Segoe UI", Font.PLAIN, 13);
            var foregroundColor = new Color(0x45, 0x45, 0x45);

            UIManager.put("OptionPane.messageFont", defaultFont);
            UIManager.put("OptionPane.messageForeground", foregroundColor);
            UIManager.put("OptionPane.buttonFont", defaultFont);
            UIManager.put("OptionPane.buttonForeground", foregroundColor);

            UIManager.put("FileChooser.listFont", defaultFont);
            UIManager.put("FileChooser.listForeground", foregroundColor);

            UIManager.put("Button.font", defaultFont);
            UIManager.put("Button.foreground", foregroundColor);
            UIManager.put("Label.font", defaultFont);
            UIManager.put("Label.foreground", foregroundColor);

            UIManager.put("ScrollPane.font", defaultFont);
            UIManager.put("ScrollPane.foreground", foregroundColor);

            UIManager.put("ComboBox.font", defaultFont);
            UIManager.put("ComboBox.foreground", foregroundColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads icon.png from the root of the system class path again on every call, then scales it
     * with the smoother, slower algorithm.
     */
    public static java.awt.Image scaledIcon(int width, int height) {
        return new ImageIcon(ClassLoader.getSystemResource("icon.png"))
                .getImage()
                .getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    public static java.awt.Image getAppIcon() {
        return scaledIcon(32, 32);
    }

    /**
     * Registration stops at the first font that fails, because registerFont throws; fonts listed
     * after it are then not registered.
     */
    public static void registerFonts() {
        registerFont("fonts/OpenSans_SemiCondensed-Bold.ttf");
        registerFont("fonts/OpenSans_SemiCondensed-ExtraBold.ttf");
        registerFont("fonts/OpenSans_SemiCondensed-Medium.ttf");
        registerFont("fonts/OpenSans_SemiCondensed-Regular.ttf");
        registerFont("fonts/OpenSans_Condensed-Bold.ttf");
        registerFont("fonts/OpenSans_Condensed-ExtraBold.ttf");
        registerFont("fonts/OpenSans_Condensed-Medium.ttf");
        registerFont("fonts/OpenSans_Condensed-Regular.ttf");
        registerFont("fonts/OpenSans-SemiBold.ttf");
        registerFont("fonts/OpenSans-Bold.ttf");
        registerFont("fonts/OpenSans-ExtraBold.ttf");
        registerFont("fonts/OpenSans-Medium.ttf");
        registerFont("fonts/OpenSans-Regular.ttf");
    }

    /**
     * Any failure, such as a missing resource or an unreadable TrueType file, is rethrown
     * unchecked, and the stream is closed either way. A registered font becomes available by
     * family name to later new Font(...) calls.
     */
    public static void registerFont(String path) {
        try {
            try (var is = ClassLoader.getSystemResourceAsStream(path)) {
                var font = Font.createFont(Font.TRUETYPE_FONT, is);

                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Erro ao registrar fonte", ex);
        }
    }

    /**
     * server.ini lives in the working directory and is created empty when missing, so a first run
     * keeps every AppConfig default. If reading fails, the method returns before touching
     * AppConfig and before registering fonts.
     */
    public static void loadServerConfig() {
        var props = new Properties();

        try {
            var file = new File("server.ini");
            file.createNewFile();

            props.load(Files.newInputStream(file.toPath()));
        } catch (Exception ex) {
            log.warn(ex.getMessage());
            return;
        }

        var endPointPath = AppConfig.endPoint.replace(AppConfig.apiHost, "");

        AppConfig.port = readInt(props, "PORT", AppConfig.port);
        AppConfig.apiHost = readString(props, "API_HOST", AppConfig.apiHost);
        AppConfig.endPoint = readString(props, "END_POINT", AppConfig.apiHost + endPointPath);
        AppConfig.pingEndPoint = readString(props, "PING_END_POINT", AppConfig.pingEndPoint);
        AppConfig.connectTimeout = readInt(props, "CONNECTION_TIMEOUT", AppConfig.connectTimeout);
        AppConfig.readTimeout = readInt(props, "READ_TIMEOUT", AppConfig.readTimeout);
        AppConfig.pingTimeout = readInt(props, "PING_TIMEOUT", AppConfig.pingTimeout);
        AppConfig.printTimeout = readInt(props, "PRINT_TIMEOUT", AppConfig.printTimeout);
        AppConfig.endPointGsurf = readString(props, "END_POINT_GSURF", AppConfig.endPointGsurf);
        AppConfig.endPointIntegrations = readString(props, "END_POINT_INTEGRATIONS", AppConfig.endPointIntegrations);
        AppConfig.broadcastPort = readInt(props, "BROADCAST_PORT", AppConfig.broadcastPort);
        AppConfig.cnpjSoftwareHouse = readString(props, "CNPJ_SOFTWARE_HOUSE", AppConfig.cnpjSoftwareHouse);
        AppConfig.cnpjSoftwareHouseHomolog = readString(props, "CNPJ_SOFTWARE_HOUSE_HOMOLOG", AppConfig.cnpjSoftwareHouseHomolog);
        AppConfig.requestsPerMinute = readInt(props, "REQUESTS_PER_MINUTE", AppConfig.requestsPerMinute);
        AppConfig.logLevel = readString(props, "LOG_LEVEL", AppConfig.logLevel);
        AppConfig.database = readString(props, "DATABASE", AppConfig.database);
        AppConfig.dbHost = readString(props, "DB_HOST", AppConfig.dbHost);
        AppConfig.dbPort = readInt(props, "DB_PORT", AppConfig.dbPort);
        AppConfig.dbTimeout = readInt(props, "DB_TIMEOUT", AppConfig.dbTimeout);
        AppConfig.syncAttempts = readInt(props, "SYNC_ATTEMPTS", AppConfig.syncAttempts);
        AppConfig.syncThreads = readInt(props, "SYNC_THREADS", AppConfig.syncThreads);
        AppConfig.attemptsToLog = readInt(props, "ATTEMPTS_TO_LOG", AppConfig.attemptsToLog);
        // readBoolean maps any value other than "true" in any letter case to false, so "yes" or
        // "1" disables the flag.
        AppConfig.headless = readBoolean(props, "WITHOUT_INTERFACE", AppConfig.headless);
        AppConfig.skipVersionCheck = readBoolean(props, "IGNORE_VALIDATION_JVM", AppConfig.skipVersionCheck);
        AppConfig.connectionAutoInvoiceTimeout = readInt(props, "CONNECTION_AUTO_INVOICE_TIMEOUT", AppConfig.connectionAutoInvoiceTimeout);
        AppConfig.readAutoInvoiceTimeout = readInt(props, "READ_AUTO_INVOICE_TIMEOUT", AppConfig.readAutoInvoiceTimeout);
        AppConfig.useServerHttp = readString(props, "USE_SERVER_HTTP", AppConfig.useServerHttp);
        AppConfig.sendMetrics = readString(props, "SEND_METRICS", AppConfig.sendMetrics);

        // Fonts are registered only after a successful config load, and a font failure is logged
        // without undoing the loaded settings.
        try {
            registerFonts();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }
    }

    /**
     * The default applies only when the key is absent; a key written as "KEY=" yields an empty
     * string, not the default.
     */
    public static String readString(Properties props, String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * The default is turned into text so an absent key goes through the same parse as a present
     * one. BigDecimal.intValue drops any fractional part and keeps only the low-order 32 bits of
     * larger values.
     */
    public static int readInt(Properties props, String key, int defaultValue) {
        var value = readString(props, key, String.valueOf(defaultValue));

        return parseDecimalOrZero(value).intValue();
    }

    /**
     * Boolean.parseBoolean ignores case: "TRUE" gives true, "yes" gives false.
     */
    public static boolean readBoolean(Properties props, String key, boolean defaultValue) {
        var value = readString(props, key, String.valueOf(defaultValue));

        return Boolean.parseBoolean(value);
    }

    /**
     * Backticks escape spaces and parentheses in the working directory for PowerShell, so
     * "C:\Program Files (x86)\App" becomes "C:\Program` Files` `(x86`)\App" before the cd. An
     * outer non-interactive powershell.exe then starts a hidden elevated powershell.exe with RunAs
     * and waits for it to end. The result is the outer process's exit code, checked in
     * runProcessWithInput.
     */
    public static boolean runElevated(String command) throws Exception {
        var workingPath = getWorkingDirectory().replace(" ", "` ")
                .replace("(", "`(")
                .replace(")", "`)");

        var fullCommand = String.format("cd %s\n%s\n", workingPath, command);
        var nestedCommand = fullCommand;

        var arguments = new String[]{"powershell.exe", "-NonInteractive", "-Command",
                "& {Start-Process powershell.exe -ArgumentList '-NoProfile', '-ExecutionPolicy Bypass', '-NonInteractive', '-Command \"& {"
                        + nestedCommand + "}\"' -Wait -WindowStyle Hidden -Verb RunAs}"};

        // The same script is also written to the outer process's standard input, because
        // runProcess always passes fullCommand as input.
        return runProcess(fullCommand, arguments);
    }

    /**
     * Runs in the current working directory. Any text on standard error counts as failure and is
     * thrown, even when the exit code is zero; the exit code itself is never checked. The standard
     * output is returned with its lines joined by "\n", which drops the trailing newline.
     */
    public static String runCommand(String command) throws Exception {
        var process = Runtime.getRuntime().exec(command, null, Paths.get("").toAbsolutePath().toFile());
        process.getOutputStream().close();

        String out, err;

        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            out = in.lines().collect(Collectors.joining("\n"));

            if (!isEmptyText(out)) log.info("success message: \"{}\"", out);
        }

        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            err = in.lines().collect(Collectors.joining("\n"));

            if (!isEmptyText(err)) log.warn("error message: \"" + err + "\"");
        }

        if (!isEmptyText(err)) throw new RuntimeException(err);

        return out;
    }

    /**
     * With no extra arguments, fullCommand becomes the whole command line and is also sent as
     * input. For example, runProcess("x.exe") starts ["x.exe"] and writes "x.exe" to its standard
     * input.
     */
    public static boolean runProcess(String fullCommand, String... arguments) throws Exception {
        if (arguments.length == 0) arguments = new String[]{fullCommand};

        return runProcessWithInput(arguments, fullCommand);
    }

    /**
     * Every child gets ELEVATE_CMDLINE=1 in its environment. The input is written with the
     * platform default charset, then standard input is closed so the child sees end of input.
     * Standard output is read to its end before standard error; both are logged when non-blank.
     * Returns true only for exit code 0.
     */
    public static boolean runProcessWithInput(String[] arguments, String input) throws Exception {
        var builder = new ProcessBuilder(arguments);
        builder.environment().put("ELEVATE_CMDLINE", "1");

        var process = builder.start();

        if (!isEmptyText(input)) {
            process.getOutputStream().write(input.getBytes());
        }

        process.getOutputStream().close();

        byte[] buffer = new byte[1024];
        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        int len;

        while ((len = process.getInputStream().read(buffer)) != -1) {
            stdout.append(new String(buffer, 0, len));
        }

        while ((len = process.getErrorStream().read(buffer)) != -1) {
            stderr.append(new String(buffer, 0, len));
        }

        var message = stdout.toString().trim();

        if (!isEmptyText(message)) log.info(message);

        message = stderr.toString().trim();

        if (!isEmptyText(message)) log.warn(message);

        return process.waitFor() == 0;
    }

    /**
     * The service name is wrapped in double quotes so names with spaces reach net start as one
     * argument; starting a service needs the elevation that runElevated requests.
     */
    public static boolean startService(String name) throws Exception {
        return runElevated(String.format("net start \"%s\"", name));
    }

    /**
     * Returns a three-way result. Off Windows it is always true. It is null when no Status
     * property came back, for example when the service does not exist or PowerShell failed.
     * Otherwise it is true only for "Running" in any letter case, so "Stopped" gives false.
     * Callers must handle null before unboxing.
     */
    public static Boolean isServiceRunning(String name) {
        if (!isWindows()) return true;

        var result = queryService(name);
        var status = result.get("Status");

        if (isEmptyText(status)) return null;

        return "running".equalsIgnoreCase(status);
    }

    public static Map<String, String> queryService(String name) {
        // The name goes inside single quotes in the script, and Select-Object * makes format-list
        // print every service property as "Key : Value".
        var output = runPowerShellList(String.format(" Get-Service -Name '%s' | Select-Object  *", name));
        return output;
    }

    /**
     * Parses output the same way as getComputerSystemInfo: blank values are dropped, and an
     * exception is logged and returns what was collected so far. The command line is also echoed
     * to standard output.
     */
    public static Map<String, String> runPowerShellList(String script) {
        var output = new HashMap<String, String>();

        try {
            var cmd = String.format("powershell.exe %s | format-list", script);

            System.out.println(cmd);

            // Runtime.exec with a single string splits it on whitespace into separate arguments
            // for powershell.exe.
            var process = Runtime.getRuntime().exec(cmd);
            process.getOutputStream().close();

            var reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                String[] rec = line.split(":", 2);

                if (rec.length < 1) continue;

                var recName = rec[0].trim();
                var recValue = rec.length > 1 && !rec[1].trim().isEmpty() ? rec[1].trim() : null;

                if (recValue == null) continue;

                output.put(recName, recValue);
            }

            reader.close();
            process.getErrorStream().close();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }

        return output;
    }

    /**
     * Standard error is merged into the returned text, and lines are joined with no separator, so
     * the output "a" then "b" returns "ab". The exit code is waited for but ignored; null is
     * returned only when an exception occurs.
     */
    public static String runPowerShell(String script) {
        try {
            var pb = new ProcessBuilder("powershell.exe", "-Command", script);
            pb.redirectErrorStream(true);

            var process = pb.start();
            var reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            var output = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line);
            }

            process.waitFor();

            return output.toString();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);

            return null;
        }
    }

    /**
     * The extraction directory, with its parents, is created before the download; the parent
     * folder of filePath is not created. An existing file at filePath is replaced, and the
     * downloaded zip remains there after extraction.
     */
    public static void downloadAndUnzip(String downloadURL, String filePath, String unzipPath) throws Exception {
        var url = new URL(downloadURL);
        var pathToUnzip = Paths.get(unzipPath);

        Files.createDirectories(pathToUnzip);

        final var targetFile = Paths.get(filePath);

        try (final var is = url.openStream()) {
            Files.copy(is, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }

        extractZip(targetFile.toString(), pathToUnzip.toFile().getAbsolutePath());
    }

    /**
     * Every entry path is checked by resolveZipEntry. An entry that escapes destDir throws, and
     * files written before it are kept. Existing files are overwritten.
     */
    public static void extractZip(String zipFilePath, String destDir) throws IOException {
        var destDirFile = new File(destDir);
        byte[] buffer = new byte[1024];

        var zis = new ZipInputStream(Files.newInputStream(Paths.get(zipFilePath)));

        var zipEntry = zis.getNextEntry();

        while (zipEntry != null) {
            var newFile = resolveZipEntry(destDirFile, zipEntry);

            if (zipEntry.isDirectory()) {
                newFile.mkdirs();
            } else {
                // Parent folders are created for each file because an archive need not contain
                // separate directory entries.
                new File(newFile.getParent()).mkdirs();

                var fos = new FileOutputStream(newFile);
                int len;

                // ZipInputStream.read returns -1 at the end of the current entry, which ends this
                // loop before moving to the next entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
            }

            zipEntry = zis.getNextEntry();
        }

        zis.closeEntry();
        zis.close();
    }

    /**
     * Canonical paths resolve "..", ".", and links before the comparison. The added separator
     * stops a sibling with the same prefix from passing: for destination "/tmp/out", the entry
     * "../out2/x" resolves to "/tmp/out2/x" and is rejected. An entry that resolves to the
     * destination itself, such as "./", is rejected as well.
     */
    public static File resolveZipEntry(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        var destDirPath = destinationDir.getCanonicalPath();
        var destFilePath = destFile.getCanonicalPath();
    
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    /**
     * The whole response body is held in memory, and the return value is encodeBase64 applied to
     * the raw bytes, not the decoded text.
     */
    public static String downloadText(String url) throws IOException {
        var urlObj = new URL(url);
        var urlConn = urlObj.openConnection();

        var inputStream = urlConn.getInputStream();
        var baos = new ByteArrayOutputStream();

        byte[] byteChunk = new byte[1024];
        int n;

        while ((n = inputStream.read(byteChunk, 0, byteChunk.length)) != -1) {
            baos.write(byteChunk, 0, n);
        }

        baos.flush();

        return encodeBase64(baos.toByteArray());
    }

    /**
     * Returns true only when the path no longer exists afterwards. A path that never existed makes
     * Files.walk throw NoSuchFileException, so the result is false. Errors on single entries are
     * swallowed so one locked file does not stop the rest.
     */
    public static boolean deleteRecursively(String sourcePath) {
        try {
            var pathToDelete = Paths.get(sourcePath);

            try (var stream = Files.walk(pathToDelete)) {
                // Reverse path order puts children before their parents ("a/b" sorts after "a"),
                // so folders are already empty by the time their turn comes.
                stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (Exception ex) {
                    }
                });
            }

            if (Files.exists(pathToDelete)) {
                // A second pass retries whatever the first left behind, in walk order, and is
                // skipped when the first pass removed everything.
                try (var stream = Files.walk(pathToDelete)) {
                    stream.forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (Exception ex) {
                        }
                    });
                }
            }

            Files.deleteIfExists(pathToDelete);

            return !Files.exists(pathToDelete);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Each target is the walked path with the first sourcePath.length() characters cut off, so
     * sourcePath must match the form Files.walk prints. For example, source "C:\a" and walked
     * "C:\a\b\f.txt" give the suffix "\b\f.txt", which lands at targetPath + "\b\f.txt". The walk
     * visits a folder before its contents, so folders are created first. Existing targets are
     * skipped, not overwritten. Other per-entry errors are logged and skipped, so true only means
     * the walk itself completed.
     */
    public static boolean copyTree(String sourcePath, String targetPath) throws IOException {
        try {
            Files.walk(Paths.get(sourcePath))
                    .forEach(source -> {
                        Path target = Paths.get(targetPath, source.toString().substring(sourcePath.length()));

                        try {
                            Files.copy(source, target);
                        } catch (FileAlreadyExistsException ignored) {
                        } catch (IOException ex) {
                            log.warn(ex.getMessage(), ex);
                        }
                    });

            return true;
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Entries are stored with no compression through a 64 KiB buffer. Only non-directory paths are
     * added, so empty folders are not kept. Entry names are relative to sourceDir with forward
     * slashes, as zip requires. One unreadable file aborts the whole archive, returning false and
     * leaving a partial zip at zipFile.
     */
    public static boolean zipDirectory(Path sourceDir, Path zipFile) {
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(zipFile), 65536);
             ZipOutputStream zos = new ZipOutputStream(bos);
             Stream<Path> paths = Files.walk(sourceDir)) {

            zos.setLevel(Deflater.NO_COMPRESSION);

            paths
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(sourceDir.relativize(path).toString().replace("\\", "/"));

                        try {
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            throw new RuntimeException("Erro ao processar arquivo: " + path, e);
                        }
                    });

            return true;
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Measures the file system holding the working directory, in GiB (1024³ bytes). Used space is
     * total minus usable, so space reserved from this user counts as used: 500 total and 120
     * usable report 380 used. The returned map cannot be modified.
     */
    public static Map<String, BigDecimal> getDiskSpace() {
        var file = new File(".");
        var factor = BigDecimal.valueOf(1024).pow(3);

        var total = divideScale2(BigDecimal.valueOf(file.getTotalSpace()), factor);
        var free = divideScale2(BigDecimal.valueOf(file.getUsableSpace()), factor);

        return Map.of(
                "total_gb", total,
                "used_gb", total.subtract(free),
                "free_gb", free
        );
    }

    /**
     * Sizes are in MiB (1024² bytes), and percentages are ratios multiplied by 100: 256 MiB used
     * of 1024 MiB max gives 0.25 × 100 = 25.
     */
    public static Map<String, Object> getSystemMetrics() {
        var map = new HashMap<String, Object>();
        var memoryBean = ManagementFactory.getMemoryMXBean();
        var heapUsage = memoryBean.getHeapMemoryUsage();

        var factor = BigDecimal.valueOf(1024).pow(2);
        var percentFactor = BigDecimal.valueOf(100);

        var heapUsedMb = divideScale2(BigDecimal.valueOf(heapUsage.getUsed()), factor);
        var heapMaxMb = divideScale2(BigDecimal.valueOf(heapUsage.getMax()), factor);
        var heapPercent = BigDecimal.ZERO;

        // getMax reports -1 when the heap has no defined limit, which makes heapMaxMb
        // non-positive; the percentage then stays zero instead of dividing by it.
        if (isPositiveDecimal(heapMaxMb)) {
            heapPercent = divideScale2(heapUsedMb, heapMaxMb).multiply(percentFactor);
        }

        map.put("heap_used_mb", heapUsedMb);
        map.put("heap_max_mb", heapMaxMb);
        map.put("heap_percent", heapPercent);

        long gcCount = 0;
        long gcTime = 0;

        for (var gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();

            // A collector that cannot report its count or time returns -1 and is left out of the
            // totals instead of lowering them.
            if (count != -1) {
                gcCount += count;
            }

            long time = gc.getCollectionTime();

            if (time != -1) {
                gcTime += time;
            }
        }

        map.put("gc_count", gcCount);
        map.put("gc_time_ms", gcTime);
        map.put("thread_count", ManagementFactory.getThreadMXBean().getThreadCount());

        var osBean = ManagementFactory.getOperatingSystemMXBean();

        var cpuLoad = BigDecimal.ZERO;
        var totalMemorySize = BigDecimal.ZERO;

        // Process CPU load and physical memory size come only from the JDK's extended bean; when
        // it is not available, both stay zero.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            var sunMxBean = (com.sun.management.OperatingSystemMXBean) osBean;
            var loadPercent = BigDecimal.valueOf(sunMxBean.getProcessCpuLoad());

            // A negative load means the value is not available yet, so zero is kept; otherwise the
            // 0.0 to 1.0 fraction is scaled to a percentage.
            if (!isNegativeDecimal(loadPercent)) {
                cpuLoad = loadPercent.multiply(percentFactor);
            }

            totalMemorySize = divideScale2(BigDecimal.valueOf(sunMxBean.getTotalMemorySize()), factor);
        }

        map.put("cpu_percent", cpuLoad);
        map.put("total_ram_mb", totalMemorySize);

        var runtimeBean = ManagementFactory.getRuntimeMXBean();

        // Both values are milliseconds; start_date is measured from the epoch.
        map.put("uptime_ms", runtimeBean.getUptime());
        map.put("start_date", runtimeBean.getStartTime());

        return map;
    }

    /**
     * The metric keys are copied flat onto the top level, and disk sizes are nested under "disk".
     * If the database check throws, it is logged and the "database" key is omitted, while the
     * other keys are still filled.
     */
    public static JSONObject getDiagnostics() {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try {
            jsonObject.put("database", DatabaseService.isRunning());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        var metrics = getSystemMetrics();

        metrics.forEach(jsonObject::put);

        jsonObject.put("disk", getDiskSpace());

        return jsonObject;
    }
}
