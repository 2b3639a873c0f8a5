/*
 * Builds outbound messages and dispatches them without waiting. Every method fills a
 * MessageBuilderCore with a type, an action and a body, sometimes a code, then hands the built
 * message to a new MessageDispatchThread and starts it at once, so the caller returns before
 * delivery and sees no errors from it. The action slot carries a per-kind value such as a floor,
 * customer id or wave id. Routing on the dispatcher goes through setTarget with a schema,
 * setDestination with a terminal id, or a numeric filter id.
 */
package app.system;

import com.google.gson.JsonObject;

import core.constants.MessageAction;
import core.constants.MessageType;
import core.data.model.message.MessageBuilderCore;
import core.async.MessageDispatchThread;

public class MessageSender {
	
	/**
	 * Passes null for both schema and filter id, so the dispatcher receives null in both setters.
	 */
	public static void sendDelivery(final String target, final JsonObject body, final String messageCode) {
		sendDeliveryTo(null, target, body, messageCode, null);
	}

	/**
	 * The only method whose filter id and code both come from the caller; either may be null.
	 */
	public static void sendDeliveryTo(final String schema, final String target, final JsonObject body, final String messageCode, final Integer filterId) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.DELIVERY.toString());
		messageBuilder.setAction(target);
		messageBuilder.setBody(body);
		messageBuilder.setCode(messageCode);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.setFilterId(filterId)
			.start();
	}
	
	public static void sendCustomerService(final String schema, final String customerId, final JsonObject body) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.CUSTOMER_SERVICE.toString());
		messageBuilder.setAction(customerId);
		messageBuilder.setBody(body);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	public static void sendTable(final String schema, final String floor, final JsonObject body) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.TABLE.toString());
		messageBuilder.setAction(floor);
		messageBuilder.setBody(body);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	/**
	 * No target, destination or filter id is set, so routing is left entirely to
	 * MessageDispatchThread.
	 */
	public static void sendIntegrationBarcode(final JsonObject barcode) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.INTEGRATION_BARCODE.toString());
		messageBuilder.setAction(MessageAction.NEW.name());
		messageBuilder.setBody(barcode);
		
		new MessageDispatchThread(messageBuilder.build()).start();
	}
	
	public static void sendCustomerServiceWave(final String schema, final String floor, final JsonObject data) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.CUSTOMER_SERVICE_WAVE.toString());
		messageBuilder.setAction(floor);
		messageBuilder.setBody(data);
		// The code is fixed here rather than taken from a parameter.
		messageBuilder.setCode("PDV");
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	public static void sendKds(final String schema, final String waveId, final JsonObject data) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.KDS.toString());
		messageBuilder.setAction(waveId);
		messageBuilder.setBody(data);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	public static void sendCompany(final String schema, final String payload, final JsonObject body) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.COMPANY.name());
		messageBuilder.setAction(payload);
		messageBuilder.setBody(body);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	/**
	 * Routes by terminal id through setDestination rather than by schema, with a fixed filter id
	 * and an empty body, so the action alone carries the meaning.
	 */
	public static void sendPosStatusUpdate(final String terminalId) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.POS.name());
		messageBuilder.setAction(MessageAction.UPDATE_POS_STATUS.name());
		messageBuilder.setBody(new JsonObject());
		
		new MessageDispatchThread(messageBuilder.build())
			.setDestination(terminalId)
			.setFilterId(31)
			.start();
	}
	
	/**
	 * Has neither a schema nor a filter id, and sends an empty body.
	 */
	public static void sendKdsStatusUpdate() {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.KDS.name());
		messageBuilder.setAction(MessageAction.UPDATE_KDS_STATUS.name());
		messageBuilder.setBody(new JsonObject());
		
		new MessageDispatchThread(messageBuilder.build())
			.start();
	}
	
	/**
	 * Sent with a fixed filter id and no schema or destination.
	 */
	public static void sendSyncStart() {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.SERVER.name());
		messageBuilder.setAction(MessageAction.SYNC_START.name());
		messageBuilder.setBody(new JsonObject());
		
		new MessageDispatchThread(messageBuilder.build())
			.setFilterId(32)
			.start();
	}
	
	/**
	 * Same shape as sendCustomerUpdated, but it also sets a fixed filter id.
	 */
	public static void sendStockUpdated(final String schema, final JsonObject data) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.STOCK.name());
		messageBuilder.setAction(MessageAction.UPDATED.name());
		messageBuilder.setBody(data);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.setFilterId(33)
			.start();
	}
	
	public static void sendCustomerUpdated(final String schema, final JsonObject data) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageType.CUSTOMER.name());
		messageBuilder.setAction(MessageAction.UPDATED.name());
		messageBuilder.setBody(data);
		
		new MessageDispatchThread(messageBuilder.build())
			.setTarget(schema)
			.start();
	}
	
	/**
	 * Routing uses setDestination, so target names a destination rather than a schema.
	 */
	public static void sendAppUpdated(final String target, final JsonObject data) {
		final var messageBuilder = new MessageBuilderCore();
		
		messageBuilder.setType(MessageAction.APP.name());
		messageBuilder.setAction(MessageAction.UPDATED.name());
		messageBuilder.setBody(data);
		
		new MessageDispatchThread(messageBuilder.build())
			.setDestination(target)
			.start();
	}
	
}
