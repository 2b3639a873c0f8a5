/*
 * Filter with no fields; an instance from the implicit constructor carries no criteria.
 */
package core.kds.model;

public class PlainFilter implements Filter<PlainFilter> {
}
