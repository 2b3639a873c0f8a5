/*
 * Imports SAT fiscal invoice XML files and cancels imported ones. store resolves the SAT device,
 * then reads and completes every listed file. Only after all of them pass does it send each
 * completed XML and save the resulting invoice, so a failure in the first pass stops before
 * anything is sent. destroy cancels a stored invoice through the same device lookup and saves its
 * new updated time.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.InvoiceComplementRepository;
import core.data.mongo.SatConfigRepository;
import exceptions.ApiException;
import exceptions.ApplicationCheckException;
import exceptions.ValidationException;
import core.fiscal.InvoiceImporter;
import core.fiscal.SatException;
import core.invoice.model.FiscalInvoice;
import core.kds.model.PlainFilter;
import core.messaging.Response;
import core.model.JsonModel;
import core.request.TerminalDevice;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static app.system.FormatUtils.isNull;

/**
 * Controller para importação de nota fiscal SAT
 */
public class SatInvoiceController extends ResourceController<FiscalInvoice, InvoiceComplementRepository> {

    private final InvoiceComplementRepository invoiceRepository = new InvoiceComplementRepository();

    @Override
    @MethodHandler(processor = PlainFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }

    @Override
    public void store() throws Exception {
        TerminalDevice device = new SatConfigRepository().findBySatOrId(data().optString("sat_id"));

        if (isNull(device)) {
            throw new ValidationException("Equipamento sat não encontrado");
        }

        JSONArray files = data().optJSONArray("files"); // arquivos de nota fiscal xml

        if (isNull(files)) {
            throw new ApplicationCheckException("required files");
        }

        // Keys are file names, so two entries with the same name keep only the last path.
        Map<String, String> map = new HashMap<>();

        // mapeia o nome do arquivo pelo path do xml
        files.forEach(e -> {
            JSONObject json = (JSONObject) e;
            map.put(json.optString("name"), json.optString("path"));
        });

        InvoiceImporter importer = new InvoiceImporter();
        List<String> xmls = new ArrayList<>();

        // The first pass checks the extension, readability, absence of an existing complement and
        // a successful complete for every file, so one bad file rejects the whole batch.
        for (String name : map.keySet()) { // popula os arquivos xml de complemento
            String path = map.get(name);

            // The check is case-sensitive, so a path ending in .XML is rejected.
            if (!path.endsWith(".xml")) {
                throw new ValidationException("Extensão do arquivo " + path + " inválida");
            }

            String xml;

            try {
                xml = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8); // conteúdo xml
            } catch (Exception e) {
                e.printStackTrace();
                throw new ValidationException("Erro na leitura do arquivo " + path);
            }

            // The id read from the XML is looked up among stored complements; a match means this
            // invoice was already imported.
            if (!isNull(invoiceRepository.findByAdditionalInformation(importer.readId(xml)))) {
                throw new ValidationException("Nota fiscal " + path + " já possui complemento");
            }

            try {
                xmls.add(importer.complete(xml));
            } catch (ApiException e) {
                e.printStackTrace();
                throw new ApiException(e.getStatusCode(), e.getMessage() + " para nota fiscal " + path);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ValidationException("Formato do arquivo " + path + " inválido");
            }
        }

        // In the second pass a SatException stops the loop, while invoices already sent in earlier
        // iterations stay saved.
        for (String xml : xmls) { // importa cada xml complementado
            try {
                FiscalInvoice entity = importer.sendSaleRequest(xml, device, remoteAddress());

                // persiste o complemento da nota importada
                invoiceRepository.upsert2(entity.stampCreatedAndUpdated());
            } catch (SatException e) {
                e.printStackTrace();
                throw new ValidationException(e.getMessage());
            }
        }
    }


    /**
     * Cancels the invoice on the SAT device; the record is saved with a new updated time only when
     * the cancel request completes without a SatException.
     */
    public void sendInvoice(FiscalInvoice entity) throws Exception {
        if (entity.hasCancellationDate()) {
            throw new ValidationException("Nota fiscal já cancelada");
        }

        // The device comes from sat_id in the request data, not from the invoice itself.
        TerminalDevice device = new SatConfigRepository().findBySatOrId(data().optString("sat_id"));

        if (isNull(device)) {
            throw new ValidationException("Equipamento sat não encontrado");
        }

        try {
            new InvoiceImporter().sendCancelRequest(entity, device, remoteAddress());
            invoiceRepository.upsert2(entity.stampUpdatedAt());
        } catch (SatException e) {
            e.printStackTrace();
            throw new ValidationException(e.getMessage());
        }
    }

    @Override
    public void destroy(FiscalInvoice model) throws Exception {
        sendInvoice((FiscalInvoice) model);
    }
}
