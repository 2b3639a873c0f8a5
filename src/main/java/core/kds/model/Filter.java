/*
 * Extends JsonModel without adding members, tagging the model types used as filters.
 */
package core.kds.model;

import core.model.JsonModel;

public interface Filter<T> extends JsonModel<T> {

}
