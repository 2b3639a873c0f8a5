package core.json.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.OptionalAttribute;

import java.lang.reflect.Type;

/**
 * Serializador do tipo RemovedComponent (Componente Removido) no formato JSON
 * API.
 * 
 * <p>
 * Esta classe é responsável por serializar objetos OptionalAttribute que
 * representam componentes removidos de um produto para o formato JSON API.
 */
public class RemovedComponentSerializer implements JsonSerializer<OptionalAttribute> {

	/**
	 * Serializa um objeto OptionalAttribute (Removed Component) para JsonElement.
	 * 
	 * <p>
	 * Estrutura de saída:
	 * 
	 * <pre>
	 * {@code
	 * {
	 * 	"type": "removed-component",
	 * 	"id": "comp-id",
	 * 	"properties": {
	 * 		"name": "Nome do componente",
	 * 		"is_selected": true
	 * 	}
	 * }
	 * }
	 * </pre>
	 * 
	 * @param src     o objeto OptionalAttribute (Removed Component) a ser
	 *                serializado
	 * @param typeOfT o tipo do objeto
	 * @param context o contexto de serialização
	 * @return JsonElement representando o componente removido serializado
	 */
	public JsonElement toJsonElement( OptionalAttribute src, Type typeOfT, JsonSerializationContext context ) {
		// Flat resource: no relationships key is ever added, and only name and is_selected are
		// written. Keys appear as type, id and properties, in that order.
		JsonObject root = new JsonObject();

		JsonObject properties = new JsonObject();

		properties.addProperty( "name", src.getName() );
		properties.addProperty( "is_selected", src.isSelected() );

		root.addProperty( "type", "removed-component" );
		root.addProperty( "id", src.getId() );
		root.add( "properties", properties );

		return root;
	}

	/**
	 * Gson entry point. It returns exactly what toJsonElement builds, with typeOfT and context
	 * passed through unchanged.
	 */
	@Override
	public JsonElement serialize( OptionalAttribute src, Type typeOfT, JsonSerializationContext context ) {
		return this.toJsonElement( src, typeOfT, context );
	}

}
