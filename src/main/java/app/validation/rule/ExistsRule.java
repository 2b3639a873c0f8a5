package app.validation.rule;

import com.mongodb.client.model.Filters;

import core.maintenance.DatabaseConnection;

/**
 * Fails unless some document in the named collection holds the value. The constructor parameter is
 * "collection" or "collection,field".
 */
public class ExistsRule implements Rule {

	private String collectionName;
	private String fieldName;

	public ExistsRule(String param) {
		// "users,email" gives collection "users" and lookup field "email"; without a comma the
		// field passed to validate is used.
		String[] split = param.split(",");
		this.collectionName = split.length < 1 ? null : split[0];
		this.fieldName = split.length < 2 ? null : split[1];
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		return existsInCollection(fieldName, value) ? null : String.format("O campo %s deve ter um valor em %s", fieldName, collectionName);
	}

	private boolean existsInCollection(String fieldName, Object value) {
		// Without a collection name the lookup reports no match, so the value fails.
		if (collectionName == null || collectionName.isEmpty()) {
			System.out.println("Collection name esta indefinido. Esta faltando na model?");
			return false;
		}

		// limit(1) stops at the first match, since only existence matters. A new
		// DatabaseConnection is created on every call.
		return new DatabaseConnection()
				.getCollection2(collectionName)
				.find(Filters.eq(this.fieldName != null ? this.fieldName : fieldName, value)) //
				.limit(1)
				.iterator()
				.hasNext();
	}
}
