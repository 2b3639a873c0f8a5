/*
 * Filter with no fields; its implicit public constructor allows reflective creation.
 */
package core.kds.model;

public class StubFilter implements Filter<StubFilter> {
}
