/*
 * Turns open customer-service attendances into sales. index previews a sale by merging the chosen
 * attendances with current catalog data, optionally claiming them for a register session. store
 * persists a sale for the given attendance ids: it closes the attendances and their tables inside
 * a BlockingRunner, then numbers, saves, queues, prints and broadcasts the sale. update only
 * claims one attendance. The merge helpers replace each item the attendance holds with the catalog
 * record of the same id and carry over the attendance's quantities and prices. Items missing from
 * the catalog are kept but flagged invalid. The attribute, option, add-on and component helpers
 * also append catalog entries the attendance did not pick.
 */
package core.api.controller;

import core.jobs.api.CustomerServiceJob;
import core.jobs.api.SaleStoreJob;

import core.sync.runner.BlockingRunner;
import core.async.SalePrintThread;
import core.async.SaleUpdateThread;
import core.connection.Connection;
import core.kds.model.PosOrderFilter;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Combo;
import core.invoice.model.InvoiceSequence;
import core.invoice.model.OptionalAttribute;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.order.Order;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.ProductDao;
import core.data.mongo.SaleDao;
import core.data.mongo.TableDao;
import core.enums.CashRegisterStatus;
import core.enums.OrderType;
import core.messaging.Response;
import core.queue.JobSubmitter;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import app.system.FormatUtils;
import app.system.MessageSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SaleHandler
implements RestResource {
    private SaleDao saleDao;
    private CustomerServiceDao customerServiceDao = new CustomerServiceDao();
    private ProductDao itemDao = new ProductDao();
    private ComboRepository comboDao = new ComboRepository();

    public SaleHandler() {
        this.saleDao = new SaleDao();
    }

    @Override
    public Response index(Connection connection, JSONObject object) throws Exception {
        PosOrderFilter posOrderFilter = new PosOrderFilter();
        PosOrderFilter filter;
        try {
            // A body that fails to parse answers 400 "broken content". A filter that is invalid or
            // has no id list answers 400 with its own message.
            filter = posOrderFilter.fromJson(object.toString());
            if (!filter.isValid() || filter.getCustomerServiceIds() == null) {
                return new Response(400,"invalid customer service filter");
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return new Response(400,"broken content");
        }
        // Marks the filter as a non-sale query before searching, as buildFilter does for store.
        filter.setSale(false);
        List<Order> list = this.customerServiceDao.findAllByFilter(filter);
        // Every requested id must come back from the filtered search. If any is missing or
        // filtered out, the preview answers 404 instead of returning a partial sale.
        if (list.size() != filter.getCustomerServiceIds().size()) {
            return new Response(404,"customer service not found");
        }
        Sale sale = new Sale();
        for (Order order : list) {
            if (filter.getPosStatusId() != null && !filter.getPosStatusId().isEmpty()) {
                // Claiming happens only when a pos status id is given. The reserve id is the
                // filter's connection reserve id, or the caller's connection id when that is
                // empty.
                this.customerServiceDao.claimAttendance(order, filter.getPosStatusId(), FormatUtils.firstNonEmpty(new String[]{filter.getConnectionReserveId(), connection.getId()}));
            }
            // The first attendance that has a customer supplies it, and later customers are
            // ignored.
            if (sale.getCustomer() == null && order.getCustomer() != null) {
                sale.setCustomer(order.getCustomer());
            }
            sale.getCombos().addAll(this.mergeCombos(order.getGroups()));
            sale.getProducts().addAll(this.mergeComboItems(order.getItems()));
            sale.getPayments().addAll(order.getPayments());
            // People counts are summed with null treated as zero. Example: attendances with 2 and
            // null people give 2.
            sale.setNumPeople(FormatUtils.integerToDecimalOrZero(sale.getNumPeople()).add(FormatUtils.integerToDecimalOrZero(order.getNumPeople())).intValue());
            // the discount percentage is only carried over when exactly one attendance has one
            if (!FormatUtils.isNull(order.getDiscountPercentage()) && list.stream().filter(other -> !FormatUtils.isNull(other.getDiscountPercentage())).count() == 1L) {
                sale.setDiscountPercentage(order.getDiscountPercentage());
            }
            // Discount and total accumulate by parsing the sale's current text form and adding the
            // attendance value, with null as zero. Example: totals 30.5 and 12 give 42.5.
            sale.setDiscount(FormatUtils.parseDecimalOrZero(sale.getDiscountText()).add(FormatUtils.doubleToDecimalOrZero(order.getDiscount())).doubleValue());
            sale.setTotalValue(FormatUtils.parseDecimalOrZero(sale.getTotalValueText()).add(FormatUtils.doubleToDecimalOrZero(Double.valueOf(order.getTotal()))).doubleValue());
            sale.getCustomerServiceIds().add(order.getKey());
            sale.getCustomerServiceNames().add(order.getDisplayName());
        }
        return new Response(200, new JSONObject(sale.toEscapedJson()));
    }

    /**
     * Each attendance combo is marked online and swapped for the catalog combo with the same id.
     * The catalog combo receives the attendance's quantity, prices, voucher, attendance id,
     * category and its merged products. Combos missing from the catalog are kept as sent, flagged
     * invalid.
     */
    private List<Combo> mergeCombos(List<Combo> list) {
        Combo combo;
        ArrayList<Combo> arrayList = new ArrayList<Combo>();
        for (Combo combo2 : list) {
            combo2.setOnline(true);
            combo = this.comboDao.findById(combo2.getId());
            if (combo == null) {
                combo2.setInvalid(true);
                arrayList.add(combo2);
                continue;
            }
            combo.setProducts(this.mergeComboItems(combo2.getProducts()));
            combo.setAmount(combo2.getAmount());
            combo.setTotalValueText(combo2.getTotalValueText());
            combo.setValue(combo2.getValue());
            combo.setDiscount(combo2.getDiscount());
            combo.setVoucherCode(combo2.getVoucherCode());
            combo.setCustomerServiceId(combo2.getCustomerServiceId());
            combo.setCategoryId(combo2.getCategoryId());
            arrayList.add(combo);
        }
        return arrayList;
    }

    /**
     * Works like mergeCombos for single products. The catalog product also gets the attendance's
     * attributes, add-ons and chosen components merged against its own catalog lists, plus the
     * attendance's weight, order, observations and prices.
     */
    private List<Product> mergeComboItems(List<Product> list) {
        Product product;
        ArrayList<Product> arrayList = new ArrayList<Product>();
        for (Product product3 : list) {
            product3.setOnline(true);
            product = this.itemDao.findById(product3.getId());
            if (product == null) {
                product3.setInvalid(true);
                arrayList.add(product3);
                continue;
            }
            product.setCategoryId(product3.getCategoryId());
            product.setObservations(product3.getObservations());
            product.setAttributes(this.mergeItemOptions(product3.getAttributes(), product.getAttributes()));
            product.setAdditionals(this.mergeAddons(product3.getAdditionals(), product.getAdditionals()));
            product.setComponents(this.mergeExtras(product3.getChosenComponents(), product.getComponents()));
            product.setNetWeight(product3.getNetWeight());
            product.setAmount(product3.getAmount());
            product.setOrder(product3.getOrder());
            product.setTotalValueText(product3.getTotalValueText());
            product.setValue(product3.getValue());
            product.setDiscount(product3.getDiscount());
            product.setVoucherCode(product3.getVoucherCode());
            product.setCustomerServiceId(product3.getCustomerServiceId());
            arrayList.add(product);
        }
        return arrayList;
    }

    /**
     * Each chosen component is matched by id in the catalog list. A match is removed from that
     * list through the iterator, so it cannot match twice, and only the unchosen entries remain to
     * be appended at the end. Example: chosen [A, X] against catalog [A, B] gives [catalog A, X
     * flagged invalid, B]. The catalog list passed in is changed in place.
     */
    private List<OptionalAttribute> mergeExtras(List<OptionalAttribute> list, List<OptionalAttribute> list2) {
        OptionalAttribute optionalAttribute;
        boolean bl;
        ArrayList<OptionalAttribute> arrayList = new ArrayList<OptionalAttribute>();
        for (OptionalAttribute optionalAttribute2 : list) {
            optionalAttribute = null;
            bl = false;
            Iterator<OptionalAttribute> iterator = list2.iterator();
            while (iterator.hasNext()) {
                OptionalAttribute optionalAttribute3 = iterator.next();
                if (!optionalAttribute2.getId().equals(optionalAttribute3.getId())) continue;
                optionalAttribute = optionalAttribute3;
                bl = true;
                iterator.remove();
                break;
            }
            if (bl) {
                optionalAttribute2 = optionalAttribute;
            }
            optionalAttribute2.setOnline(true);
            if (!bl) {
                optionalAttribute2.setInvalid(true);
            }
            arrayList.add(optionalAttribute2);
        }
        arrayList.addAll(list2);
        return arrayList;
    }

    /**
     * Follows the same matching and appending as mergeExtras. A matched attribute also has its
     * options merged with the attendance's picks before it replaces the attendance entry.
     */
    private List<Attribute> mergeItemOptions(List<Attribute> list, List<Attribute> list2) {
        Attribute attribute;
        boolean bl;
        ArrayList<Attribute> arrayList = new ArrayList<Attribute>();
        for (Attribute object : list) {
            attribute = null;
            bl = false;
            Iterator<Attribute> iterator = list2.iterator();
            while (iterator.hasNext()) {
                Attribute attribute3 = iterator.next();
                if (!object.getId().equals(attribute3.getId())) continue;
                attribute = attribute3;
                bl = true;
                attribute.setOptions(this.mergeOptionChoices(object.getOptions(), attribute.getOptions()));
                iterator.remove();
                break;
            }
            if (bl) {
                object = attribute;
            }
            object.setOnline(true);
            if (!bl) {
                object.setInvalid(true);
            }
            arrayList.add(object);
        }
        arrayList.addAll(list2);
        return arrayList;
    }

    /**
     * A matched option takes the attendance's unit value and merged components. Every option
     * coming from the attendance is marked selected, including ones flagged invalid. Appended
     * catalog options keep their own selected flag.
     */
    private List<AttributeOption> mergeOptionChoices(List<AttributeOption> list, List<AttributeOption> list2) {
        boolean bl;
        ArrayList<AttributeOption> arrayList = new ArrayList<AttributeOption>();
        AttributeOption attributeOption = null;
        AttributeOption attributeOption2 = null;
        for (AttributeOption object : list) {
            bl = false;
            attributeOption2 = null;
            Iterator<AttributeOption> iterator = list2.iterator();
            while (iterator.hasNext()) {
                attributeOption = iterator.next();
                if (!object.getId().equals(attributeOption.getId())) continue;
                attributeOption2 = attributeOption;
                bl = true;
                attributeOption2.setUnitaryValue(object.getUnitaryValue());
                attributeOption2.setComponents(this.mergeExtras(object.getChosenComponents(), attributeOption2.getComponents()));
                iterator.remove();
                break;
            }
            if (bl) {
                object = attributeOption2;
            }
            object.setSelected(true);
            if (!bl) {
                object.setInvalid(true);
            }
            arrayList.add(object);
        }
        arrayList.addAll(list2);
        return arrayList;
    }

    private List<Additional> mergeAddons(List<Additional> list, List<Additional> list2) {
        Iterator<Additional> iterator;
        boolean bl;
        Additional additional;
        ArrayList<Additional> arrayList = new ArrayList<Additional>();
        for (Additional additional2 : list) {
            additional = null;
            bl = false;
            iterator = list2.iterator();
            while (iterator.hasNext()) {
                Additional additional3 = iterator.next();
                if (!additional2.getId().equals(additional3.getId())) continue;
                additional = additional3;
                bl = true;
                // The attendance amount is parsed as an integer, so a value such as "1.5" throws
                // NumberFormatException and fails the whole request.
                additional.setQuantity(Integer.parseInt(additional2.getAmount()));
                additional.setValue(additional2.getValue());
                additional.setTotalValueText(additional2.getTotalValueText());
                iterator.remove();
                break;
            }
            if (bl) {
                additional2 = additional;
            }
            additional2.setOnline(true);
            if (!bl) {
                additional2.setInvalid(true);
            }
            arrayList.add(additional2);
        }
        arrayList.addAll(list2);
        return arrayList;
    }

    @Override
    public Response store( Connection connection, JSONObject object ) throws Exception {
        Sale sale = new Sale();
        Sale sale2;
        try {
            sale2 = (Sale) sale.fromJson(object.toString());
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return new Response(400,"broken content");
        }
        // A sale must reference at least one attendance, otherwise it answers 422.
        if (sale2.getCustomerServiceIds().isEmpty()) {
            return new Response(422,"É obrigatório informar os atendimentos.");
        }
        // Totem sales are always flagged to be sent to the cloud.
        if (sale2.isTotem()) {
            sale2.setSendToCloud(true);
        }
        sale2.setSale(true);
        if (this.saleDao.existsById(sale2.getKey())) {
            // a totem may resend a sale it already stored; answer with the stored one
            if (sale2.isTotem()) {
                Sale storedSale = this.saleDao.findById(sale2.getKey());
                if (storedSale == null) {
                    return new Response(400,"sale not found");
                }
                return new Response(201, this.buildSaleResponse(storedSale));
            }
            // A repeated key from any other client answers 409 and stores nothing.
            return new Response(409,"Tentativa de duplicação. Confira seu histórico.");
        }
        // Both validation checks run before any attendance is changed, so a rejected sale leaves
        // the attendances untouched.
        BlockingRunner.run(() -> {
            CustomerServiceDao customerServiceDao1 = new CustomerServiceDao();
            CustomerServiceWaveDao customerServiceWaveDao = new CustomerServiceWaveDao();
            // buildFilter limits the search to OPEN and CLOSED attendances. Any id that does not
            // exist or has another status makes the count differ and rejects the sale.
            if (sale2.getCustomerServiceIds().size() != customerServiceDao1.countByFilter(this.buildFilter(sale2.getCustomerServiceIds()))) {
                throw new ValidationException("Atendimentos inválidos.");
            }
            TableDao tableDao = new TableDao();
            List<Order> orders = customerServiceDao1.findAllByFilter(this.buildFilter(sale2.getCustomerServiceIds()));
            // The sale's products and combos are taken from the attendances as stored and appended
            // to whatever the request already carried.
            for (Order order : orders) {
                sale2.getCustomerServiceNames().add(order.getDisplayName());
                sale2.getProducts().addAll(order.getItems());
                sale2.getCombos().addAll(order.getGroups());
            }
            if (!sale2.isValid()) {
                throw new ValidationException("new sale invalid");
            }
            // Only open attendances are closed here. Every attendance, open or already closed, is
            // linked to the sale id and queued for sync. Closing its table, updating read status
            // and broadcasting happen only for attendances closed in this request.
            for (Order order : orders) {
                boolean bl = false;
                if (order.isOpen()) {
                    if (sale2.getSellerId() != null && !sale2.getSellerId().isEmpty()) {
                        // The seller id is parsed as an integer, so a non-numeric value throws.
                        order.setSellerCloseId(Integer.parseInt(sale2.getSellerId()));
                    }
                    order.setAppId(sale2.getAppId());
                    order.setStatusId(CashRegisterStatus.CLOSED.getValue());
                    bl = true;
                }
                order.setSaleId(sale2.getKey());
                customerServiceDao1.updateSaleDetails(order);
                if (bl && order.hasTableId()) {
                    tableDao.closeTable(order);
                    new SaleUpdateThread(order.getTableId()).start();
                }
                new JobSubmitter(new CustomerServiceJob(order.getKey(), order.prepareForSave()), "pos");
                if (bl) {
                    customerServiceWaveDao.updateReadStatus(order);
                    order.sendUpdate(connection.getId(), CashRegisterStatus.CLOSED.toString());
                }
            }
        });
        // A number sent by the client is kept. Otherwise the next number comes from the delivery
        // sequence when isDeliveryEndAfter is set, else from the normal one.
        if (sale2.getNumber() == null) {
            sale2.setNumber(InvoiceSequence.nextNumber(new AppSessionDao().currentSettings(), sale2.isDeliveryEndAfter() ? OrderType.DELIVERY : OrderType.NORMAL));
        }
        sale2.mergeCashPayments();
        // Cash payments are merged before saving. The sale is initialized and creation-stamped in
        // the same chain as the save, then queued, printed on the caller's socket and broadcast
        // with the caller's connection id.
        this.saleDao.saveSale(sale2.initializeNewSale().stampCreation());
        new JobSubmitter(new SaleStoreJob(sale2.getKey(), sale2.toDeepJson()), "pos");
        new SalePrintThread(sale2).setSocket(connection.getSocket()).start();
        MessageSender.sendPosStatusUpdate(connection.getId());
        return new Response( 201, this.buildSaleResponse( sale2 ) );
    }

    @Override
    public Response update( Connection connection, JSONObject object ) throws Exception {
        // Claims a single attendance for a register session. A missing attendance throws
        // NotFoundException, while one already linked to a sale or canceled throws
        // ValidationException. The reserve id falls back to the caller's connection id when
        // absent.
        return BlockingRunner.call(() -> {
            Order order = this.customerServiceDao.findUngroupedById(object.optString("customer_service_id"));
            if (order == null) {
                throw new NotFoundException( "customer service" );
            }
            if (!FormatUtils.isEmptyText(order.getSaleId())) {
                throw new ValidationException( "Atendimento já finalizado." );
            }
            if (order.isCanceled()) {
                throw new ValidationException( "Atendimento cancelado." );
            }
            this.customerServiceDao.claimAttendance(order, object.optString("pos_status_id"), object.optString("connection_reserve_id", connection.getId()));
            return new Response( 204, new JSONObject() );
        });
    }

    /**
     * Builds the envelope {"data":{"sale_id","sale_number"},"error":false}, used both for new
     * sales and for a totem's repeated sale.
     */
    private JSONObject buildSaleResponse( Sale sale ) {
        JSONObject object = new JSONObject();
        object.put( "sale_id", sale.getKey() );
        object.put( "sale_number", sale.getNumber() );
        JSONObject object2 = new JSONObject();
        object2.put( "data", object );
        object2.put( "error", false );
        return object2;
    }

    /**
     * Builds the filter store uses to count and load attendances: the given ids, a non-sale query,
     * and only OPEN or CLOSED statuses.
     */
    private PosOrderFilter buildFilter( java.util.List<String> list ) {
        PosOrderFilter customerServiceFilter = new PosOrderFilter();
        customerServiceFilter.setSale(false);
        customerServiceFilter.setCustomerServiceIds(list);
        customerServiceFilter.setStatusIds(Arrays.asList(new Integer[]{CashRegisterStatus.OPEN.getValue(), CashRegisterStatus.CLOSED.getValue()}));
        return customerServiceFilter;
    }
}
