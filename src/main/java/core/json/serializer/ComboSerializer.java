/*
 * Builds a JSON API style resource for a Combo. Scalar fields go into "properties", optional
 * "print-points" and "products" relationships are added next, and the top-level type and id are
 * written last. Decimal text fields are turned into doubles through BigDecimal. Print points are
 * built inline from their id strings, and each product is rendered by its own toJsonElement. The
 * Gson context and type arguments are passed along but never read, so the output depends only on
 * the Combo.
 */
package core.json.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Combo;
import core.invoice.model.Product;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * Serializador do tipo Combo no formato JSON API.
 * 
 * <p>
 * Esta classe é responsável por serializar objetos Combo para o formato JSON
 * API, incluindo suas propriedades, relacionamentos (produtos, print-points)
 * e metadados.
 */
public class ComboSerializer implements JsonSerializer<Combo> {

	/**
	 * Serializa um objeto Combo para JsonElement no formato JSON API.
	 * 
	 * <p>
	 * Estrutura de saída:
	 * 
	 * <pre>
	 * {@code
	 * {
	 * 	"type": "combo",
	 * 	"id": "combo-id",
	 * 	"properties": { ... },
	 * 	"relationships": {
	 * 		"products": {
	 * 			"data": [...]
	 * 		},
	 * 		"print-points": {
	 * 			"data": [...]
	 * 		}
	 * 	}
	 * }
	 * }
	 * </pre>
	 * 
	 * @param src     o objeto Combo a ser serializado
	 * @param typeOfT o tipo do objeto
	 * @param context o contexto de serialização
	 * @return JsonElement representando o combo serializado
	 */
	public JsonElement toJsonElement( Combo src, Type typeOfT, JsonSerializationContext context ) {
		JsonObject root = new JsonObject();
		JsonObject relationships = new JsonObject();
		JsonObject properties = new JsonObject();

		properties.addProperty( "order", src.getOrder() );
		properties.addProperty( "code", src.getCode() );
		properties.addProperty( "name", src.getName() );
		// Amount, unitary value and total value arrive as text. BigDecimal parses each one exactly
		// and doubleValue converts it, so "2.50" is written as the number 2.5. Text that is null
		// or not a decimal makes the constructor throw, which aborts the whole serialization.
		properties.addProperty( "amount", new BigDecimal( src.getAmountText() ).doubleValue() );
		properties.addProperty( "unitary_value", new BigDecimal( src.getUnitaryValueText() ).doubleValue() );
		properties.addProperty( "total_value", new BigDecimal( src.getTotalValueText() ).doubleValue() );
		properties.addProperty( "flg_separate_print", src.isFlgSeparatePrint() );
		properties.addProperty( "integration_sale_product_id", src.getIntegrationSaleProductId() );
		properties.addProperty( "offline_sale_product_id", src.getOfflineSaleProductId() );
		properties.addProperty( "category_id", src.getCategoryId() );
		properties.addProperty( "is_invalid", src.isInvalid() );
		properties.addProperty( "deleted_at", src.getDeletedAt() );
		properties.addProperty( "seller_cancel_id", src.getSellerCancelId() );
		properties.addProperty( "flg_charge_service_fee", src.getChargeServiceFeeValue() );
		properties.addProperty( "flg_stock_control", src.isFlgStockControl() );
		properties.addProperty( "canceled_at", src.getCanceledAt() );
		properties.addProperty( "included_at", src.getIncludedAt() );
		properties.addProperty( "voucher_code", src.getVoucherCode() );
		properties.addProperty( "voucher_origin", src.getVoucherOrigin() );
		properties.addProperty( "promotion_id", src.getPromotionId() );
		properties.addProperty( "promotion_name", src.getPromotionName() );
		properties.addProperty( "prize_promotion_id", src.getPrizePromotionId() );
		properties.addProperty( "card_source", src.getCardSource() );
		properties.addProperty( "card_name", src.getCardName() );
		properties.addProperty( "card_number", src.getCardNumber() );
		properties.addProperty( "card_identifier", src.getCardIdentifier() );
		properties.addProperty( "card_transaction_id", src.getCardTransactionId() );
		properties.addProperty( "card_confirm_transaction_id", src.getCardConfirmTransactionId() );
		properties.addProperty( "charge_additionals_from", src.getChargeAdditionalsFrom() );

		// Print points are plain id strings, and each one becomes a stub resource of type
		// "print-point". When the list is empty, the relationship is left out entirely rather than
		// written with an empty data array.
		if( !src.getPrintPoints().isEmpty() ) {
			JsonObject printPoints = new JsonObject();
			JsonArray data = new JsonArray();
			for( String printPointId : src.getPrintPoints() ) {
				JsonObject object = new JsonObject();
				JsonObject attributes = new JsonObject();
				// The cast picks the String overload of addProperty, which stores a JSON null for
				// a null value. Every print point therefore carries "deleted_at": null.
				attributes.addProperty( "deleted_at", (String)null );
				object.addProperty( "id", printPointId );
				object.addProperty( "type", "print-point" );
				object.add( "properties", attributes );
				data.add( object );
			}
			printPoints.add( "data", data );
			relationships.add( "print-points", printPoints );
		}

		if( !src.getProducts().isEmpty() ) {
			JsonObject products = new JsonObject();
			JsonArray data = new JsonArray();
			for( Product product : src.getProducts() ) {
				// Rendering is delegated to each product, so the nested shape is whatever
				// Product.toJsonElement returns.
				data.add( product.toJsonElement() );
			}
			products.add( "data", data );
			relationships.add( "products", products );
		}

		// An empty relationships object is not written, so a combo with no print points and no
		// products has no "relationships" key. When it is present, JsonObject keeps insertion
		// order, so it appears before type, id and properties in the output.
		if( relationships.size() > 0 ) {
			root.add( "relationships", relationships );
		}

		root.addProperty( "type", "combo" );
		root.addProperty( "id", src.getId() );
		root.add( "properties", properties );

		return root;
	}

	@Override
	public JsonElement serialize( Combo src, Type typeOfT, JsonSerializationContext context ) {
		// Gson calls this entry point. It forwards its arguments unchanged to toJsonElement, which
		// callers can also invoke directly.
		return toJsonElement( src, typeOfT, context );
	}
}
