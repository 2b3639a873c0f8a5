/*
 * Filter type that declares no fields or methods beyond Filter.
 */
package core.kds.model;

public class VoidFilter implements Filter<VoidFilter> {
}
