/*
 * Filter with no fields and no criteria of its own.
 */
package core.kds.model;

public class UnitFilter implements Filter<UnitFilter> {


}
