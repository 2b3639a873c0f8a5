package core.easychop;

/**
 * Enumeration of payment method codes used by integration payloads.
 *
 * <p>Maps internal {@link core.enums.PaymentMethod} values to the provider's
 * numeric codes. Includes helpers to convert between codes and enum values.</p>
 */
public enum PaymentMethod {
	/**
	 * The numbers are the provider's codes; 7 and 8 are not assigned.
	 */
	MONEY(1, core.enums.PaymentMethod.MONEY),
	DEBIT_CARD(2, core.enums.PaymentMethod.DEBIT_CARD),
	CREDIT_CARD(3, core.enums.PaymentMethod.CREDIT_CARD),
	/**
	 * Constants with a null internal type are never returned by fromPaymentType, except OTHER as
	 * its fallback. They are reachable through fromCode.
	 */
	CONSUMPTION(4, null),
	CHECK(5, core.enums.PaymentMethod.CHECK),
	ONLINE(6, null),
	OTHER(9, null);

	private int code;
	private core.enums.PaymentMethod paymentType;

	/**
	 * Constructor associating provider code with internal payment method type.
	 *
	 * @param code numeric code expected by the provider
	 * @param type internal payment type (may be {@code null})
	 */
	PaymentMethod(int code, core.enums.PaymentMethod type) {
		this.code = code;
		this.paymentType = type;
	}

	/**
	 * Resolves a provider {@link PaymentMethod} instance from an internal
	 * {@link core.enums.PaymentMethod} type.
	 *
	 * @param paymentType internal payment type
	 * @return corresponding {@link PaymentMethod}, or {@link #OTHER} when not found
	 */
	public static PaymentMethod fromPaymentType(core.enums.PaymentMethod paymentType) {
		for (PaymentMethod method : values()) {
			// paymentType must not be null, since equals is called on it; codeOf checks for null
			// first. Internal types without a constant here map to OTHER.
			if (paymentType.equals(method.getPaymentType()))
				return method;
		}
		return PaymentMethod.OTHER;
	}

	/**
	 * Resolves a provider {@link PaymentMethod} from its numeric code string.
	 *
	 * @param code numeric code as string
	 * @return matching {@link PaymentMethod}, or {@link #OTHER} when unknown
	 */
	public static PaymentMethod fromCode(String code) {
		for (PaymentMethod method : values()) {
			// The code is parsed on each pass. A null or non-numeric string throws
			// NumberFormatException, while an unassigned number such as 7 returns OTHER.
			if (Integer.parseInt(code) == method.getCode())
				return method;
		}
		return PaymentMethod.OTHER;
	}

	/**
	 * Returns the integer code corresponding to an internal payment method.
	 *
	 * @param m internal payment method (may be {@code null})
	 * @return integer code
	 */
	public static int codeOf(core.enums.PaymentMethod m) {
		// A null method maps to OTHER's code, 9.
		if (m == null)
			return OTHER.getCode();
		return fromPaymentType(m).getCode();
	}

	/**
	 * Returns the integer code assigned to this payment method.
	 *
	 * @return code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the internal {@link core.enums.PaymentMethod} associated with this
	 * provider value, if any.
	 *
	 * @return payment type or {@code null}
	 */
	public core.enums.PaymentMethod getPaymentType() {
		return paymentType;
	}

}
