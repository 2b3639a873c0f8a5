package core.kds.model;

import java.util.List;

import core.model.JsonModel;

/**
 * Fonte paginada de registros: uma página do filtro e o total de registros do filtro (PageRequest.toPageJson).
 */
public interface DataSource<T, F extends JsonModel<F>> {

    List<T> search(PageRequest<F> request);

    long count(F filter);
}
