/*
 * Generic base for controllers over one model type and its repository. show, update and destroy
 * look up a model by id and then call a hook that takes the loaded model, which subclasses
 * override. The repository is created by reflection from the subclass's declared type arguments,
 * and paginate pages it using the current request as a PageRequest.
 */
package core.api.controller;

import core.data.mongo.Repository;
import core.data.mongo.TypedDao;
import core.kds.model.PageRequest;
import core.messaging.Response;
import core.model.JsonModel;
import exceptions.NotImplementedException;

import java.lang.reflect.ParameterizedType;

import org.json.JSONObject;

public abstract class ResourceController<Model extends JsonModel<Model>, Repo extends TypedDao<Model>> extends BaseController {

    private Repo model;

    // created lazily from the subclass's second type argument
    Repo repository() throws Exception {
        // Index 1 is the Repo argument, which needs a public no-argument constructor. This works
        // only when the direct superclass is a parameterized ResourceController, as in
        // PaginatedIndexController with CompanyRepository. A subclass of such a controller has a
        // plain class as its generic superclass, and the cast throws.
        if (model == null){
            model = ((Class<Repo>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1]).getConstructor().newInstance();
        }
        return model;
    }

    /**
     * @param serializer função de mapeamento
     * @param <T>        tipo após conversão
     * @return página paginada
     * @throws Exception casos diversos na paginação
     */
    public <T extends JsonModel<T>> JSONObject paginate(PageRequest.PageSerializer<Model> serializer) throws Exception {
        // request() must be a PageRequest, which init builds when the handler's model class is a
        // Filter.
        return ((PageRequest) request()).toPageJson((Repository) repository(), serializer);
    }

    public JSONObject paginate() throws Exception {
        return paginate(JsonModel::toJson4);
    }

    /**
     * Loads by id and passes the model to show(model), which throws NotImplementedException unless
     * overridden.
     */
    @Override
    public Response show(String uniqueId) throws Exception {
        // valida identificador, passar ou não essa tarefa para a model do request?
        return show(repository().findByIdOrThrow(uniqueId));
    }

    public Response show(Model model) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void update(String uniqueId) throws Exception {
        //update method on dao
        Model model = repository().findByIdOrThrow(uniqueId);
        // The request model is merged into the loaded one through its toJson4 text, and the result
        // is upserted before the hook runs, so a failing hook leaves the change saved. toResponse
        // runs last and replaces any reply the hook recorded.
        JsonModel<?> request = request();
        model.fillFrom(new JSONObject(request.toJson4()));
        repository().upsert2(model.requireInstance());
        update(model);
        toResponse(model);
    }

    public void update(Model model) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void destroy(String uniqueId) throws Exception {
        // Only loads the model; removing it is left to destroy(model), which throws
        // NotImplementedException unless overridden.
        Model model = repository().findByIdOrThrow(uniqueId);
        destroy(model);
    }

    public void destroy(Model model) throws Exception {
        throw new NotImplementedException();
    }

    protected Response toResponse(Model model) {
        return jsonResponse(new JSONObject(model.toJson4()));
    }

    protected Response toResponse(JSONObject page) {
        return jsonResponse(page);
    }
}
