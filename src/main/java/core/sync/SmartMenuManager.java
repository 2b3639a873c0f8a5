/*
 * Receives smart menu events from a realtime database and turns them into local customers and
 * customer-service orders. Its listener dispatches each event through handleEvent, puts the
 * outcome on the node as syncronized and queues a SyncNotificationJob when a notification id
 * exists. NEW_REQUEST goes to handleRequest, which calls registerCustomerService to validate the
 * document, find or open the service, attach the document to its customer and store the sale
 * request, then writes a reply for the request's unique id. NEW_CUSTOMER goes to syncCustomer,
 * which upserts the customer and queues its upload.
 */
package core.sync;

import core.api.controller.CustomerServiceHandler;
import core.api.controller.SaleRequestService;
import core.cloud.RealtimeDatabase;
import core.connection.GenericSocketConnection;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerContact;
import core.order.Order;
import core.order.Table;
import core.beerpass.net.CompanyConfig;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.TableDao;
import core.data.repository.customer.CustomerRepository;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.jobs.api.SyncNotificationJob;
import core.messaging.Response;
import core.queue.JobSubmitter;

import exceptions.ApiException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.validation.rule.BirthdayValidator;
import app.validation.rule.CnpjRule;
import app.validation.rule.CpfRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;

import static app.system.FormatUtils.digitsOnly;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseDateTimeMillis;
import static app.system.FormatUtils.randomUuid;

public class SmartMenuManager {
    
    private static final Logger log = LoggerFactory.getLogger("smart-menu");
    
    private static SmartMenuManager instance;
    /**
     * handleRequest writes replies through this static client; only initialize registers the
     * listener, so it is set whenever events arrive.
     */
    private static RealtimeDatabase client;
    
    public synchronized static SmartMenuManager getInstance() {

        if (instance == null)
            instance = new SmartMenuManager().initialize();
        
        return instance;
    }
    
    public static void reset(){
        instance = null;
    }
    
    private SmartMenuManager initialize() {
        try {
            log.info("Inciando smart menu");

            client = new RealtimeDatabase("smart-menu");
            client.loadCredentials("push-notification/credentials-smart-menu");
            client.addChildListener((data, node) -> {
                JSONObject eventPayload = node.optJSONObject("data");
                // A missing timestamp reads as 0; syncCustomer compares it with the customer's
                // updatedAt.
                node.put("syncronized", handleEvent(
                        node.optString("action"), 
                        eventPayload, 
                        new Date(node.optLong("timestamp"))
                ));
                
                String notificationId = node.optString("notification_id");
                if(!isEmptyText(notificationId))
                    new JobSubmitter(
                            new SyncNotificationJob(notificationId, node.toString()), 
                            "push"
                    );
            });
            
            return this;
        } catch (Exception ex) {
            log.warn("Erro ao smart menu", ex);
        }
        
        return null;
    }

    protected boolean handleEvent(String action, JSONObject eventPayload, Date timestamp) {
        log.info("Novo evento {}", action);
        PushEventType type = PushEventType.fromValue(action);
        if(isNull(type))
            return false;
        
        switch (type){
            case NEW_CUSTOMER:
                return syncCustomer(eventPayload, timestamp);
            case NEW_REQUEST:
                return handleRequest(eventPayload, timestamp);
            default:
                return false;
        }
    }

    private boolean handleRequest(JSONObject json, Date timestamp) {
        // A missing unique_id comes back as an empty string, and without it no reply key exists,
        // so the event just yields false.
        String uniquedId = json.optString("unique_id");
        if(isEmptyText(uniquedId))
            return false;
        
        Exception error = null;
        try {
            registerCustomerService(uniquedId, json);
        } catch (Exception ex) {
            ex.printStackTrace();
            
            error = ex;
        }
        
        JSONObject response = new JSONObject();
        // An ApiException with a status other than 400 or 404, such as 710 for a closed service or
        // a failed store, has its response body sent back as the reply; other errors get a fresh
        // object. error is then always set and a default message added only while message is
        // empty.
        if(!isNull(error) && error instanceof ApiException ae &&
                !Arrays.asList(400, 404).contains(ae.getStatusCode()))
            response = ae.getResponse().getBody();
        
        response.put("error", !isNull(error));
        if(isEmptyText(response.optString("message")))
            response.put("message", isNull(error) ? "Pedido realizado com sucesso" : "Ops, algo errado");
        
        CompanyConfig hash = new AppSessionDao().getSettingsGroup().getCompanyConfig();
        // Replies go under requests_smartmenu at <schema>_<companyId>/<unique id>, e.g. schema s
        // and company 3 give s_3.
        String path = String.format("%s_%s", hash.getSchema(), hash.getCompanyId());
        
        client.setValueAtPath("requests_smartmenu", path, uniquedId, response.toString());
        // True only when the whole registration succeeded.
        return isNull(error);
    }

