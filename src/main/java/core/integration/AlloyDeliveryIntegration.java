/*
 * Connects the sale system to an external delivery API: it polls orders for each merchant token,
 * turns each order's JSON into a Sale with address, customer, items and payment, and sends status
 * changes back. getInstance creates one shared instance and starts it on creation. onBeforeSync
 * loads the merchant tokens that fetchEvents then walks, and fetchEvents keeps each raw order JSON
 * in the event note, which fetchOrder parses back before createSale reads it. Every HTTP call goes
 * through requestWithRetry, and applyStatusWithData uses getStatusSequence to count how many
 * status-advance calls to send.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import core.beerpass.net.Address;
import core.data.mongo.SaleDao;
import core.enums.ChargeType;
import core.enums.EventType;
import core.enums.TransactionType;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import functional.Filter;
import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlloyDeliveryIntegration
  extends DeliveryIntegration
{
  /**
   * Shared instance, set once by getInstance and returned to every later caller whatever arguments
   * they pass.
   */
  private static AlloyDeliveryIntegration instance;
  /**
   * Merchant tokens loaded by onBeforeSync; null until the first load, which makes fetchEvents
   * trigger one.
   */
  private static List<String> merchantIds;
  /**
   * Event type given through setOrigin; getOrigin returns its text, so setOrigin must run before
   * getOrigin is called.
   */
  private EventType settings;
  
  public AlloyDeliveryIntegration(String name, String is)
  {
    super(name, is);
  }
     
  /**
   * Builds the instance on the first call inside a lock on the class, with a second null check so
   * only one thread creates it, and starts it through startIfEnabled; later calls skip the lock.
   */
  public static AlloyDeliveryIntegration getInstance(String name, String is)
  {
    if (instance == null)
    {
      synchronized (AlloyDeliveryIntegration.class)
      {
        if (instance == null)
        {
          instance = new AlloyDeliveryIntegration(name, is);
          instance.startIfEnabled();
        }
      }
    }
    
    return instance;
  }
      
  @Override
  protected long getIntervalMillis()
  {
    // Sync interval of 65 seconds.
    return 65_000;
  }
        
  @Override
  void onBeforeSync() throws Exception
  {
    // Reads the merchant_ids array from the auth key response; each entry is kept as its string
    // form, and the new list replaces the previous one as a whole.
    JSONObject json = requestAuthKeys();
    ArrayList merchantIds = new ArrayList();
    
    json.optJSONArray("merchant_ids").forEach(mid ->
    {
      merchantIds.add(mid.toString());
    });
    
    this.merchantIds = merchantIds;
  }
  
  @Override
  String getOrigin()
  {
    return settings.toString();
  }
  
  @Override
  public void setOrigin(EventType origin)
  {
    this.settings = origin;
  }
  
  /**
   * Fetches orders for one merchant; the query string is built from the same JSON object sent as
   * body, so every flag put on it becomes a query parameter. The filter accepts a response only
   * when it is non-empty text whose pedidos array is not empty. Returns null for an empty
   * response, otherwise the pedidos array.
   */
  private JSONArray fetchOrders(JSONObject merchant) throws Exception
  {
    String response =
    requestWithRetry("getorders" + ApiClient.toQueryString(merchant),
                        "GET", merchant, resp ->
    {
      return !FormatUtils.isEmptyText(resp) &&
                !(new JSONObject(resp).optJSONArray("pedidos")).isEmpty();
    });
    
    return FormatUtils.isEmptyText(response) ? null :
             new JSONObject(response).optJSONArray("pedidos");
  }
      
  @Override
  public List<OrderData> fetchEvents() throws Exception
  {
    // Loads merchant tokens lazily when no sync has filled them yet.
    if (FormatUtils.isNull(merchantIds))
    {
      onBeforeSync();
    }
    
    List<OrderData> list = new ArrayList<>();
    
    for (String token : merchantIds)
    {
      // Request parameters for this merchant; the token is also what requestWithRetry sends as the
      // Bearer header.
      final JSONObject merchant = new JSONObject();
      merchant.put("token", token);
      merchant.put("realizado", 1);
      merchant.put("producao", 1);
      merchant.put("pronto", 1);
      
      final JSONArray orders = new JSONArray();
      
      // First query, with the realizado, producao and pronto flags.
      JSONArray pendingOrders = fetchOrders(merchant);
      
      if (!FormatUtils.isNull(pendingOrders))
      {
        pendingOrders.forEach(o ->
        {
          orders.put(o);
        });
      }
      
      // The second query reuses the same object, so it keeps the first three flags and adds
      // cancelado, finalizado and an empty data_atualizacao.
      merchant.put("cancelado", 1);
      merchant.put("finalizado", 1);
      merchant.put("data_atualizacao", "");
      
      JSONArray confirmedOrders = fetchOrders(merchant);
      
      if (!FormatUtils.isNull(confirmedOrders))
      {
        confirmedOrders.forEach(o ->
        {
          orders.put(o);
        });
      }
      
      // Each order becomes one event: id holds the merchant token (later the sale's source
      // company), label the order ref, type the mapped status, extra the created_at text and note
      // the full order JSON that fetchOrder parses back.
      orders.forEach(order ->
      {
        JSONObject jsonOrder = (JSONObject)order;
        OrderData record = new OrderData();
        record.setId(token);
        record.setLabel(jsonOrder.get("ref").toString());
        record.setType(toInternalStatus(jsonOrder.optString("status")));
        record.setExtra(jsonOrder.get("created_at").toString());
        record.setNote(jsonOrder.toString());
        record.setReference(name);
        list.add(record);
      });
    }
    
    return list;
  }
  
  @Override
  JsonObject fetchOrder(OrderData event)
  {
    try
    {
      // Rebuilds the order from the JSON saved in the event note by fetchEvents; a parse failure
      // is printed and yields null instead of throwing.
      return FormatUtils.parseJsonObject(event.getNote());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }
        
  @Override
  public Sale createSale(JsonObject order, String authKey, OrderData event)
    throws Exception
  {
    // Fills the sale that createSaleFrom passes to the callback; an IntegrationException thrown
    // here stops the build when ref, created_at or itens is missing or the address check fails.
    return createSaleFrom(authKey, sale ->
    {
      final String orderId =
        JsonUtils.getString(order, "ref");
      
      if (FormatUtils.isEmptyText(orderId))
      {
        throw new IntegrationException("Pedido sem informação. [REF]");
      }
      
      sale.setExternalCode(orderId);
      sale.setSourceCompany(event.getId());
        
      // An order with an endereco_de_entrega object is a delivery, one without it a withdrawal;
      // only deliveries get an address built, so a withdrawal never fails on address data.
      sale.setDeliveryType((FormatUtils.isNull(
        JsonUtils.getJsonObject(order, "endereco_de_entrega")) ?
          TransactionType.WITHDRAWAL : TransactionType.DELIVERY).toString());
      
      if (sale.isDelivery())
      {
        // include address to sale
      
        sale.setAddress(buildDeliveryAddress(order));
      }
      
      // A missing or unparsable valor_entrega counts as zero.
      BigDecimal deliveryFee =
        FormatUtils.parseDecimalOrZero(JsonUtils.
          getString(order, "valor_entrega"));
          
      applyTotal(sale, deliveryFee);
      
      // include customer to sale
          
      sale.setCustomer(buildCustomer(order));

      final String createdAt =
        JsonUtils.getString(order, "created_at");
        
      if (FormatUtils.isEmptyText(createdAt))
      {
        throw new IntegrationException("Pedido sem informação. [CREATED_AT]");
      }
      
      // created_at is parsed without milliseconds and reformatted; sale start and end get the same
      // value.
      sale.setSaleStart(FormatUtils.formatDateTime(
        FormatUtils.parseDateTimeNoMillis(createdAt)));          
      sale.setSaleEnd(sale.getSaleStart());
            
      final String deliveryDate =
        JsonUtils.getString(order, "data_agendamento");
                  
      // The scheduled date is optional and is set only when present.
      if (!FormatUtils.isEmptyText(deliveryDate))
      {
        sale.setDeliveryDate(FormatUtils.formatDateTime(
          FormatUtils.parseDateTimeNoMillis(deliveryDate)));
      }
      
      // include items to sale
      
      final JsonArray items = JsonUtils.getJsonArray(order, "itens");
          
      if (FormatUtils.isNull(items))
      {
        throw new IntegrationException("Pedido sem informação. [ITENS]");
      }
          
      // Items must be added before totals: addItems fills products and combos, then each product
      // gets its amount and each combo its totals.
      addItems(items, sale);
      
      sale.getProducts().forEach(this::calculateItemTotals);
      sale.getCombos().forEach(this::calculateOrderTotals);
      
      // include payment info
      
      applyPayment(order, sale);
      
      sale.setObservation(JsonUtils.getString(order, "obs"));
      
      applyAddress(sale, order, "ref");
    });  
  }
  
  /**
   * Sets the product amount to quantity times unitary value, rounded to cents; for example
   * quantity 3 and unitary value 4.50 give 13.50. Missing or unparsable numbers count as zero, so
   * an item with no quantity ends with an amount of 0.
   */
  private void calculateItemTotals(Product product)
  {
    product.getAttributes().forEach((a) ->
    {
      a.getValue().forEach(v ->
      {
        product.setPriceText(FormatUtils.roundToCents(
          FormatUtils.parseDecimalOrZero(product.getUnitaryValue()).
            add(FormatUtils.parseDecimalOrZero(v.getValue()))).toPlainString());
      });
    });
    
    product.getAdditionals().forEach((a) ->
    {
      product.setPriceText(FormatUtils.roundToCents(
        FormatUtils.parseDecimalOrZero(product.getUnitaryValue()).
          add(FormatUtils.parseDecimalOrZero(a.getValueText()))).toPlainString());
    });
    
    final BigDecimal productValue = FormatUtils.parseDecimalOrZero(product.getUnitaryValue());
    
    product.setAmountText(FormatUtils.roundToCents(
      FormatUtils.parseDecimalOrZero(product.getQuantity()).multiply(
                      productValue)).toPlainString());
  }
  
  /**
   * Runs item totals on each product of the combo and sums their unitary values into the combo's
   * unit total; the amount is that total times the combo quantity. For example products at 10.00
   * and 5.50 with combo quantity 2 give a total of 15.50 and an amount of 31.00.
   */
  private void calculateOrderTotals(Combo combo)
  {
    BigDecimal unitTotal = BigDecimal.ZERO;
    
    for (Product product : combo.getProducts())
    {
      calculateItemTotals(product);
      
      unitTotal = unitTotal.add(FormatUtils.parseDecimalOrZero(product.getUnitaryValue()));
    }
        
    final BigDecimal comboValue = FormatUtils.parseDecimalOrZero(combo.getQuantity());
            final BigDecimal comboUnitTotal = FormatUtils.roundToCents(unitTotal);
        
    combo.setTotalText(comboUnitTotal.toPlainString());
    
    combo.setAmountText(FormatUtils.roundToCents(
      comboValue.multiply(comboUnitTotal)).toPlainString());
  }
  
  /**
   * Builds a shipping address from endereco_de_entrega; throws when that object is missing or when
   * Address.isComplete rejects the result.
   */
  private Address buildDeliveryAddress(JsonObject order)
    throws Exception
  {
    final JsonObject address =
          JsonUtils.getJsonObject(order, "endereco_de_entrega");
          
    if (FormatUtils.isNull(address))
    {
      throw new IntegrationException("Pedido sem informação. [ENDERECO_DE_ENTREGA]");
    }
       
    Address addr = new Address();
      
    addr.setType(ChargeType.SHIPPING.toString());
    addr.setZipCode(JsonUtils.getString(address, "cep"));
    addr.setStreet(JsonUtils.getString(address, "logradouro"));
    addr.setNumber(JsonUtils.getString(address, "numero"));
    addr.setDistrict(JsonUtils.getString(address, "bairro"));
    addr.setCity(JsonUtils.getString(address, "cidade"));
    addr.setState(JsonUtils.getString(address, "uf"));
        
    // Coordinates come from the order itself, not from the address object, as one
    // latitude,longitude text; for example -23.5,-46.6 gives latitude -23.5 and longitude -46.6,
    // and text that does not split into exactly two parts is ignored.
    final String coordinates =
      JsonUtils.getString(order, "coordinates");
        
    if (!FormatUtils.isEmptyText(coordinates))
    {
      String[] coords = coordinates.split(",");
            
      if (coords.length == 2)
      {
        addr.setLatitude(coords[0]);
        addr.setLongitude(coords[1]);
      }
    }
          
    final String complement =
      JsonUtils.getString(address, "complemento");
    final String reference =
      JsonUtils.getString(address, "referencia");
        
    // Complement and reference go to appendNote instead of separate address fields.
    appendNote(addr, complement, reference);
          
    // verify if the address is not complete
          
    if (!addr.isComplete())
    {
      throw new IntegrationException("Pedido sem compatibilidade de endereço.");
    }
        
    return addr;
  }
  
  /**
   * Requires the usuario object and builds the customer from it.
   */
  private Customer buildCustomer(JsonObject order)
    throws IntegrationException
  {
    final JsonObject customer =
      JsonUtils.getJsonObject(order, "usuario");
            
    if (FormatUtils.isNull(customer))
    {
      throw new IntegrationException("Pedido sem informação. [USUARIO]");
    }
        
    String name =
      JsonUtils.getString(customer, "nome");
    String lastName =
      JsonUtils.getString(customer, "sobrenome");
        
    // The name is nome alone, sobrenome alone when nome is empty, or both joined by a space; for
    // example A and B give "A B".
    if (FormatUtils.isEmptyText(name))
    {
      name = lastName;
    }
    else if (!FormatUtils.isEmptyText(lastName))
    {
      name += " " + lastName;
    }
    
    String document =
      JsonUtils.getString(customer, "documentNumber");
    
    // When the customer has no documentNumber, the order-level cpf_cnpj is used.
    if (FormatUtils.isEmptyText(document))
    {
      document =
        JsonUtils.getString(order, "cpf_cnpj");
    }
            
    Customer cust = buildCustomer(name, null, document,
      JsonUtils.getString(customer, "telefone"));
              
    // The single telefone value serves as both phone and cell phone.
    cust.setCellPhone(cust.getPhone());
    
    return cust;
  }
    
  /**
   * Resets products and combos, then hands the items to the shared parser with the nome, cod_pdv,
   * quantidade and valor keys.
   */
  private void addItems(JsonArray items, Sale sale)
    throws Exception
  {
    sale.setProducts(new ArrayList<>());
    sale.setCombos(new ArrayList<>());
    
    addItems(sale, items, 
        "nome", "cod_pdv",
        "quantidade", "valor", null);
  }

  /**
   * Called for each item by the shared parser: the item's obs text is taken as serial numbers, and
   * its complementos array as attributes and additionals, read with the same key names as
   * top-level items.
   */
  @Override
  void fillItem(Product product, JsonObject jsonItem, boolean useComboPrice)
    throws Exception
  {
    final String serialNumber =
      JsonUtils.getString(jsonItem, "obs");
    
    // include serial number
    addSerialNumbers(product, serialNumber);
    
    // include complements
    addAttributesAndAdditionals(product, JsonUtils.getJsonArray(jsonItem, "complementos"),
        "nome", "cod_pdv", "valor", "quantidade", useComboPrice);
  }
          
  @Override
  protected String getCardProviderName()
  {
    return "ALLOY_DELIVERY";
  }
  
  /**
   * The final value is total plus delivery fee minus the three discounts; for example total 50.00,
   * fee 8.00 and discounts 5.00, 3.00 and 0 give a discount of 8.00 and a final value of 50.00.
   * Missing numbers count as zero.
   */
  private void applyPayment(JsonObject json, Sale docVenda)
    throws Exception
  {
    final BigDecimal valorTotal = FormatUtils.
      doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "total"));
    
    final BigDecimal valorEntrega = FormatUtils.
      doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "valor_entrega"));

    final BigDecimal valorDesconto = FormatUtils.
      doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "valor_desconto"));

    final BigDecimal valorDescontoEntrega = FormatUtils.
      doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "valor_desconto_entrega"));

    final BigDecimal valorDescontoPremio = FormatUtils.
      doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "valor_desconto_premio"));
    
    final BigDecimal desconto = valorDesconto.
      add(valorDescontoEntrega).add(valorDescontoPremio);

    final BigDecimal valorFinal = valorTotal.add(valorEntrega).subtract(desconto);
    
    docVenda.setDiscount(desconto.doubleValue());
    docVenda.setTotalValue(FormatUtils.roundToCents(valorFinal).doubleValue());
    docVenda.setExchangeFor(JsonUtils.getString(json, "troco"));
    
    final String paymentMethod = JsonUtils.getString(json, "meio_de_pagamento");
    final BigDecimal onlinePayment =
      FormatUtils.doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(json, "pagamento_online"));
    
    // A non-zero pagamento_online makes an online payment named after meio_de_pagamento; otherwise
    // Dinheiro or any change value means cash, and everything else is recorded as a credit payment
    // for the final value.
    if (!FormatUtils.isZeroDecimal(onlinePayment))
    {
      createNamedOnlinePayment(docVenda, paymentMethod, valorFinal.doubleValue());
    }
    else if ("Dinheiro".equals(paymentMethod) ||
               !FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(docVenda.getChangeValue())))
    {
      createMoneyPayment(docVenda, valorFinal.doubleValue());
    }
    else
    {
      createCreditPayment(docVenda, paymentMethod, valorFinal.doubleValue());
    }
  }
  
  /**
   * Maps the API's numeric status codes to internal names; codes 2 and 5 both mean CONFIRMED, and
   * any unknown code is returned unchanged.
   */
  public String toInternalStatus(String status)
  {
    switch (status)
    {
      default: return status;
      
      case "0": return "CANCELLED";
      case "1": return "PLACED";
      case "2": return "CONFIRMED";
      case "3": return "READY";
      case "4": return "DELIVERED";
      case "5": return "CONFIRMED";
    }
  }
  
  /**
   * Stores the internal status as the source status and derives a status id: 3 for CANCELLED, 2
   * for DELIVERED, 1 for the rest.
   */
  @Override
  public Sale applyStatus(Sale sale, String status)
  {
    final String orderStatus;
    
    if (isIgnoredStatus(status))
    {
      orderStatus = "3";
    }
    else if (isFinalized(status))
    {
      orderStatus = "2";
    }
    else
    {
      orderStatus = "1";
    }
    
    sale.setSourceStatus(status);
    sale.setStatusId(orderStatus);
    
    return sale;
  }
  
  /**
   * Sends a status change to the API. Cancelling is a single cancelaPedido call. Any other target
   * is reached through repeated changestatus calls, each moving the order one step; the number of
   * calls is the distance in getStatusSequence from the last known status to the target.
   */
  @Override
  public Sale applyStatusWithData(Sale sale, String status, JSONObject jsonData)
    throws Exception
  {
    final JSONObject data = new JSONObject();
    data.put("token", sale.getSourceCompany());
    
    if (jsonData != null)
    {
      data.put("justification", jsonData.optString("justification"));
    }
    
    if (isIgnoredStatus(status))
    {
      request("cancelaPedido?pedido_ref=" + sale.getExternalCode(), "POST", data);
      
      return applyStatus(sale, status);
    }
    
    String lastStatus = sale.getSourceStatus();
    
    // The stored sale, when found, gives a fresher last status than the one on the passed-in sale.
    Sale current = new SaleDao().findById(sale.getKey());
    
    if (!FormatUtils.isNull(current))
    {
      lastStatus = current.getSourceStatus();
    }
    
    int startIndex = 0;
    int finalStatus = 0;
    
    // Finds both positions in the sequence; for example from PLACED (0) to READY (2) gives two
    // calls. A target at or before the last status leaves fewer than one call and throws.
    for (int i = 0; i < getStatusSequence().size(); i++)
    {
      if (getStatusSequence().get(i).equals(lastStatus))
      {
        startIndex = i;
      }
      else
      if (getStatusSequence().get(i).equals(status))
      {
        finalStatus = i;
      }
    }
    
    int calls = finalStatus - startIndex;
    
    if (calls < 1)
    {
      throw new IntegrationException("Erro ao atualizar status do pedido.");
    }
    
    String realStatus = null;
    
    // Each response reports the order's actual status: the loop stops early when that status
    // matches the target or lies past it in the sequence, and an empty response simply goes on to
    // the next call.
    for (int i = 0; i < calls; i++)
    {
        String response =
          request("changestatus?pedido_ref=" + sale.getExternalCode(), "POST", data);
        
        if (!FormatUtils.isEmptyText(response))
        {
          JSONObject json = new JSONObject(response);
          
          realStatus = toInternalStatus(json.optString("status_pedido"));
          
          if (FormatUtils.isEmptyText(realStatus))
          {
            throw new IntegrationException("Erro ao atualizar status do pedido.");
          }
          
          if (realStatus.equals(status))
          {
            break;
          }
          
          int startIndex2 = 0;
    
          int finalStatus2 = 0;
          
          for (int j = 0; j < getStatusSequence().size(); j++)
          {
            if (realStatus.equals(getStatusSequence().get(j)))
            {
              startIndex2 = j;
            }
            
            if (status.equals(getStatusSequence().get(j)))
            {
              finalStatus2 = j;
            }
          }

          if (startIndex2 > finalStatus2)
          {
            break;
          }
        }
    }
    
    // The sale gets the status the API last reported, or the requested one if no response carried
    // a status.
    return applyStatus(sale, FormatUtils.isEmptyText(realStatus) ? status : realStatus);
  }
    
  @Override
  public String getExtraInfo()
  {
    return "CANCELLED";
  }
  
  @Override
  public boolean isIgnoredStatus(String status)
  {
    return "CANCELLED".equals(status);
  }
  
  @Override
  public boolean isActiveStatus(String status)
  {
    return "CONFIRMED".equals(status);
  }
  
  @Override
  public String getTrigger()
  {
    return "PLACED";
  }
  
  @Override
  public List<String> getExtraStatuses()
  {
    return Collections.singletonList("PLACED");
  }
  
  @Override
  public List<String> getStatusSequence()
  {
    // Step order that applyStatusWithData uses to count status-change calls; a new list is
    // returned on each call.
    return Arrays.asList("PLACED", "CONFIRMED", "READY", "DELIVERED", "CANCELLED");
  }
  
  @Override
  public boolean isFinalized(String status)
  {
    return Arrays.asList("DELIVERED", "CANCELLED").contains(status);
  }
  
  @Override
  public Map<String, OrderStatus2> getStatusConfigs()
  {
    // Maps each internal status to the shared status enum; READY covers both dispatched and
    // ready-for-pickup orders.
    return ImmutableMap.<String, OrderStatus2>builder()
        .put("PLACED", OrderStatus2.PLACED)
        .put("CONFIRMED", OrderStatus2.CONFIRMED)
        .put("READY", OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP)
        .put("DELIVERED", OrderStatus2.CONCLUDED)
        .put("CANCELLED", OrderStatus2.CANCELLED)
      .build();
  }
    
  @Override
  public void setIntegrationStatus(String authKey, IntegrationStatus listener)
    throws Exception
  {
    // Status cannot be changed for this integration, so every call throws.
    throw new Exception("Não é possível alterar o status da integração " + getDisplayName());
  }

  /**
   * Sends a request in up to three attempts, each with the token from the data as the Bearer
   * header and the configured integration token. An attempt ends the method once a status code
   * other than 0, 400 or 401 was recorded: a caught exception is rethrown, otherwise the response
   * is returned. If no attempt gets such a code, it throws an authentication error.
   */
  public String requestWithRetry(String url, String method, JSONObject data,
                                 Filter<String, Boolean> filter)
    throws Exception
  {
    // attempt authentication
      
    final AtomicInteger statusCode = new AtomicInteger();
      
    for (int i = 0; i < 3; i++)
    {
      final String token = FormatUtils.isNull(data) ? null : data.optString("token");
      
      // With no token in the data, onBeforeSync reloads the merchant tokens before the request is
      // sent.
      if (FormatUtils.isEmptyText(token))
      {
        onBeforeSync();
      }
      
      final Map headers = new HashMap();
      headers.put("Bearer", token);
      headers.put("integrador-token", config.getIntegrationToken());
      
      Exception ex = null;

      String json = null;
      
      try
      {
        json = sendRequest(getBaseUrl("https://api.alloy.al/api/delivery/"), url, method, data.toString(),
          headers, a -> a, filter, false, statusCode);
      }
      catch (Exception e)
      {
        ex = e;
      }
      
      // retry only when there was no response or an authentication error
        
      if (statusCode.get() != 0 && statusCode.get() != 401 && statusCode.get() != 400)
      {
        if (!FormatUtils.isNull(ex))
        {
          throw ex;
        }
        
        return json;
      }
    }
      
    throw new Exception("Erro ao autenticar a integração " + getDisplayName());
  }
  
  public String request(String url, String method, JSONObject data)
    throws Exception
  {
    // Same retry logic, with a filter that accepts any response.
    return requestWithRetry(url, method, data, r -> true);
  }
}
