/*
 * Manages labels: index pages them by TypesFilter, and store saves a label locally and queues a
 * store job. update only queues an update job. destroy sets a deletion time, saves the deleted
 * form and queues a destroy job. Each job goes to the pos queue under the label key.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.data.mongo.LabelDao;
import core.jobs.api.LabelDestroyJob;
import core.jobs.api.LabelStoreJob;
import core.jobs.api.LabelUpdateJob;
import core.kds.model.TypesFilter;
import core.messaging.Response;
import core.model.JsonModel;
import core.data.model.label.Label;
import core.queue.JobSubmitter;

public class LabelController extends ResourceController<Label, LabelDao> {

    @Override
    @MethodHandler(processor = TypesFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }

    @Override
    @MethodHandler(processor = Label.class)
    public void store() throws Exception {
        // The key and JSON taken from this label are also the ones the store job gets.
        Label label = request();

        ((LabelDao) repository()).upsert2(label.toDocument());

        new JobSubmitter(new LabelStoreJob(label.getKey(), label.toJson4()), "pos");

        messageResponse(label.toJson4());
    }

    @MethodHandler(processor = Label.class)
    public void updateLabel(Label label) throws Exception {
        // Update makes no local write; only the queued job carries the change.
        new JobSubmitter(new LabelUpdateJob(label.getKey(), label.toJson4()), "pos");
    }

    public void destroyLabel(Label label) throws Exception {
        // Deletion is soft: the label is kept, with deletedAt set to the current time.
        label.setDeletedAt(FormatUtils.nowDateTimeMillis());
        ((LabelDao) repository()).upsert2(label.toDeletedDocument());

        new JobSubmitter(new LabelDestroyJob(label.getKey()), "pos");
    }

    @Override
    public void destroy(Label model) throws Exception {
        destroyLabel((Label) model);
    }

    @Override
    @MethodHandler(processor = Label.class)
    public void update(Label model) throws Exception {
        updateLabel((Label) model);
    }
}
