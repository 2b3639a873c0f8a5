/*
 * Builds a JSON API style resource for a Product. Scalar fields go into "properties", and each
 * non-empty collection or present unit of measure becomes an entry under "relationships". Print
 * points and additionals are built inline, while attributes and removed components are rendered by
 * their own toJsonElement methods. Price lists are not read from the product being serialized: a
 * ProductDao lookup by the same id supplies them, and the serialized product's price_list_id only
 * decides which entry is marked selected. The Gson context and type arguments are never read.
 */
package core.json.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.data.mongo.ProductDao;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.OptionalAttribute;
import core.invoice.model.Product;
import core.invoice.model.UnitOfMeasure;
import core.data.model.pricing.PriceList2;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * Serializador do tipo Product no formato JSON API.
 * 
 * <p>
 * Esta classe é responsável por serializar objetos Product para o formato JSON
 * API, incluindo suas propriedades, relacionamentos (atributos, aditivos,
 * price lists, etc.) e metadados.
 */
public class ProductSerializer implements JsonSerializer<Product> {

	/**
	 * Serializa um objeto Product para JsonElement no formato JSON API.
	 * 
	 * <p>
	 * Estrutura de saída:
	 * 
	 * <pre>
	 * {@code
	 * {
	 * 	"type": "product",
	 * 	"id": "product-id",
	 * 	"properties": { ... },
	 * 	"relationships": {
	 * 		"attributes": {
	 * 			"data": [...]
	 * 		},
	 * 		"additionals": {
	 * 			"data": [...]
	 * 		},
	 * 		"price_lists": {
	 * 			"data": [...]
	 * 		}
	 * 	}
	 * }
	 * }
	 * </pre>
	 * 
	 * @param src     o objeto Product a ser serializado
	 * @param typeOfT o tipo do objeto
	 * @param context o contexto de serialização
	 * @return JsonElement representando o produto serializado
	 */
	public JsonElement toJsonElement( Product src, Type typeOfT, JsonSerializationContext context ) {
		JsonObject root = new JsonObject();
		JsonObject relationships = new JsonObject();

		JsonObject properties = new JsonObject();

		properties.addProperty( "order", src.getOrder() );
		properties.addProperty( "code", src.getCode() );
		properties.addProperty( "name", src.getName() );
		properties.addProperty( "amount", FormatUtils.parseDoubleOrZero( src.getAmountText() ) );
		// Both "discount" and "discount_value" carry the same getDiscountValue result, so either
		// key gives a consumer the same number.
		properties.addProperty( "discount", src.getDiscountValue() );
		properties.addProperty( "discount_value", src.getDiscountValue() );
		properties.addProperty( "discount_percentage", src.getDiscountPercentage() );
		properties.addProperty( "unitary_value", FormatUtils.parseDoubleOrZero( src.getUnitaryValueText() ) );
		// Null total text writes 0. Any other text is parsed exactly by BigDecimal and converted,
		// so "10.00" becomes 10.0; text that is not a decimal makes the constructor throw.
		properties.addProperty( "total_value", src.getTotalValueText() == null ? 0 : new BigDecimal( src.getTotalValueText() ).doubleValue() );
		properties.addProperty( "flg_separate_print", src.isFlgSeparatePrint() );
		properties.addProperty( "integration_sale_product_id", src.getIntegrationSaleProductId() );
		properties.addProperty( "offline_sale_product_id", src.getOfflineSaleProductId() );
		properties.addProperty( "unit_of_measure", src.getUnitForDisplay() );
		properties.addProperty( "is_invalid", src.isInvalid() );
		properties.addProperty( "composition_type", src.getCompositionType() );
		properties.addProperty( "category_id", src.getCategoryId() );
		properties.addProperty( "deleted_at", src.getDeletedAt() );
		properties.addProperty( "seller_cancel_id", src.getSellerCancelId() );
		properties.addProperty( "flg_charge_service_fee", src.getChargeServiceFeeValue() );
		properties.addProperty( "flg_stock_control", src.isFlgStockControl() );
		properties.addProperty( "print_label", src.isPrintLabel() );
		properties.addProperty( "canceled_at", src.getCanceledAt() );
		properties.addProperty( "included_at", src.getIncludedAt() );
		properties.addProperty( "voucher_code", src.getVoucherCode() );
		properties.addProperty( "voucher_origin", src.getVoucherOrigin() );
		properties.addProperty( "promotion_id", src.getPromotionId() );
		properties.addProperty( "promotion_name", src.getPromotionName() );
		properties.addProperty( "prize_promotion_id", src.getPrizePromotionId() );
		properties.addProperty( "promotion_item_index", src.getPromotionItemIndex() );
		properties.addProperty( "flg_cumulative_promotion", src.getFlgCumulativePromotion() );
		properties.addProperty( "card_source", src.getCardSource() );
		properties.addProperty( "card_name", src.getCardName() );
		properties.addProperty( "card_number", src.getCardNumber() );
		properties.addProperty( "card_identifier", src.getCardIdentifier() );
		properties.addProperty( "card_transaction_id", src.getCardTransactionId() );
		properties.addProperty( "card_confirm_transaction_id", src.getCardConfirmTransactionId() );
		properties.addProperty( "price_list_id", src.getPriceListId() );
		properties.addProperty( "price_list_product_id", src.getPriceListProductId() );
		properties.addProperty( "charge_additionals_from", src.getChargeAdditionalsFrom() );

		// Observations are written as a string array only when the list is non-empty. An empty
		// list leaves the "observation" key out rather than writing [].
		if( !src.getObservations().isEmpty() ) {
			JsonArray array = new JsonArray();
			for( String obs : src.getObservations() ) {
				array.add( obs );
			}
			properties.add( "observation", array );
		}

		// Unlike the other relationships, "units-of-measure" holds a single object under "data"
		// rather than an array, since the product exposes a single unit.
		if( src.getUnitOfMeasure() != null ) {
			JsonObject unitOfMeasure = new JsonObject();
			JsonObject object = new JsonObject();
			JsonObject attributes = new JsonObject();

			UnitOfMeasure uofm = src.getUnitOfMeasure();
			attributes.addProperty( "name", uofm.getName() );
			attributes.addProperty( "symbol", uofm.getSymbol() );
			attributes.addProperty( "type", uofm.getType() );
			attributes.addProperty( "decimal_places", uofm.getDecimalPlaces() );
			attributes.addProperty( "calculate_area", uofm.isCalculateArea() );

			object.addProperty( "id", uofm.getId() );
			object.addProperty( "type", "units-of-measure" );
			object.add( "properties", attributes );

			unitOfMeasure.add( "data", object );
			relationships.add( "units-of-measure", unitOfMeasure );
		}

		// Each print-point id string becomes a stub "print-point" resource. The String-cast
		// overload gives it a JSON null deleted_at.
		if( !src.getPrintPoints().isEmpty() ) {
			JsonObject printPoints = new JsonObject();
			JsonArray data = new JsonArray();
			for( String printPointId : src.getPrintPoints() ) {
				JsonObject object = new JsonObject();
				JsonObject attributes = new JsonObject();
				attributes.addProperty( "deleted_at", (String)null );
				object.addProperty( "id", printPointId );
				object.addProperty( "type", "print-point" );
				object.add( "properties", attributes );
				data.add( object );
			}
			printPoints.add( "data", data );
			relationships.add( "print-points", printPoints );
		}

		// Attributes, and removed components further down, delegate to each element's own
		// toJsonElement, so their nested shape is defined there, not here.
		if( !src.getAttributes().isEmpty() ) {
			JsonObject attrRelation = new JsonObject();
			JsonArray attrData = new JsonArray();
			for( Attribute at : src.getAttributes() ) {
				attrData.add( at.toJsonElement() );
			}
			attrRelation.add( "data", attrData );
			relationships.add( "attributes", attrRelation );
		}

		if( !src.getAdditionals().isEmpty() ) {
			JsonObject additionalRelation = new JsonObject();
			JsonArray addiData = new JsonArray();
			for( Additional ad : src.getAdditionals() ) {
				JsonObject objado = new JsonObject();
				JsonObject propado = new JsonObject();
				propado.addProperty( "name", ad.getName() );
				// Amount, unitary value and total value text of each additional is parsed with
				// BigDecimal without a null guard. Every additional must therefore carry decimal
				// text in all three fields, or serialization throws.
				propado.addProperty( "amount", new BigDecimal( ad.getAmountText() ).doubleValue() );
				propado.addProperty( "unitary_value", new BigDecimal( ad.getUnitaryValueText() ).doubleValue() );
				propado.addProperty( "total_value", new BigDecimal( ad.getTotalValueText() ).doubleValue() );
				propado.addProperty( "is_selected", ad.isSelected() );
				propado.addProperty( "flg_stock_control", ad.isFlgStockControl() );
				propado.addProperty( "deleted_at", ad.getDeletedAt() );

				objado.addProperty( "id", ad.getId() );
				objado.addProperty( "type", "additional" );
				objado.add( "properties", propado );
				addiData.add( objado );
			}
			additionalRelation.add( "data", addiData );
			relationships.add( "additionals", additionalRelation );
		}

		if( !src.getRemovedComponents().isEmpty() ) {
			JsonObject removedComponentsRelation = new JsonObject();
			JsonArray removedComponentsData = new JsonArray();
			for( OptionalAttribute modifier : src.getRemovedComponents() ) {
				removedComponentsData.add( modifier.toJsonElement() );
			}
			removedComponentsRelation.add( "data", removedComponentsData );
			relationships.add( "removed-components", removedComponentsRelation );
		}

		// As listas de preço vêm do produto persistido, não do item serializado.
		ProductDao productDao = new ProductDao();
		// A new ProductDao is created and queried on every call, so serializing many products
		// performs one lookup per product. The "price_lists" relationship is omitted when
		// FormatUtils.isNull reports the lookup result as null or when the stored product has no
		// price lists.
		Product currentProduct = productDao.findById( src.getId() );

		if( !FormatUtils.isNull( currentProduct ) && !currentProduct.getPriceLists().isEmpty() ) {
			JsonObject priceListsRelation = new JsonObject();
			JsonArray priceListsData = new JsonArray();
			for( PriceList2 priceList : currentProduct.getPriceLists() ) {
				JsonObject priceListJsonObjectElement = new JsonObject();
				priceListJsonObjectElement.addProperty( "price_list_id", priceList.getPriceListId() );
				priceListJsonObjectElement.addProperty( "price_list_product_id", priceList.getPriceListProductId() );
				priceListJsonObjectElement.addProperty( "start_value", priceList.getStartValue() );
				priceListJsonObjectElement.addProperty( "start_from", priceList.isStartFrom() );
				// An entry is selected only when its price list id is non-empty text and equals
				// the serialized product's price_list_id. For example, with stored ids "A" and "B"
				// and a src id of "B", only "B" is marked true. Because equals is called on the
				// stored id, a null src id yields false for every entry.
				priceListJsonObjectElement.addProperty( "is_selected", !FormatUtils.isEmptyText( priceList.getPriceListId() ) && priceList.getPriceListId().equals( src.getPriceListId() ) );
				priceListJsonObjectElement.addProperty( "flg_eligible_wholesale", priceList.getEligibleWholesale() );
				priceListJsonObjectElement.addProperty( "unitary_value", priceList.getUnitaryValue() );
				priceListJsonObjectElement.addProperty( "wholesale_value", priceList.getWholesaleValue() );
				priceListJsonObjectElement.addProperty( "wholesale_amount", priceList.getWholesaleAmount() );
				priceListJsonObjectElement.addProperty( "deleted_at", priceList.getDeletedAt() );

				// Each price list becomes a "price-list-product" resource whose id is the entry's
				// own id and whose properties are the fields above. The relationship key
				// "price_lists" uses an underscore, unlike the hyphenated keys used elsewhere.
				JsonObject priceListAsProductPropertiesElement = new JsonObject();
				priceListAsProductPropertiesElement.addProperty( "id", priceList.getId() );
				priceListAsProductPropertiesElement.addProperty( "type", "price-list-product" );
				priceListAsProductPropertiesElement.add( "properties", priceListJsonObjectElement );
				priceListsData.add( priceListAsProductPropertiesElement );
			}
			priceListsRelation.add( "data", priceListsData );
			relationships.add( "price_lists", priceListsRelation );
		}

		// When no relationship was added, the key is left out. When it is present, insertion order
		// puts it before type, id and properties.
		if( relationships.size() > 0 ) {
			root.add( "relationships", relationships );
		}

		root.addProperty( "type", "product" );
		root.addProperty( "id", src.getId() );
		root.add( "properties", properties );

		return root;
	}

	@Override
	public JsonElement serialize( Product src, Type typeOfT, JsonSerializationContext context ) {
		// Gson entry point that forwards to toJsonElement, where all the work is done.
		return toJsonElement( src, typeOfT, context );
	}
}