    private String registerCustomerService(String uniquedId, JSONObject json) throws Exception {
        
        GenericSocketConnection socketConnection = new GenericSocketConnection();
        CustomerServiceDao customerServiceDao = new CustomerServiceDao();
        
        String customerServiceId = json.optString("customer_service_code");
        String cpf = json.optString("document").trim();
        
        // isRne is true whenever isCPF is false or absent, since optBoolean defaults to false;
        // syncCustomer requires the key to be present.
        boolean isRne = !json.optBoolean("isCPF");
        
        if(isEmptyText(cpf))
            throw new ValidationException("É necessário informar um document");
        
        // A CPF or CNPJ is reduced to digits, e.g. 123.456.789-09 becomes 12345678909, and must
        // pass one of the two checks; an RNE is kept as typed and only needs 3 to 20 characters.
        if(!isRne) {
            cpf = digitsOnly(cpf);
            if(!new CpfRule().isValidCpf(cpf) && !new CnpjRule().isValidCnpj(cpf))
                throw new ValidationException("CPF/CNPJ informado inválido");
        } else if(cpf.length() < 3 || cpf.length() > 20) {
            throw new ValidationException("RNE informado inválido");
        }
        
        // The service is looked up by the code sent in the event; an existing one that is not open
        // rejects the request with status 710.
        Order customerService = customerServiceDao.findById(customerServiceId);
        if(!isNull(customerService) && !customerService.isOpen())
            throw new ApiException(710, "Atendimento cancelado ou finalizado.");
        
        String table_unique_id = json.optString("table_unique_id");
        
        // A resolved table writes table_id and table_name back into the event JSON, so both a new
        // service and the sale request sent later carry them.
        if(!isEmptyText(table_unique_id)) {
            
            Table table = new TableDao().findByUniqueId(table_unique_id);
            if (isNull(table))
                throw new ValidationException("Mesa não encontrada.");
            
            json.put("table_id", table.getId());
            json.put("table_name", table.getName());
            
        }
        
        // When the menu demands an already opened service, a missing one is an error instead of
        // being created.
        if (isNull(customerService) && json.optBoolean("order_needs_customer_service_opened"))
            throw new ValidationException("É necessário que a comanda esteja aberta para efetuar o pedido.");
        
        if(isNull(customerService)) {
            // atendimento
            JSONObject cs = new JSONObject();
            cs.put("code", customerServiceId);
            cs.put("unique_id", randomUuid());
            cs.put("app_id", json.optInt("app_id"));
            cs.put("app_type", json.optString("app_type"));
            
            
            if (!isEmptyText(json.optString("table_id"))) {
                cs.put("table_id", json.optInt("table_id"));
                cs.put("table_name", json.optString("table_name"));
            }
            // cliente
            Customer customer = new CustomerRepository().findByDocument(cpf);
            // An unknown document falls back to the customer with id 1, which gets the request's
            // document set on it before being serialized into the new service.
            if(isNull(customer)) {
                customer = new CustomerRepository().findById("1");
                if(isNull(customer))
                    throw new ValidationException("Cliente padrão não encontrado");
            }
            // A document valid as CPF is stored as cpf; anything else that passed validation is
            // stored as cnpj.
            if(isRne)
                customer.setRne(cpf);
            else if (new CpfRule().isValidCpf(cpf))
                customer.setCpf(cpf);
            else
                customer.setCnpj(cpf);
            
            JSONObject customerJson = new JSONObject(customer.toJson());
            // The serialized customer's id is replaced by its key, the same value sent as
            // customer_id.
            customerJson.put("id", customer.getKey());
            cs.put("customer_id", customer.getKey());
            cs.put("customer", customerJson);
            
            if (!isEmptyText(cs.optString("table_id"))) {
                cs.put("table_id", json.optInt("table_id"));
                cs.put("table_name", json.optString("table_name"));
            }

            CustomerServiceHandler customerServiceHandler = new CustomerServiceHandler();

            // A status of 300 or more aborts with an ApiException carrying the handler's body; on
            // success the service is read back by its code so the rest of the method sees the
            // stored record.
            Response response = customerServiceHandler.store(socketConnection, cs);
            int status = response.getStatus();
            if(status >= 300) {
                String message = response.getBody().optString("message");
                throw new ApiException(status, message, response.getBody());
            }
            
            customerService = customerServiceDao.findById(customerServiceId);
        }
        
        if(isNull(customerService))
            throw new ValidationException("Atendimento não encontrado");
        
        core.invoice.model.Customer customerServiceCustomer = customerService.getCustomer();
        
        // A customer already holding a different document rejects the request; one with an empty
        // document passes.
        if(!isNull(customerServiceCustomer)) {
            String docCustomer = customerServiceCustomer.getDocument();
            if(!isEmptyText(docCustomer) && !docCustomer.equals(cpf))
                throw new ValidationException("Outro cliente vinculado ao atendimento");
        }
        
        
        // Only a default customer without a document reaches the update below; a service with no
        // customer at all is rejected inside this branch.
        if(isNull(customerServiceCustomer) 
                || (customerServiceCustomer.isDefaultCustomer() 
                    && isEmptyText(customerServiceCustomer.getDocument()))) {
            
            if(isNull(customerServiceCustomer))
                throw new ValidationException("Comanda não vinculada a este cliente");
            
            JSONObject cs = new JSONObject(customerServiceCustomer.toJson());
            
            // For an RNE the document is set on the customer object and the JSON rebuilt from it;
            // for CPF or CNPJ only the JSON gets the field.
            if(isRne) {
                customerServiceCustomer.setRne(cpf);
                cs = new JSONObject(customerServiceCustomer.toJson());
            } else if (new CpfRule().isValidCpf(cpf))
                cs.put("cpf", cpf);
            else
                cs.put("cnpj", cpf);
            
            JSONObject customerJs = new JSONObject();
            customerJs.put("customer_service_id", customerService.getId());
            customerJs.put("customer_id", cs.optString("id"));
            
            if (!isEmptyText(customerJs.optString("table_id"))) {
                customerJs.put("table_id", json.optInt("table_id"));
                customerJs.put("table_name", json.optString("table_name"));
            }
            
            customerJs.put("customer", cs);
            
            new CustomerServiceHandler().update(socketConnection, customerJs);
        }
        
        // The sale request is stored with the service id whether the service was found, created or
        // updated; a status of 300 or more again becomes an ApiException.
        json.put("customer_service_id", customerService.getId());
        
        Response saleRequestStore = new SaleRequestService().store(socketConnection, json);
        int status = saleRequestStore.getStatus();
        
        if(status >= 300) {
            String message = saleRequestStore.getBody().optString("message");
            throw new ApiException(status, message, saleRequestStore.getBody());
        }
        
        return uniquedId;
    }

