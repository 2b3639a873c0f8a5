/*
 * Builds a JobLog from a resource object. Scalar fields come from "properties" via JsonUtils
 * helpers. The nested "command" and "log" objects are turned into org.json objects by serialising
 * the Gson object to text and parsing it with FormatUtils. The id is taken from the top-level
 * envelope.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.model2.JobLog;

import java.lang.reflect.Type;

public class JobDeserializer implements JsonDeserializer<Object> {

	public JobLog parseJob(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");

		JobLog job = new JobLog();
		job.setJobId( JsonUtils.getString(properties, "job_id") );
		job.setJobCreatedAt( JsonUtils.getString(properties, "job_created_at") );
		job.setMethod( JsonUtils.getString(properties, "method") );
		job.setEndpoint( JsonUtils.getString(properties, "endpoint") );
		// "attempts" and "status" use the OrNull helper, so the job keeps a null rather than a
		// default number when they are absent.
		job.setAttempts( JsonUtils.getIntOrNull(properties, "attempts") );
		job.setStatus( JsonUtils.getIntOrNull(properties, "status") );
		// "command" is re-serialised with toString and reparsed, giving the JobLog an org.json
		// object. When the helper returns null, the command stays unset.
		JsonObject jobObjectJson = JsonUtils.getJsonObject(properties, "command");
		if( !FormatUtils.isNull(jobObjectJson) )
			job.setCommand( FormatUtils.parseOrgJsonObject(jobObjectJson.toString()) );
		// "log" follows the same text round trip as "command" and stays unset when the helper
		// returns null.
		JsonObject logObjectJson = JsonUtils.getJsonObject(properties, "log");
		if( !FormatUtils.isNull(logObjectJson) )
			job.setLog( FormatUtils.parseOrgJsonObject(logObjectJson.toString()) );
		job.setFix( JsonUtils.getString(properties, "fix") );
		job.setFixLog( JsonUtils.getString(properties, "fix_log") );
		job.setQueue( JsonUtils.getString(properties, "queue") );
		job.setAppVersion( JsonUtils.getString(properties, "app_version") );
		job.setAppCreatedVersion( JsonUtils.getString(properties, "app_created_version") );
		// "export_db" uses the plain getBoolean helper, not the OrNull variant used for
		// "expedition" in the station parser.
		job.setExportDb( JsonUtils.getBoolean(properties, "export_db") );
		job.setCreatedAt( JsonUtils.getString(properties, "created_at") );
		job.setUpdatedAt( JsonUtils.getString(properties, "updated_at") );
		job.setId( JsonUtils.getString(jobject, "id") );
		
		return job;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseJob(json, typeOfT, context);
	}
}
