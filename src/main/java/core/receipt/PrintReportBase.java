package core.receipt;

import com.google.gson.JsonObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.ApiClient;
import core.beerpass.net.CompanyProfile;
import core.config.model.Terminal;
import core.data.mongo.PrintConfigDao;
import core.data.mongo.PrintLogDao;
import core.printer.model.PrintPoint;
import core.enums.PrinterProtocol;
import core.enums.PrinterBrand;
import core.enums.ReportType;
import core.model2.PrintJob;
import core.model2.PrintSettings;
import config.AppConfig;
import br.com.mibezo.core.ReceiptBuilder;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.PrinterManager;
import br.com.mibezo.core.HtmlRenderer;
import br.com.mibezo.core.exceptions.InvalidParameterException;

import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Base para os relatórios de impressão: monta o recibo e o envia
 * para a fila de impressão local ou para o servidor de impressão.
 */
public class PrintReportBase {

    // Padrão de validação de IP utilizado para identificar impressoras
    // configuradas por endereço IP.
    private static final String ipPattern = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    // Instâncias compartilhadas da fila de impressão
    private static PrinterManager printerQueue;
    /**
     * Both queues are shared by every report and created on first use. Both report back through
     * dispatchJson.
     */
    private static PrinterManager slowPrinterQueue;
    
    // Configuração geral do sistema (terminal ou servidor)
    public Terminal config;
    
    // Chave do objeto impresso, registrada no log de impressão
    private String printerIdentifier;
    
    // Impressora selecionada para este relatório
    protected PrintPoint printer;

    // Indicador de reimpressão
    boolean isCopy;
    
    // Conteúdo do recibo a ser enviado para a impressora
    private String footer;
    
    // Configurações globais de layout e impressão
    PrintSettings settings;

    // Espaçamento de linha atual
    protected int lineSpacing = 40;

    // IP do cliente que originou a impressão
    private String clientIp;

    /**
     * Construtor com apenas a impressora informada.
     */
    public PrintReportBase(PrintPoint printer) {
        // Config and key stay null here. The null socket is absorbed by the catch in the full
        // constructor, so clientIp stays null.
        this(null, null, printer, false, null);
    }

    /**
     * Construtor completo do relatório.
     *
     * @param config      Configuração geral do sistema.
     * @param name        Chave do objeto impresso.
     * @param printer     Ponto de impressão.
     * @param isCopy      Se o documento representa uma cópia.
     * @param socket      Socket do cliente solicitante.
     */
    public PrintReportBase(Terminal config, String name, PrintPoint printer,
                           boolean isCopy, Socket socket) {
        printerIdentifier = name;
        this.printer = printer;
        this.isCopy = isCopy;
        this.config = config;
        try {
            // Any failure, such as a null or unconnected socket, leaves clientIp null. clientIp is
            // later the fallback host for the print server.
            clientIp = socket.getInetAddress().getHostAddress();
        } catch (Exception ex) {
        }
        
        // Settings are loaded on every construction. Defaults are used when none are saved, so
        // settings is never null afterwards.
        settings = new PrintConfigDao().load();
        if (settings == null) {
            settings = new PrintSettings().applyDefaults();
        }
    }

