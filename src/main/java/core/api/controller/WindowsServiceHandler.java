/*
 * index either ends the process or acknowledges the view. store builds a service-wrapper XML
 * describing how to run the server jar as an automatically started Windows service, and writes it
 * next to the process's working path under a bitness-specific name. On Windows it then runs the
 * matching wrapper executable elevated to install and start the service. Launch-mode flags from
 * AppConfig pick the extra program arguments.
 */
package core.api.controller;

import config.AppConfig;
import core.messaging.Response;
import exceptions.ValidationException;
import app.system.FormatUtils;
import app.system.SystemHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class WindowsServiceHandler extends BaseController {
    @Override
    public Response index() throws Exception {
        var data = data();
        // force_close ends the JVM with status 0 at once, so no response is returned.
        if (!FormatUtils.isNull(data) && data.optBoolean("force_close"))
            System.exit(0);
        return messageResponse("open view");
    }

    @Override
    public void store() throws Exception {
        var data = data();
        // Without the permission_admin flag the request returns silently, with nothing written.
        if (!data.optBoolean("permission_admin")) return;
        var serviceId          = "CPServerService";
        var installLocation    = SystemHelper.getWorkingDirectory();
        var arguments          = new ArrayList<String>();
        // AppConfig.isWhitelabel is checked for null before unboxing. The whitelabel flag wins
        // over launchMode. Any launch mode other than default or tray fails before the file is
        // written.
        if (!FormatUtils.isNull(AppConfig.isWhitelabel) && AppConfig.isWhitelabel) {
            arguments.add("-whitelabel");
        }
        else if ("default".equals(AppConfig.launchMode))
            arguments.add("-notWhitelabel");
        else if ("tray".equals(AppConfig.launchMode))
            arguments.add("-tray");
        else throw new ValidationException("Faltando parâmetros, rode a aplicação fora do console para poder executar essa ação");
        // -serviceMode and -close are added in every case that reaches this point.
        arguments.add("-serviceMode");
        arguments.add("-close");

        // The XML runs javaw from the install directory's bundled JRE with fixed JVM options and
        // the jar, then one chosen argument per line. It lists the server executables and the JRE
        // binaries as stop executables. On failure it restarts after 10 s, then after 20 s, then
        // reboots. The service starts automatically, depends on the time and event-log services,
        // and disables logging.
        @SuppressWarnings("StringBufferReplaceableByString") final var xmlConfig = new StringBuilder()
                .append("<service>\n")
                .append("    <id>").append(serviceId).append("</id>\n")
                .append("    <name>").append(serviceId).append("</name>\n")
                .append("    <description></description>\n")
                .append("\n")
                .append("    <executable>").append(installLocation).append("\\jre\\bin\\javaw.exe</executable>\n")
                .append("    <workingdirectory>").append(installLocation).append("</workingdirectory>\n")
                .append("\n")
                .append("    <arguments>\n")
                .append("        -Xss4m\n")
                .append("        -XX:+IgnoreUnrecognizedVMOptions\n")
                .append("        -Djava.awt.headless=true\n")
                .append("        --add-opens=java.base/java.util=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.lang=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.lang.ref=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.lang.reflect=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.security=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.net=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.io=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/java.nio=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/sun.nio.ch=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/sun.reflect.annotation=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/jdk.internal=ALL-UNNAMED\n")
                .append("        --add-opens=java.base/jdk.internal.ref=ALL-UNNAMED\n")
                .append("        -jar\n")
                .append("        CPServer.jar\n")
                .append("        ").append(String.join("\n        ", arguments)).append("\n")
                .append("    </arguments>\n")
                .append("\n")
                .append("    <stopparentprocessfirst>true</stopparentprocessfirst>\n")
                .append("\n")
                .append("    <stopexecutable>").append(installLocation).append("\\CPServer.exe</stopexecutable>\n")
                .append("    <stopexecutable>").append(installLocation).append("\\ServerPdvFy.exe</stopexecutable>\n")
                .append("    <stopexecutable>").append(installLocation).append("\\ServerTray.exe</stopexecutable>\n")
                .append("    <stopexecutable>").append(installLocation).append("\\jre\\bin\\javaw.exe</stopexecutable>\n")
                .append("    <stopexecutable>").append(installLocation).append("\\jre\\bin\\java.exe</stopexecutable>\n")
                .append("\n")
                .append("    <onfailure action=\"restart\" delay=\"10 sec\"/>\n")
                .append("    <onfailure action=\"restart\" delay=\"20 sec\"/>\n")
                .append("    <onfailure action=\"reboot\" />\n")
                .append("\n")
                .append("    <sleeptime>1 sec</sleeptime>\n")
                .append("\n")
                .append("    <startmode>Automatic</startmode>\n")
                .append("\n")
                .append("    <depend>W32Time</depend>\n")
                .append("    <depend>Eventlog</depend>\n")
                .append("\n")
                .append("    <log mode=\"none\"/>\n")
                .append("\n")
                .append("</service>\n");

        // The name depends on bitness, for example CPServerService_x64 on a 64-bit system. The
        // same name is used for the XML and for the .exe run below.
        var configFileName = String.format("CPServerService_x%s", SystemHelper.is64Bit() ? "64" : "86");
        // The path is relative, so the file lands in the process's current directory, not
        // necessarily installLocation. Files.write with default options creates or overwrites it.
        Files.write(Paths.get(configFileName + ".xml"), xmlConfig.toString().getBytes(StandardCharsets.UTF_8));

        // On other systems the XML is still written but no install is attempted.
        if (!SystemHelper.isWindows()) return;

        // The command text holds two lines: "install" passed to the wrapper, then a net start of
        // the service by its id. For example: .\CPServerService_x64.exe install, followed by net
        // start "CPServerService".
        var executable = String.format("install\n") +
                String.format("net start \"%s\"\n", serviceId);

        // A false result from the elevated run becomes a validation error.
        if (!SystemHelper.runElevated(String.format(".\\%s.exe %s", configFileName, executable)))
            throw new ValidationException("Erro ao processar requisição");
    }
}
