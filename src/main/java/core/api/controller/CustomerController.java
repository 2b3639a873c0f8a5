/*
 * Lists, looks up, creates and updates customers. index returns a filtered page when no id, RFID
 * or document is given. Otherwise it fetches one customer and can refresh its credit or billing
 * balance through the integration or a CustomerIndexJob. store and update validate the model, keep
 * RFID customers in step with the integration, save locally and pass the change to the POS through
 * a job. With online set, store runs the cloud job first instead of queuing it.
 */
package core.api.controller;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.validation.ModelValidator;
import core.connection.Connection;
import core.data.repository.customer.CustomerRepository;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.integration3.IntegrationFactory;
import core.jobs.api.CustomerIndexJob;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.kds.model.PageRequest;
import core.kds.model.RfidDocumentFilter;
import core.messaging.Response;
import core.data.model.customer.Customer;
import core.queue.JobSubmitter;

import org.json.JSONObject;

public class CustomerController implements RestResource {

    private final CustomerRepository customerRepository = new CustomerRepository();

    @Override
    public Response index(Connection client, JSONObject request) {

        // optString yields "" for missing keys. Only the first non-empty key is used, in the order
        // customer_id, then RFID (mytapp_rfid before rfid), then document.
        String uniqueId = request.optString("customer_id");
        String rfid = request.optString("mytapp_rfid");
        if (FormatUtils.isEmptyText(rfid)) {
            rfid = request.optString("rfid");
        }
        String document = request.optString("document");

        if (FormatUtils.isEmptyText(uniqueId) && FormatUtils.isEmptyText(rfid) && FormatUtils.isEmptyText(document)) {
            return new PageRequest<>(RfidDocumentFilter.class).buildResponse(request.toString(), customerRepository, Customer::toPrettyJson);
        }
        try {
            Customer customer = null;
            if (!FormatUtils.isEmptyText(uniqueId)) {
                customer = customerRepository.findById(uniqueId);
            } else if (!FormatUtils.isEmptyText(rfid)) {
                customer = customerRepository.findActiveByRfid(rfid);
            } else if (!FormatUtils.isEmptyText(document)) {
                customer = customerRepository.findByDocument(document);
            }
            if (FormatUtils.isNull(customer)) {
                return new Response(404, "Customer not found.");
            }

            boolean findCredit = request.optBoolean("find_credit");
            boolean findBillingBalance = request.optBoolean("find_billing_balance");

            // The stored balance is cleared, so only the integration or the job can fill it, and a
            // balance still null at the check below means the fetch failed.
            customer.setBalance((Double) null);

            // An available integration always replaces the job, even when the customer has no RFID
            // and nothing gets fetched. Example: find_credit true, integration present, RFID null:
            // the balance stays null and the reply is 422 asking to link an RFID.
            boolean runCreditJob = true;
            if (findCredit) {
                IntegrationBase integrationBase = new IntegrationFactory().getIntegration();
                if (integrationBase != null) {
                    runCreditJob = false;
                    if (customer.getRfid() != null) {
                        customer = integrationBase.fetchCustomer(customer);
                    }
                }
            }
            if ((findBillingBalance || findCredit) && runCreditJob) {
                CustomerIndexJob customerIndexJob = new CustomerIndexJob(customer.getKey());
                // A failed job is fatal only when find_billing_balance is set. With find_credit
                // alone, a failure falls through to the null-balance check, which then answers
                // 422.
                if (!customerIndexJob.run() && findBillingBalance) {
                    return new Response(409, customerIndexJob.getMessage());
                }
                if (customerIndexJob.getCustomer() != null) {
                    customer = customerIndexJob.getCustomer();
                }
            }
            if (findCredit && customer.getBalance() == null) {
                String reason;
                if (runCreditJob || customer.getRfid() != null) {
                    reason = "Houve um erro ao buscar o saldo do cliente.";
                } else {
                    reason = "É necessário vincular um RFID ao cliente para realizar esta operação.";
                }
                return new Response(422, reason);
            }
            return new Response(200, new JSONObject(customer.toPrettyJson()));
        } catch (IntegrationException e) {
            e.printStackTrace();
            return new Response(409, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Response(500, "Internal server error.");
    }

    @Override
    public Response store(Connection client, JSONObject request) throws Exception {
        Customer customer;
        try {
            // Parse errors land in the catch as 500. Validator errors give 422 with the error
            // list, and a model failing isValid gives 409.
            customer = (Customer) new Customer().fromJson2(request.toString());

            ModelValidator validator = new ModelValidator();
            if (!validator.validate(customer))
                return new Response(422, validator.getErrors());

            if (!customer.isValid())
                return new Response(409, "Dados inválidos.");

            if (customer.getCategory() != null) {
                customer.setCategoryId(customer.getCategory().getId());
            }
        } catch (Exception e) {
            e.printStackTrace();

            return new Response(500, "Internal server error.");
        }

        // Runs outside the try before any save, so an exception from registering leaves store and
        // the customer is not saved.
        if (customer.getRfid() != null) {
            new IntegrationFactory().registerCustomer(customer);
        }

        // evento no pos
        CustomerStoreJob job = new CustomerStoreJob(customer.getKey(), customer.toPosModel().toJson4());
        // The job was built from the POS model before this branch. When online, it runs
        // synchronously against the cloud and its returned customer is what gets saved. Otherwise
        // it is queued on "pos" only after the local save.
        boolean online = request.optBoolean("online");

        if (online) {
            if (!ApiClient.isConnected())
                return new Response(409, "Servidor sem conexão com a nuvem.");

            job.setCustomer(customer);
            job.setOnline(online);
            if (!job.run())
                return new Response(409, "Erro ao registrar cliente na nuvem.");

            customer = job.getCustomer();
        }

        customerRepository.save(customer);

        customer.applyClientInfo(client.getId());

        if (!online)
            new JobSubmitter(job, "pos");

        return new Response(201, new JSONObject(customer.toPrettyJson()));
    }

    @Override
    public Response update(Connection client, JSONObject request) {
        // A missing id answers 404, like an unknown customer.
        if (!request.has("unique_id") || request.isNull("unique_id")) {
            return new Response(404, "unique_id is required.");
        }

        String uniqueId = request.get("unique_id").toString();
        Customer customer = customerRepository.findById(uniqueId);
        if (customer == null) {
            return new Response(404, "Customer model not found.");
        }
        if (customer.isDefaultConsumer()) {
            return new Response(409, "Não é possível atualizar o consumidor final padrão.");
        }

        // A snapshot is taken through a JSON round trip before fillFrom changes the customer, so
        // the integration step can compare the old RFID and external id with the new ones.
        Customer oldCustomer = (Customer) new Customer().fromJson2(customer.toJson4());
        try {
            // fillFrom reports whether the POS must be told, and the CustomerUpdateJob is queued
            // only then.
            boolean needsPosSync = customer.fillFrom(request);

            ModelValidator validator = new ModelValidator();
            if (!validator.validate(customer))
                return new Response(422, validator.getErrors());

            if (!customer.isValid())
                return new Response(409, "Dados inválidos.");

            if (customer.getCategory() != null) {
                customer.setCategoryId(customer.getCategory().getId());
            }
            // The integration is required when either the old or the new record has an RFID. A
            // customer with no old RFID and no external id for the integration's source is
            // registered, for example when a first RFID is added. Every other case is updated with
            // both versions. These calls run before the save, so a failure leaves the stored
            // customer unchanged.
            if (oldCustomer.getRfid() != null || customer.getRfid() != null) {
                IntegrationBase integration = new IntegrationFactory().getIntegration();
                if (integration == null)
                    return new Response(409, "Integração TAP indisponível.");

                //atualiza cliente na api da integração
                if (oldCustomer.getRfid() == null && oldCustomer.getExternalId(integration.getConfig().getSource()) == null) {
                    integration.registerCustomer(customer);
                } else {
                    integration.updateCustomer(oldCustomer,customer);
                }
            }

            customerRepository.save(customer);

            customer.applyClientInfo(client.getVersion());
            if (needsPosSync)
                new JobSubmitter(new CustomerUpdateJob(uniqueId, customer.toJson4()), "pos");
        } catch (IntegrationException e) {
            e.printStackTrace();

            return new Response(409, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();

            return new Response(500, "Internal server error.");
        }
        return new Response(200, new JSONObject(customer.toPrettyJson()));
    }
}
