package com.lanviza.crash;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.api.UploadFiles;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.Keys;
import com.lanviza.utils.ReportStorage;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Takes care of sending all the data gathered and persisted to the disk
 * to the server.
 *
 */
public class CrashReporter {

    private final ServerApi sender;
    private ReportStorage storage;

    /**
     * Create the reporter that knows how to send stored reports.
     *
     * @param sender    Where it should send them
     * @param localPath Where it should read from
     */
    public CrashReporter(ServerApi sender, String localPath) {
        this.sender = sender;
        this.storage = new ReportStorage(localPath);
    }

    /**
     * Loops through the stack-traces directory in files location
     * and sends them all off to the server.
     */
    public void sendStoredReports() {
        // fetch all the stacktrace files
        File[] files = storage.listSavedTraces();
        // A null listing means there is nothing to send; an empty array simply skips the loop.
        if (files == null) {
            // there is no stacktrace files stored.
            return;
        }

        for (File file : files) {
            // Each file is tried on its own, so one unreadable or malformed report does not stop
            // the rest from being sent.
            try {
                Log.v(Constants.TAG, "Sending " + file.getName());

                String content = FileUtils.readFile(file);
                Log.d(Constants.TAG, "Read this from file: '" + content + "'");

                JSONObject stored = new JSONObject(content);
                // Reports saved with a session token go out as a crash report for that session;
                // the "data" field is sent as its raw string.
                if (stored.has("sessionToken")) {
                    Log.d(Constants.TAG, "Sending crash report with sessionToken " + stored.getString("sessionToken"));
                    sender.sendCrashReport(stored.getString("data"), stored.getString("sessionToken"), new UploadFiles(file.getAbsolutePath()));
                } else {
                    // The file name is masked before logging.
                    Log.d(Constants.TAG, "Sending anonymous crash report from " + Keys.firstLine(file.getName()));

                    JSONObject data = stored.getJSONObject("data");
                    Iterator<String> keys = data.keys();
                    RequestParams params = new RequestParams();

                    // Every value in "data" is read with getString, so each becomes a plain string
                    // request parameter.
                    while(keys.hasNext()) {
                        String key = keys.next();
                        params.put(key, data.getString(key));
                    }

                    sender.sendAnonymousReport(params, new UploadFiles(file.getAbsolutePath()));
                }

            } catch (Exception e) {
                // Failures are only logged; the file is left in storage and will be tried again on
                // the next call.
                Log.d(Constants.TAG, "Could not read stack trace data from " + file, e);
            }
        }

    }

    /**
     * Saves the crash to disk, then sends it to the server
     * in plain text, with no file attachment.
     *
     * @param token session token, or null for an anonymous report
     * @param data  crash data
     */
    public void sendReport(String token, Map<String, String> data) {
        // Saved first so the crash survives on disk even if the send below never completes.
        JSONObject stored = new JSONObject(data);
        String path = storage.saveStackTrace(token, stored);

        Log.i(Constants.TAG, "Sending crash " + stored.toString());

        // A null token selects the anonymous endpoint, matching how sendStoredReports tells the
        // two kinds apart.
        if (token != null) {
            sender.sendCrashReport(stored.toString(), token, new UploadFiles(path));
        } else {
            sender.sendAnonymousReport(new RequestParams(data), new UploadFiles(path));
        }
    }
}