    public boolean syncCustomer(JSONObject data, Date timestamp) {
        
        String cpf = data.optString("cpf").trim();

        // The document comes from cpf; unlike registerCustomerService, a missing isCPF means CPF
        // or CNPJ, and bad documents return false instead of throwing.
        boolean isRne = data.has("isCPF") && !data.optBoolean("isCPF");
        
        if(isEmptyText(cpf))
            return false;
        
        if(!isRne) {
            cpf = digitsOnly(cpf);
            if(!new CpfRule().isValidCpf(cpf) && !new CnpjRule().isValidCnpj(cpf))
                return false;
        } else if(cpf.length() < 3 || cpf.length() > 20) {
            return false;
        }
        
        boolean isNew = false;
        
        CustomerRepository customerRepository = new CustomerRepository();
        
        Customer customer = customerRepository.findByDocument(cpf);

        // A new customer gets a random id. An unsynchronized one has synchronizedAt cleared; a
        // synchronized one whose updatedAt is later than the event, e.g. 9000 ms against 8000 ms,
        // is left unchanged.
        if(isNull(customer)) {
            isNew = true;
            customer = new Customer();
            customer.setId(randomUuid());
        } else if(!customer.isSynchronized()) {
            customer.setSynchronizedAt(null);
        } else if(parseDateTimeMillis(customer.getUpdatedAt()).after(timestamp)) {
            return false;
        }
        
        // The name is always overwritten with the trimmed value, even when the event carries none.
        customer.setName(data.optString("name").trim());
        
        if(isRne)
            customer.setRne(cpf);
        else if (new CpfRule().isValidCpf(cpf))
            customer.setCpf(cpf);
        else
            customer.setCnpj(cpf);
        
        String birthday = data.optString("birthday");
        if(!isEmptyText(birthday) && new BirthdayValidator().isValidBirthday(birthday))
            customer.setBirthday(birthday);
        
        String gender = data.optString("gender");
        if(!isEmptyText(gender) && Arrays.asList("M", "F").contains(gender))
            customer.setGender(gender);
        
        // Phone and email that pass validation go to the first contact, created when the list is
        // empty, so both end up on the same contact.
        String phone = digitsOnly(data.optString("phone"));
        if(!isEmptyText(phone) && new PhoneValidator().isValidPhone(phone)) {
            if(customer.getContacts().isEmpty())
                customer.getContacts().add(new CustomerContact());
            
            ((CustomerContact) customer.getContacts().get(0)).setPhone(phone);
        }
        
        String email = data.optString("email");
        if(!isEmptyText(email) && new EmailRule().isValidEmail(email)) {
            if(customer.getContacts().isEmpty())
                customer.getContacts().add(new CustomerContact());
            
            ((CustomerContact) customer.getContacts().get(0)).setEmail(email);
        }
        
        // An invalid customer or a ValidationException2 on save returns false and queues nothing.
        if(!customer.isValid())
            return false;
        
        try {
            customerRepository.save(customer.toDocument());
        } catch (ValidationException2 e) {
            return false;
        }
        customer.setSyncError(null);
        
        // After saving, the customer is queued on the pos queue as a store job when created here
        // and as an update job otherwise.
        new JobSubmitter(
                isNew ? 
                        new CustomerStoreJob(customer.getKey(), customer.toJson()) :
                        new CustomerUpdateJob(customer.getKey(), customer.toJson()),
                "pos"
        );
        
        return true;
    }
}
