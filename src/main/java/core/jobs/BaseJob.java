/*
 * Contract for queued background work: run does the job and returns its result, getJobType tags
 * it, and the defaults give null-keeping JSON serialization and no-op reporting, status and
 * payload hooks.
 */
package core.jobs;

import core.enums.BackgroundJob;

import app.system.JsonUtils;

import java.util.List;

public interface BaseJob<T> {

    boolean run() throws Exception;

    default String toJsonString() {
        return JsonUtils.gsonSerializeNulls.toJson(this);
    }

    default List<Integer> getStatuses() {
        return null;
    }

    default void setReportable(boolean toReport) {
    }

    default boolean isReported() {
        return false;
    }

    default String getJobData() {
        return null;
    }

    default void setPayload(String payload) {
    }

    BackgroundJob getJobType();
}
