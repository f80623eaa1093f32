/*
 * Stores feedback on disk and uploads it later. saveFeedback writes the data map as JSON to a file
 * named with a millisecond timestamp and, when a screenshot is given, writes its bytes to a second
 * file with the same suffix. sendFeedback lists the files with the feedback prefix. For each data
 * file it rebuilds request parameters from the JSON and attaches the matching screenshot. It sends
 * the result as session feedback when a sessionToken key is present and as anonymous feedback
 * otherwise. countFeedback reports how many data files are waiting.
 */
package com.lanviza.modules.feedback;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.api.UploadFiles;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackSender {
    public static void saveFeedback(Map<String, String> data, byte[] screenshotData, String absoluteSdkPath) {
        // One timestamp names both files, so sendFeedback can find the screenshot from the data
        // file's suffix. Two saves in the same millisecond would write to the same names.
        long timestamp = System.currentTimeMillis();
        //Create JSONObject here

        File f = new File(absoluteSdkPath + "/" + "lanviza-feedback.data." + timestamp);
        JSONObject obj = new JSONObject(data);

        FileUtils.writeBytes(f, obj.toString().getBytes());

        if (screenshotData != null) {
            f = new File(absoluteSdkPath + "/" + "lanviza-feedback.screenshot." + timestamp);
            FileUtils.writeBytes(f, screenshotData);
        }
    }

    public static void sendFeedback(String absoluteFeedbackPath, ServerApi uploadClient) {

        String[] files = listFeedbackFiles(absoluteFeedbackPath);
        // A null list, from a null path or a failed directory read, means nothing is sent.
        if (null == files) {
            return;
        }

        for (String file : files) {
            try {
                logVerbose("Sending " + file);

                File dataFile = new File(absoluteFeedbackPath + "/" + file);

                // Screenshot files also match the listing prefix but are skipped here; they are
                // reached only through their data file.
                if (file.contains("lanviza-feedback.data.")) {
                    // The extension is the text after the last dot, i.e. the timestamp, e.g.
                    // "lanviza-feedback.data.1700" gives "1700".
                    final String extension = getFileExtension(dataFile);
                    String data = FileUtils.readFile(dataFile);
                    logVerbose("Read this from file: '" + data + "'");

                    RequestParams params = new RequestParams();
                    JSONObject obj = new JSONObject(data);

                    // Every key of the stored JSON becomes a request parameter of the same name.
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        String k = iter.next();
                        params.put(k, obj.getString(k));
                    }

                    File screenshotFile = new File(absoluteFeedbackPath + "/" + "lanviza-feedback.screenshot." + extension);
                    if (screenshotFile.exists()) {
                        byte[] screenshotData = FileUtils.readBytes(screenshotFile);
                        if(screenshotData != null) {
                            params.putStream("screenshot",
                                    new ByteArrayInputStream(screenshotData));
                        }
                    }

                    if (obj.has("sessionToken")) {
                        logVerbose("Sending feedback with sessionToken " + obj.getString("sessionToken"));
                        // In both branches the UploadFiles list names the screenshot path even
                        // when that file does not exist.
                        uploadClient.sendFeedback(params, new UploadFiles(dataFile.getAbsolutePath(), screenshotFile.getAbsolutePath()));
                    } else {
                        logVerbose("Sending anonymous feedback");
                        uploadClient.sendAnonymousFeedback(params, new UploadFiles(dataFile.getAbsolutePath(), screenshotFile.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                // A failure on one file is logged, and the loop moves on to the next file.
                logError("Could not read stack feedback data from " + file, e);
            }
        }
    }

    public static int countFeedback(String absoluteFeedbackPath) {
        String[] feedbackFiles = listFeedbackFiles(absoluteFeedbackPath);
        if (null == feedbackFiles) {
            return 0;
        }

        int numberOfFiles = 0;
        for (String feedbackFile : feedbackFiles) {
            // Counting names that contain ".data." counts each saved feedback once, since
            // screenshot files use ".screenshot." instead.
            if (feedbackFile.contains(".data.")) {
                numberOfFiles++;
            }
        }

        return numberOfFiles;
    }

    private static String[] listFeedbackFiles(String absoluteFeedbackPath) {
        /**
         * look for saved feedback data
         */
        logVerbose("Absolute path: " + absoluteFeedbackPath);
        if (null == absoluteFeedbackPath) {
            return null;
        }

        String[] feedbackFiles = null;
        try {
            final File dir = new File(absoluteFeedbackPath + "/");
            // File.list returns null when the path is not a readable directory, and an exception
            // also leaves the result null.
            feedbackFiles = dir.list(new PrefixFilter("lanviza-feedback"));

            if (null == feedbackFiles || feedbackFiles.length <= 0) {
                logVerbose("No previous feedback found");
            } else {
                logVerbose("Found " + feedbackFiles.length + " feedback");
            }
        } catch (Exception e) {
            logError("Can't send old feedback", e);
        }

        return feedbackFiles;
    }

    private static String getFileExtension(File f) {
        String fname = f.getName();
        String ext = "";

        try {
            // If the name has no dot, lastIndexOf gives -1 and the whole name is returned.
            ext = fname.substring(fname.lastIndexOf(".") + 1);
        } catch (Exception e) {
            // leave extension empty
        }

        return ext;
    }


    // Logging

    private static void logVerbose(String message) {
        Log.v(Constants.TAG, message);
    }

    private static void logError(String message, Throwable error) {
        Log.e(Constants.TAG, message, error);
    }

}
