/*
 * Empty JSON model with no fields; unlike most filter types here it implements JsonModel directly
 * rather than Filter.
 */
package core.kds.model;

import core.model.JsonModel;

public class BareFilter implements JsonModel<BareFilter> {

}