    /**
     * Callback of both queues. When params name an ip_server that accepts the result, it is
     * forwarded there by PUT and the local log is not touched. Otherwise, or on any exception, the
     * local log is updated.
     */
    private static void dispatchJson(JsonObject json) {
        String body = json.toString();
        try {
            JsonObject data = json.getAsJsonObject("params");
            if (data.has("ip_server") && !data.get("ip_server").isJsonNull()
                    && sendToServer(data.get("ip_server").getAsString(), "PUT", body, FormatUtils.localIpOrDefault())) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        updateStatusFromJson(json);
    }

    public static PrinterManager getManager() {
        if (printerQueue == null) {
            // Created lazily. enqueueFast reaches it while holding the PrintReportBase class lock.
            printerQueue = new PrinterManager(300L, 50D, 60D, PrintReportBase::dispatchJson);
        }
        return printerQueue;
    }

    private static PrinterManager getSlowPrinterQueue() {
        if (slowPrinterQueue != null) {
            return slowPrinterQueue;
        }

        // Double-checked creation. This lock is PrinterManager.class, not the class lock that
        // enqueueFast holds.
        synchronized (PrinterManager.class) {

            if (slowPrinterQueue != null) {
                return slowPrinterQueue;
            }

            slowPrinterQueue = new PrinterManager(300L, 30D, 40D, PrintReportBase::dispatchJson);
        }

        return slowPrinterQueue;
    }

    /**
     * Interpreta a resposta retornada pela fila de impressão,
     * atualizando os status no banco de dados local.
     */
    public static boolean updateStatusFromJson(JsonObject json) {
        try {
            JsonObject params = JsonUtils.getJsonObject(json, "params");
            if (params == null) {
                return false;
            }
            // Falls back to external_code, which execute() sets to the print job id, so either key
            // finds the log entry.
            String id = JsonUtils.getStringOrEmpty(params, "id");
            if (id.isEmpty()) {
                id = JsonUtils.getStringOrEmpty(params, "external_code");
                if (id.isEmpty()) {
                    return false;
                }
            }
            PrintLogDao dao = new PrintLogDao();
            PrintJob job = dao.findById(id);
            if (job == null) {
                return false;
            }
            // A true "error" flag marks the job ERROR; anything else marks it SUCCESS.
            job.setStatus(JsonUtils.getBoolean(json, "error") ? "ERROR" : "SUCCESS");
            job.setLog(JsonUtils.getString(json, "message"));
            job.setUpdatedAt(FormatUtils.nowDateTimeMillis());
            dao.save(job);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Envia a impressão para a fila rápida.
     */
    private synchronized static void enqueueFast(PrinterDevice req) throws Exception {
        getManager().enqueue(req);
    }

    /**
     * Envia um texto bruto diretamente para a fila rápida.
     */
    public static void enqueueRaw(String json) throws Exception {
        enqueueFast(new PrinterDevice().parseFrom(json));
    }

    /**
     * Envia a impressão para a fila lenta.
     */
    private static void enqueueSlow(PrinterDevice req) throws Exception {
        getSlowPrinterQueue().enqueue(req);
    }

    /**
     * Encaminha a impressão para o servidor de impressão, quando há host resolvido.
     */
    private static boolean sendToServer(String hostOrUrl, String method, String json, String fallbackHost) throws Exception {
        // An unresolved host returns false so the caller prints locally. Exceptions from the API
        // call propagate to the caller.
        String url = FormatUtils.resolveHost(hostOrUrl, fallbackHost);
        if (FormatUtils.isEmptyText(url)) {
            return false;
        }
        ApiClient.send(url, "execute-print", method, new JSONObject().put("data", new JSONObject(json)));
        return true;
    }


    /**
     * Inicializa o construtor de recibo.
     */
    protected ReceiptBuilder createBuilder() {
        ReceiptBuilder builder = new ReceiptBuilder();
        try {
            // An invalid printer request is only logged. The builder still starts a document
            // without the device settings.
            builder = builder.initPrinter(buildPrinterRequest());
        } catch (InvalidParameterException ex) {
            ex.printStackTrace();
        }
        builder = builder.startDocument();
        // This sets lineSpacing to 50, so getWidth() right after createBuilder returns 50.
        printDivider(builder);
        return builder;
    }

    /**
     * Gera a pré-visualização HTML do conteúdo informado.
     */
    public String queryDevice(String param) {
        try {
            // Returns null when the printer request is rejected.
            return new HtmlRenderer(buildPrinterRequest()).toHtml(param);
        } catch (InvalidParameterException ex) {
            return null;
        }
    }

    public int getWidth() {
        return lineSpacing;
    }

    public ReceiptBuilder printLine(ReceiptBuilder builder, int width) {
        // The last width printed becomes the current spacing, e.g. getWidth() returns 250 after
        // printBlankLine.
        lineSpacing = width;
        return builder.spaceLine(width);
    }

    public ReceiptBuilder printHeader(ReceiptBuilder builder) {
        return printLine(builder, 40);
    }

    public ReceiptBuilder printDivider(ReceiptBuilder builder) {
        return printLine(builder, 50);
    }

    public ReceiptBuilder printSpacer(ReceiptBuilder builder) {
        return printLine(builder, 60);
    }

    public ReceiptBuilder printBlankLine(ReceiptBuilder builder) {
        return printLine(builder, 250);
    }

    public CompanyProfile getCompany() {
        return config.getGeneralSetting().getWhitelabel();
    }

    private PrinterDevice buildPrinterRequest() {
        PrinterDevice print = new PrinterDevice();
        print.setName(printer.getName());
        print.setManufacturer(printer.getManufacturer());
        print.setModel(printer.getPrinterModel());
        print.setPort(printer.getPort());
        print.setProducer(printer.getCommunicationType());
        print.setCommunicationType(printer.getCommunicationType());
        print.setCommandSet(printer.getCommandType());
        print.setTimeout(AppConfig.printTimeout);

        // ELGINL42 and ARGOX always use the BPLB command set. ELGINL42 is then reported to the
        // device layer as ELGIN.
        if (Arrays.asList(PrinterBrand.ELGINL42.name(), PrinterBrand.ARGOX.name()).contains(printer.getManufacturer())) {
            print.setCommandSet(PrinterProtocol.BPLB.getCode());
            if (PrinterBrand.ELGINL42.name().equals(printer.getManufacturer())) {
                print.setManufacturer(PrinterBrand.ELGIN.name());
            }
        }

        // This applies only when no command set is configured: ESCBEMA for BEMATECH, ESCPOS for
        // everything else.
        if (FormatUtils.isEmptyText(print.getCommandSet())) {
            print.setCommandSet(PrinterBrand.BEMATECH.name().equals(printer.getManufacturer()) ? PrinterProtocol.ESCBEMA.name() : PrinterProtocol.ESCPOS.name());
        }
        
        return print;
    }

    public PrintPoint getPrinterConfig() {
        return printer;
    }

    /**
     * Atribui o conteúdo gerado ao relatório.
     */
    public void setFooter(String value) {
        footer = value;
    }

    /**
     * Subclasses override this. A null type leaves the job type and request type null.
     */
    public ReportType getReportType() {
        return null;
    }

    public String getReportTypeName() {
        return (!FormatUtils.isNull(getReportType())) ? getReportType().name() : null;
    }

    /**
     * Adiciona comando de abertura de gaveta ao recibo existente.
     */
    public PrintReportBase appendCode() {
        // Builds a separate document holding only the drawer-open command and appends it to the
        // footer. Subclass execute() calls setFooter first, which replaces anything appended
        // before it.
        String value = createBuilder().startDocument().openDrawer().endDocument().getBuffer();
        footer = (footer != null) ? footer + value : value;
        return this;
    }

    /**
     * Envia a impressão para a fila correspondente.
     */
    public void execute() {
        boolean isIp = false;
        Pattern pattern = Pattern.compile(ipPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(printer.getPort());
        if (matcher.find() && matcher.group().equals(printer.getPort())) {
            isIp = true;

            // Impressoras de rede só são usadas se estiverem na mesma sub-rede local
            if (!sameNetwork(printer.getPort())) {
                // Returns before any print job is logged, so nothing records the skipped print.
                return;
            }
        }
        
        PrintJob job = new PrintJob();
        job.setPrintPoint(printer);
        job.setType(getReportTypeName());
        job.setObjectId(printerIdentifier);
        job.getData().add(printer.getManufacturer());
        job.getData().add(printer.getNetworkPort());
        // Direct printers go to the slow queue and their content is not stored in the job data.
        // All others keep the content in the job and use the fast queue.
        boolean queue = printer.isDirect();
        if (!queue) {
            job.getData().add(footer);
        }
        job.setStatus("PENDING");
        job.setReprint(isCopy);
        PrintLogDao empDao = new PrintLogDao();
        // The job is saved as PENDING before sending so its id can travel as the external code.
        // updateStatusFromJson later settles the status.
        empDao.save(job.stamp());
        try {      
            PrinterDevice print = buildPrinterRequest();
            print.setPort(printer.getPort());
            if (isIp) {
                print.setPort(String.format("%s:%s", print.getPort(), printer.getNetworkPort()));
            }
            print.setProducer(isIp ? "ETHERNET" : "GENERIC");
            print.setExternalCode(job.getId());
            print.setType(getReportTypeName());
            print.setText(footer);
            // IP printers never use the print server. Other printers go to the server when one is
            // configured and its host resolves, and to the local queue otherwise.
            if (printer.getPrintServer() == null || isIp || !sendToServer(printer.getPrintServer().getUrl(), "POST", print.toJson3(), clientIp))  {
                if (!queue) {
                    enqueueFast(print);
                } else {
                    enqueueSlow(print);
                }
            }
        } catch (Exception ex) {
            // Any failure while sending marks the already saved job ERROR, with the exception
            // message as its log.
            ex.printStackTrace();
            job.setStatus("ERROR");
            job.setLog(ex.getMessage());
            job.setUpdatedAt(FormatUtils.nowDateTimeMillis());
            empDao.save(job);
        }
    }
    
    private boolean sameNetwork(String ip) {
        // A loopback address is always accepted.
        if (ip.startsWith("127.")) {
            return true; // impressora nesta máquina
        }
        String otg = FormatUtils.localIpAddress();
        if (otg == null) {
            return false;
        }
        String local = otg.substring(0, otg.lastIndexOf(".") + 1);
        String network = ip.substring(0, ip.lastIndexOf(".") + 1);
        return network.equals(local);
    }

}
