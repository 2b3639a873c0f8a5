/*
 * Sends a sale's bonus data to this integration's gateway routes and merges each reply back into
 * the sale. Each sale hook picks an event route and calls sendBonusRequest, which builds the
 * payload from the sale and its stored add-info and posts it through the base class's
 * authenticating, retrying request path. setIntegration must be called first, since the route and
 * the add-info key both come from getName.
 */
package core.integration2;

import app.system.FormatUtils;
import core.config.model.User;
import core.invoice.model.Sale;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class BonusIntegration extends BaseIntegration implements SaleNotifier, SaleIntegration {

	private static BonusIntegration instance;

	/**
	 * The lock is taken only while no instance exists, and the second null check stops two threads
	 * that both saw null from each creating one.
	 */
	public static BonusIntegration getInstance() {
		if (instance == null) {
			synchronized (BonusIntegration.class) {
				if (instance == null) {
					instance = new BonusIntegration();
				}
			}
		}

		return instance;
	}

	public JSONObject sendBonusRequest(String event, Sale sale) throws Exception {
		JSONObject payload = new JSONObject();
		// When the sale has no add-info under this name, the bonus fields are left out of the
		// payload and the reply is not saved back.
		JSONObject info = sale.getIntegrationAddinfoObject(getName());

		if (!FormatUtils.isNull(info)) {
			boolean vai_utilizar_bonus = info.optBoolean("vai_utilizar_bonus");

			payload.put("vai_utilizar_bonus", vai_utilizar_bonus);
			payload.put("restricao_horario", info.optBoolean("restricao_horario"));
			payload.put("customer_id", info.optString("customer_id"));
			payload.put("campanha_id", info.optString("campanha_id"));
			payload.put("pin_master", info.optBoolean("pin_master"));
			payload.put("bonus_id", info.optString("bonus_id"));
			payload.put("order_id", info.optString("order_id"));
			payload.put("sms", info.optString("pin"));
			// Bonus ids are sent only when a bonus will be used; otherwise an empty string is
			// sent.
			payload.put("ids_bonus", vai_utilizar_bonus ? info.optString("ids_bonus") : "");
		}

		User seller = sale.getSeller();
		String sellerName;

		// The seller name falls back from the seller to the sale source, then to the source tap,
		// and last to the app name.
		if (FormatUtils.isNull(seller)) {
			sellerName = sale.getSource();

			if (FormatUtils.isEmptyText(sellerName)) {
				sellerName = sale.getSourceTap();
			}

		} else {
			sellerName = seller.getName();
		}

		payload.put("nome_vendedor", FormatUtils.isEmptyText(sellerName) ? sale.getAppName() : sellerName);
		payload.put("nome_consumidor", sale.getCustomer().getName());
		payload.put("celular_consumidor", sale.getCustomer().getCellphone());
		payload.put("customer_cel", sale.getCustomer().getCellphone());

		BigDecimal totalValue = FormatUtils.parseDecimalOrZero(sale.getTotalValueText());

		// Gross adds the general discount back onto the net total: a total text of 90.00 and a
		// discount of 10 give 100.0.
		payload.put("valor_bruto", totalValue.add(FormatUtils.doubleToDecimalOrZero(sale.getGeneralDiscount())).doubleValue());
		payload.put("total_venda_liquida", totalValue.doubleValue());
		payload.put("qtd_total_itens", FormatUtils.parseDecimalOrZero(sale.getProductsQuantityTotal()).intValue());
		payload.put("bonus_resgatado", sale.getGeneralDiscount());
		payload.put("nr_pedido", sale.getOfflineCode());

		// The event resolves to the route api/<slugified name>/<event>; an ApiException from the
		// gateway is passed straight out without a retry.
		JSONObject response = post(event, payload);

		if (!FormatUtils.isNull(info)) {
			Map<String, Object> responseMap = info.toMap();

			// Keys in the reply overwrite add-info keys of the same name.
			responseMap.putAll(response.toMap());
			sale.putIntegrationAddinfoObject(getName(), new JSONObject(responseMap));
		}

		return response;
	}

	@Override
	public Sale startSale(Sale sale) throws Exception {
		return sale;
	}

	@Override
	public Sale confirmSale(Sale sale) throws Exception {
		sendBonusRequest("finish-purchase", sale);

		return sale;
	}

	@Override
	public Sale cancelSale(Sale sale) throws Exception {
		sendBonusRequest("cancel-bonus", sale);

		return sale;
	}

	@Override
	public Sale send(Sale sale) throws Exception {
		// Sales that are still open or flagged delivery-end-after are returned without a request.
		if (sale.isStatusOpen() || sale.isDeliveryEndAfter()) {
			return sale;
		}

		sendBonusRequest("register-sale", sale);

		return sale;
	}

	@Override
	public Sale sendAsync(Sale sale) throws Exception {
		return sale;
	}

}
