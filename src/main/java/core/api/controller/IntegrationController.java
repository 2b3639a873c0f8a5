/*
 * Reads and sets a delivery integration's store status over a connection. Both methods look up the
 * integration by the request's source name, build a DeliveryIntegration from it and pass the
 * optional integration_id. Missing fields answer 422, and an unknown source or any exception
 * answers 409, with the exception message as the body.
 */
package core.api.controller;

import core.connection.Connection;
import core.beerpass.net.Integration;
import core.data.mongo.AppSessionDao;
import core.integration.DeliveryIntegration;
import core.integration.IntegrationFactory;
import core.integration.IntegrationStatus;
import core.integration.StoreInfo;
import core.messaging.Response;
import app.system.FormatUtils;
import org.json.JSONObject;

public class IntegrationController implements RestResource {
  /**
   * Recupera as informações do delivery (store info)
   */
  @Override
  public Response index(Connection conn, JSONObject data)  {
    if (!data.has("source") || data.isNull("source")) {
      return new Response(422, "Obrigatório informar a integração.");
    }

    // get(...).toString() also accepts a non-string source, such as a number, in its text form.
    final String name = data.get("source").toString();
    StoreInfo storeInfo;
    try {
      Integration integration = new AppSessionDao().findItemByName(name);
      if (FormatUtils.isNull(integration)) {
        return new Response(409, "Identificador de integração (" + name + ") inválido.");
      }

      final DeliveryIntegration deliveryIntegration = IntegrationFactory.createIntegration(integration);

      final String requestId = data.optString("integration_id");
      // When fetchStatus returns store info, the status becomes AUTH. When it returns null, the
      // auth mode from getAuthMode becomes the status of an otherwise empty StoreInfo.
      storeInfo = deliveryIntegration.fetchStatus(conn.getId(), requestId);
      if (FormatUtils.isNull(storeInfo)) {
        String status = deliveryIntegration.getAuthMode(conn.getId(), requestId);
        storeInfo = new StoreInfo();
        storeInfo.setIntegrationStatus(status);
      } else storeInfo.setIntegrationStatus(IntegrationStatus.AUTH.name());
    } catch (Exception e) {
      e.getStackTrace();
      return new Response(409, e.getMessage());
    }

    if (storeInfo == null) {
      return new Response(409, "Erro ao buscar as informações do estabelecimento na integração " + name + ".");
    }

    return new Response(200, new JSONObject().put("data", new JSONObject(storeInfo.toJson4())));
  }

  /**
   * Atualiza o status do estabelecimento no delivery
   */
  @Override
  public Response update(Connection conn, JSONObject data)  {
    if (!data.has("source") || data.isNull("source")) {
      return new Response(422, "Obrigatório informar a integração.");
    }

    if (!data.has("status") || data.isNull("status")) {
      return new Response(422, "Obrigatório informar o status.");
    }

    try {
      final String name = data.optString("source");
      Integration integration = new AppSessionDao().findItemByName(name);
      if (FormatUtils.isNull(integration)) {
        return new Response(409, "Identificador de integração (" + name + ") inválido.");
      }

      DeliveryIntegration deliveryIntegration = IntegrationFactory.createIntegration(integration);

      // A status that parse cannot read answers 409 without touching the integration.
      IntegrationStatus status = IntegrationStatus.parse(data.get("status").toString());
      if (status == null) return new Response(409, "Status inválido.");

      deliveryIntegration.setIntegrationStatus(data.optString("integration_id"), status);
    } catch (Exception e) {
      e.getStackTrace();
      return new Response(409, e.getMessage());
    }

    // Success answers 204 with an empty JSON body.
    return new Response(204, new JSONObject());
  }
}
