/*
 * Two-valued enum telling SALE apart from CUSTOMER_SERVICE; it carries no data.
 */
package core.enums;

public enum DocumentKind {
	SALE, CUSTOMER_SERVICE
}
