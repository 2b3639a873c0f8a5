/*
 * Moves an open customer service (an order) onto a target table, gives it a unique code, or both,
 * and releases the table it held before. The whole body runs inside BlockingRunner.run. It
 * validates input, loads the order and both tables, rewrites the order's table, code and transfer
 * fields, and saves it. It then updates the target table, closes the source table and starts the
 * sale-update and transfer threads. An exception thrown at any step stops every step after it.
 */
package core.api.controller;

import core.sync.runner.BlockingRunner;
import core.async.SaleUpdateThread;
import core.async.TransferThread;
import core.connection.Connection;
import core.order.Order;
import core.order.Table;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.TableDao;
import core.enums.EventType;
import core.messaging.Response;
import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException2;
import app.system.FormatUtils;

import org.json.JSONObject;

public class CustomerServiceStoreController implements RestResource {

    private TableDao tableRepository = new TableDao();
    private CustomerServiceDao customerServiceRepository = new CustomerServiceDao();

    @Override
    public Response store(Connection connection, JSONObject data) throws Exception {
        BlockingRunner.run(() -> {
            if (data.optString("customer_service_id").isEmpty()) {
                throw new ValidationException2("required customer_service_id");
            }

            if (data.optInt("seller_id") == 0) {
                throw new ValidationException2("required seller_id");
            }

            if (data.optString("seller_name").isEmpty()) {
                throw new ValidationException2("required seller_name");
            }

            Order customerService = customerServiceRepository.findUngroupedById(data.getString("customer_service_id"));
            if (customerService == null) {
                throw new NotFoundException("customer service");
            }

            if (!customerService.isOpen()) {
                throw new ApiException(710, "Atendimento cancelado ou finalizado.");
            }

            int tableId = data.optInt("table_id");
            String code = data.optString("code");

            if (code.length() > 40) {
                throw new ValidationException2("code invalid");
            }

            // An order with no table must be given one; an order already on a table may leave it
            // by sending table_id 0.
            if (!customerService.hasTableId() && tableId == 0) {
                throw new ValidationException2("required table_id");
            }

            // Without a target table, a non-unique order needs a code to be identified by.
            if (!customerService.isUnique() && tableId == 0 && code.isEmpty()) {
                throw new ValidationException2("required code");
            }

            // A code that normalizes to the order's current code counts as no change, so it skips
            // the rename and the duplicate check below.
            if (customerService.isUnique() && !code.isEmpty() && customerService.getNormalizeCode().equals(FormatUtils.normalizeKey(code))) {
                code = "";
            }

            Table table = null;
            Table closingTable = null;

            if (customerService.hasTableId()) {
                closingTable = tableRepository.findAvailableById(customerService.getTableId());

                if (closingTable == null) {
                    throw new NotFoundException("table");
                }

                // Transferring to the table the order already occupies is rejected.
                if (tableId != 0 && tableId == closingTable.getId()) {
                    throw new ApiException(711, "Atendimento já vinculado a essa mesa.");
                }

                // The source is recorded before the table fields are overwritten below; an order
                // without a table uses its current code as the source name.
                customerService.setSourceTransferId(customerService.getTableId());
                customerService.setSourceTransferName(customerService.getDisplayName());
            } else {
                customerService.setSourceTransferId((Integer) null);
                customerService.setSourceTransferName(customerService.getCode());
            }

            if (tableId != 0) {
                table = tableRepository.findAvailableById(tableId);

                if (table == null) {
                    throw new NotFoundException("table");
                }

                if (table.isAwaitingRelease()) {
                    throw new ApiException(701, "Mesa aguardando liberação.");
                }

                // The table's code counter is bumped on every transfer onto it, and a non-unique
                // order with no code is named from it. For example, a counter of 3 becomes 4 and
                // the order gets the code "Atendimento 4".
                table.setCodes(table.getCodes() + 1);

                if (!customerService.isUnique() && code.isEmpty()) {
                    customerService.setCode("Atendimento " + table.getCodes());
                }

                String tableName = table.getName();
                customerService.setTableId(table.getId());
                customerService.setTableName(tableName);
                customerService.getRequests().forEach(request -> request.setTableName(tableName));
            } else {
                // With no target table, the table fields are cleared on the order and on each of
                // its requests.
                customerService.setTableId((Integer) null);
                customerService.setTableName((String) null);
                customerService.getRequests().forEach(request -> request.setTableName((String) null));
            }

            if (!code.isEmpty()) {
                Order existentCustomerService = customerServiceRepository.findById(code);

                // Another order holding the same code under a different key blocks the rename;
                // finding this order itself is allowed.
                if (existentCustomerService != null && !existentCustomerService.getKey().equals(customerService.getKey())) {
                    throw new ApiException(700, "Já existe uma comanda com o mesmo nome.");
                }

                customerService.setCode(code);
                customerService.setUnique(true);
            }

            customerService.setSellerTransferId(data.getInt("seller_id"));
            customerService.setSellerTransferName(data.getString("seller_name"));

            // The order is saved before either table total is recalculated, so both recalculations
            // run after the stored order carries its new table.
            customerServiceRepository.upsertWithTable(customerService);

            if (table != null) {

                customerServiceRepository.recalculateTableTotal(table.getId(), null);

                // Only a free table is occupied and takes the transferring seller's name; an
                // already occupied table keeps its seller.
                if (table.isFree()) {
                    table.setSellerName(customerService.getSellerTransferName());
                    table.occupy();
                }

                tableRepository.addCustomerService(table, customerService.getKey());
                new SaleUpdateThread(customerService.getTableId()).start();
            }

            if (closingTable != null) {

                customerServiceRepository.recalculateTableTotal(closingTable.getId(), null);

                // The source table is closed for this order, and a TRANSFERRED table update is
                // sent with the connection id before that table's sale update thread starts.
                tableRepository.closeForUser(closingTable.getId(), customerService, true);
                customerService.sendTableUpdate(connection.getId(), EventType.TRANSFERRED.toString(), closingTable.getId());

                new SaleUpdateThread(closingTable.getId()).start();
            }

            new TransferThread(customerService, connection).start();

        });

        // Success returns 204 with an empty JSON body.
        return new Response(204, new JSONObject());

    }

}
