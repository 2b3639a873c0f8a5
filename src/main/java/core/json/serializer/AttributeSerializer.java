package core.json.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.OptionalAttribute;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * Serializador do tipo Attribute (Atributo) no formato JSON API.
 * 
 * <p>
 * Esta classe é responsável por serializar objetos Attribute para o formato JSON
 * API, incluindo suas propriedades, relacionamentos (opções de atributos) e
 * metadados.
 */
public class AttributeSerializer implements JsonSerializer<Attribute> {

	/**
	 * Serializa um objeto Attribute para JsonElement no formato JSON API.
	 * 
	 * <p>
	 * Estrutura de saída:
	 * 
	 * <pre>
	 * {@code
	 * {
	 * 	"type": "attribute",
	 * 	"id": "attr-id",
	 * 	"properties": { ... },
	 * 	"relationships": {
	 * 		"options": {
	 * 			"data": [
	 * 				{ "type": "attribute-option", "id": "...", "properties": {...} }
	 * 			]
	 * 		}
	 * 	}
	 * }
	 * }
	 * </pre>
	 * 
	 * @param src     o objeto Attribute a ser serializado
	 * @param typeOfT o tipo do objeto
	 * @param context o contexto de serialização
	 * @return JsonElement representando o atributo serializado
	 */
	public JsonElement toJsonElement( Attribute src, Type typeOfT, JsonSerializationContext context ) {
		// The relationships object is filled as option lists are found and attached to the root
		// only at the end, and only if it gained an entry. An attribute without options therefore
		// has no "relationships" key at all.
		JsonObject root = new JsonObject();
		JsonObject relationships = new JsonObject();

		JsonObject properties = new JsonObject();

		properties.addProperty( "name", src.getName() );
		properties.addProperty( "code", src.getCode() );
		properties.addProperty( "grid_id", src.getGridId() );
		properties.addProperty( "is_selected", src.isSelected() );
		// Gson stores a null value as JSON null, so nullable fields such as deleted_at keep their
		// key here. Whether that null is written out depends on the Gson instance's null handling.
		properties.addProperty( "deleted_at", src.getDeletedAt() );
		properties.addProperty( "is_invalid", src.isInvalid() );
		if( !src.getOptions().isEmpty() ) {
			JsonObject optionsRelation = new JsonObject();
			JsonArray optionsData = new JsonArray();

			for( AttributeOption modifier : src.getOptions() ) {
				JsonObject modifierJsonObjectElement = new JsonObject();
				JsonObject options_properties = new JsonObject();
				JsonObject options_relationships = new JsonObject();

				// Removed components become a relationship of the option itself, not of the
				// attribute. An option with none gets no "relationships" key.
				if( !modifier.getRemovedComponents().isEmpty() ) {
					JsonObject removedComponentsRelation = new JsonObject();
					JsonArray removedComponentsArray = new JsonArray();
					for( OptionalAttribute removedComponent : modifier.getRemovedComponents() ) {
						removedComponentsArray.add( removedComponent.toJsonElement() );
					}
					removedComponentsRelation.add( "data", removedComponentsArray );
					options_relationships.add( "removed-components", removedComponentsRelation );
				}

				if( options_relationships.size() > 0 ) {
					modifierJsonObjectElement.add( "relationships", options_relationships );
				}

				options_properties.addProperty( "name", modifier.getName() );
				options_properties.addProperty( "code", modifier.getCode() );
				options_properties.addProperty( "modifies_production_parameters", modifier.getModifiesProductionParameters() );
				// A null unitary_value leaves the key out entirely rather than writing null. Any
				// other value passes through BigDecimal and is emitted as a double.
				if( modifier.getUnitaryValue() != null ) {
					options_properties.addProperty( "unitary_value", new BigDecimal( modifier.getUnitaryValue() ).doubleValue() );
				}
				options_properties.addProperty( "is_selected", modifier.getSelected() );
				options_properties.addProperty( "is_invalid", modifier.getInvalid() );
				options_properties.addProperty( "deleted_at", modifier.getDeletedAt() );

				// Keys come out in insertion order, so each option reads relationships (when
				// present), then id, type and properties.
				modifierJsonObjectElement.addProperty( "id", modifier.getId() );
				modifierJsonObjectElement.addProperty( "type", "attribute-option" );
				modifierJsonObjectElement.add( "properties", options_properties );

				optionsData.add( modifierJsonObjectElement );
			}

			optionsRelation.add( "data", optionsData );
			relationships.add( "options", optionsRelation );
		}

		if( relationships.size() > 0 ) {
			root.add( "relationships", relationships );
		}

		// Root keys likewise come out as relationships (when present), then type, id and
		// properties.
		root.addProperty( "type", "attribute" );
		root.addProperty( "id", src.getId() );
		root.add( "properties", properties );

		return root;
	}

	/**
	 * Gson entry point. It returns exactly what toJsonElement builds, with typeOfT and context
	 * passed through unchanged.
	 */
	@Override
	public JsonElement serialize( Attribute src, Type typeOfT, JsonSerializationContext context ) {
		return this.toJsonElement( src, typeOfT, context );
	}

}
