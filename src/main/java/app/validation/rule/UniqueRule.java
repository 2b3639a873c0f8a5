package app.validation.rule;

import com.mongodb.client.model.Filters;

import core.maintenance.DatabaseConnection;

import java.util.regex.Pattern;

/**
 * Fails when another document in the collection already holds the value, leaving out the one whose
 * _id equals excludedId.
 */
public class UniqueRule implements Rule {

	private String collectionName;
	private String excludedId;
	private boolean ignoreCase;

	/**
	 * ModelValidator passes the model's label as the collection and its key as excludedId, so a
	 * record doesn't conflict with itself when saved again.
	 */
	public UniqueRule(String collectionName, String excludedId, boolean ignoreCase) {
		this.collectionName = collectionName;
		this.excludedId = excludedId;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		// fieldName is both the queried document field and the name shown in the message.
		return existsInCollection(fieldName, value) ? String.format("Ja existe um registro com o valor %s no campo %s", value, fieldName) : null;
	}

	private boolean existsInCollection(String fieldName, Object value) {
		if (collectionName == null || collectionName.isEmpty()) {
			System.out.println("Collection name esta indefinido. Esta faltando na model?");
			return false;
		}

		return new DatabaseConnection()
				.getCollection2(collectionName)
				.find(Filters.and( //
						ignoreCase ? Filters.regex(fieldName, "^" + Pattern.quote(String.valueOf(value)) + "$", "i") : Filters.eq(fieldName, value), //
						Filters.ne("_id", excludedId))) //
				.limit(1)
				.iterator()
				.hasNext();
	}
}
