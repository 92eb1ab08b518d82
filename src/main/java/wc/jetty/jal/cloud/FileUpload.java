/*
 * Gives the per-product upload directory and queues imports of uploaded log files or database
 * sources. importLogfile looks up a log source by alias, checks that the uploaded file exists
 * unless the source is a database, and queues an ImportJob with the source's key, its timezone and
 * the requesting user.
 */
package wc.jetty.jal.cloud;

import java.io.File;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DatabaseConnectionConfig;
import unnamed.ImportJob;
import unnamed.ImportSettings;
import unnamed.LogfileData;
import unnamed.MetricServerConfig;
import unnamed.ProductType;
import unnamed.UserAccount;

import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

public class FileUpload extends AbstractCloudBase {

    public FileUpload(String ident) {
        super(ident);
    }

    /**
     * Joins the uploads directory, the platform file separator and the product name, and returns
     * the result as an absolute path.
     */
    public static String getUploadDir(ProductType ident) {

        return new File(utilProductPaths.getUploadsDirectory()
                + utilProductPaths.getFileSeparator()
                        + ident.getName()).getAbsolutePath();
    }

    public String getUploadDefaults() throws JSONException {
        JSONObject json = new JSONObject();
            json.put("uploadDir", getUploadDir(this.getIdent()));
            // "success" is sent as the number 1 here, not as a boolean.
            json.put("success", 1);
        return json.toString();
    }

    /**
     * Queues the import of a log source of logfiles.json, named by its "alias": of the file named
     * "file" in the upload directory, or of a database source's database. "start" and "stop" (ms)
     * are the range to import, else everything up to now; "current_username" is the user.
     *
     * @return {"queueStatus":&lt;job id&gt;,"success":true}, or the error
     */
    public String importLogfile(String json) throws JSONException {
        JSONObject request = new JSONObject(json);
        JSONObject result = new JSONObject();
        // The alias is always looked up in the LOGFILE product's configuration, whatever this
        // instance's ident is.
        xmlLogfiles source = MetricServerConfig.getLogfilesConfig(ProductType.LOGFILE).getLogfile(request.optString("alias"));
        // A missing "file" gives the upload directory itself, which fails isFile, so a
        // non-database source is then rejected.
        File file = new File(getUploadDir(this.getIdent()), request.optString("file"));
        if (source == null) {
            result.put("error", String.format("ERROR: Log Configuration alias (%s) not found", request.optString("alias")));
        } else if (!source.isDb() && !file.isFile()) {
            result.put("error", String.format("ERROR: Uploaded file (%s) not found", request.optString("file")));
        } else {
            // Database sources skip the file check; the job gets the database's name, or "" if it
            // has none, in place of a file path.
            DatabaseConnectionConfig database = source.isDb() ? source.dbEngineGet().createConnectionConfig(Optional.empty()) : null;
            String username = request.optString("current_username");
            // An unknown username still imports, under a new UserAccount built from that name with
            // a null second value.
            UserAccount user = MetricServerConfig.getUserManager().getUser(username);
            ImportJob job = new ImportJob(new LogfileData(database == null ? file.getPath() : database.getDatabase().orElse(""), source.uidGet(),
                    request.optLong("start", 0), request.optLong("stop", System.currentTimeMillis()), database),
                    new ImportSettings(user == null ? new UserAccount(username, null) : user, source.getKey(),
                            source.getTimezoneId(MetricServerConfig.getCustomerSettings(source.getKey()).getDefaults())));
            result.put("queueStatus", jobQueue.getInstance().enqueue(job, true));
            result.put("success", true);
        }
        return result.toString();
    }
}
