/*
 * Keeps the last screenshot captured at a crash and uploads it on the next start. On a crash,
 * saveLastScreenshot scales and JPEG-compresses the frame. It writes the image, a params map that
 * includes the session's collector URL and, if possible, a view hierarchy event into three files
 * that share a tester and timestamp suffix. On init, sendLastScreenshot lists the saved
 * screenshots and derives each sibling file name by swapping the prefix. It then builds a
 * ServerApi for the stored collector and sends the view node events first, then the screenshot.
 * The sequence field is stamped into both the saved view node event and the sent params.
 */
package com.lanviza.modules.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.Constants;
import com.lanviza.config.SdkConfig;
import com.lanviza.events.Event;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.api.UploadFiles;
import com.lanviza.modules.capture.CapturedFrame;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.utils.ScreenLayout;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilter;
import com.lanviza.utils.Keys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastScreenshotManager extends Module {
    private final SdkContext sdk;
    /**
     * Nothing here changes this value, so every save and every send use the same sequence.
     */
    private String sequence = "1000000";

    public LastScreenshotManager(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public void init(Context context) {
        // Runs when the module starts, so screenshots left by a crash in an earlier run are sent
        // at that point.
        sendLastScreenshot();
    }

    @Override
    public void onCrash(Context context, CapturedFrame frame) {
        saveLastScreenshot(frame);
    }

    /**
     * looks for the last screenshot data in the sdk directory and sends it.
     */
    void sendLastScreenshot() {
        // find last screenshots
        String[] files = findLastScreenshots();

        // findLastScreenshots returns an empty array rather than null when nothing is found, so
        // this loop simply does nothing.
        for (String file : files) {
            try {
                logVerbose("Sending " + file);

                // Each screenshot file has sibling params and viewnode files sharing its suffix,
                // e.g. "lanviza-last-screenshot.TOKEN.1700" pairs with
                // "lanviza-screenshot-params.TOKEN.1700".
                final String absolutePath = sdk.getFilesPath() + "/" + file;

                File fileData = new File(absolutePath);

                byte[] data = FileUtils.readBytes(fileData);

                // read params
                String fileParams = file.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String absoluteParamsPath = sdk.getFilesPath() + "/" + fileParams;

                // Reads back the map that saveLastScreenshot wrote through FileUtils.writeObject.
                Map params = (Map) FileUtils.readObject(absoluteParamsPath);
                // Without a stored collector the whole method returns here, so any remaining files
                // in this listing stay on disk for a later run.
                if (!params.containsKey("collector")) {
                    return;
                }
                String collectorUrl = (String) params.get("collector");
                // The collector only chooses the endpoint; removing it keeps it out of the
                // screenshot parameters.
                params.remove("collector");


                ServerApi serverApi = sdk.getHttpClientFactory().create(collectorUrl);

                // Send view node file
                final String fileViewNode = file.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                final String absoluteViewNodePath = sdk.getFilesPath() + "/" + fileViewNode;
                // A missing or unreadable view node file is logged here and does not stop the
                // screenshot upload below.
                try {


                    String viewNodeData = FileUtils.readFile(new File(absoluteViewNodePath));
                    String sessionToken = (String) params.get("sessionToken");

                    serverApi.sendViewNodeEvents(
                            "20190923-fa83304",
                            sessionToken,
                            viewNodeData,
                            new UploadFiles(absoluteViewNodePath));

                } catch (Exception e) {
                    logError("Can't find a viewNode " + absoluteViewNodePath, e);
                }

                params.put("seq", sequence);
                // The UploadFiles list covers only the image and params files; the view node file
                // went with its own request above.
                serverApi.sendScreenshot(
                        params,
                        data,
                        new UploadFiles(fileData.getAbsolutePath(), absoluteParamsPath));

            } catch (Exception e) {
                logError("Could not send last screenshot data from " + file, e);
            }
        }
    }


    /**
     * looks for last screenshot in the sdk directory and returns the scanned list
     *
     * @return names of the files that contain screenshot data
     */
    private String[] findLastScreenshots() {
        // Starting empty lets callers loop without a null check when the path is null or no files
        // match.
        String[] screenshotFiles = new String[0];

        /**
         * look for saved screenshot data
         */
        final String mSaveDirectoryAbsolutePath = sdk.getFilesPath();
        logVerbose("Absolute path: " + mSaveDirectoryAbsolutePath);
        if (null == mSaveDirectoryAbsolutePath) {
            return screenshotFiles;
        }

        try {
            File dir = new File(mSaveDirectoryAbsolutePath + "/");
            // Only screenshot files are listed; the params and view node files are found by
            // renaming.
            screenshotFiles = dir.list(new PrefixFilter("lanviza-last-screenshot"));

            if (null == screenshotFiles || screenshotFiles.length <= 0) {
                logVerbose("No previous screenshot found");
                screenshotFiles = new String[0];
            } else {
                logVerbose("Found " + screenshotFiles.length + " screenshots");
            }
        } catch (Exception e) {
            logError("Can't send old screenshot", e);
        }

        return screenshotFiles;
    }

    /**
     * saves the screenshot and its params in files to be sent later.
     *
     * @param frame captured frame
     */
    void saveLastScreenshot(CapturedFrame frame) {
        // Saving needs a frame, an active session and screenshots enabled in the config; otherwise
        // nothing is written.
        if (frame == null) {
            return;
        }

        // check if we have a valid session and right settings
        if (!sdk.isSessionActive()) {
            logVerbose("SaveLastScreenshot can't work, no valid session");
            return;
        }
        if (!sdk.getSdkConfig().isScreenshotsEnabled()) {
            logVerbose("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        // This single timestamp suffixes all three files so the sender can pair them.
        long currentTimestamp = System.currentTimeMillis();
        Bitmap bitmap = frame.getBitmap();
        ScreenLayout viewHierarchyLayout = frame.getOverlay();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.reset();

        SdkConfig config = sdk.getSdkConfig();
        int quality = config.getScreenshotQuality();

        // calculate new dimensions
        float s = config.getScreenshotScale();
        // For example, a scale of 0.5 on a 1080x1920 bitmap gives 540x960, and the int cast drops
        // any fraction.
        int w = (int) (s * bitmap.getWidth());
        int h = (int) (s * bitmap.getHeight());

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] data = stream.toByteArray();

        // save data
        File f = new File(sdk.getFilesPath() + "/" + "lanviza-last-screenshot." + sdk.getSession().getTester() + "." + currentTimestamp);
        FileUtils.writeBytes(f, data);

        // save params
        Map params = new HashMap(8);
        params.put("sessionToken", sdk.getSession().getToken());
        // This is a second clock read, so it can differ slightly from the file suffix.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        final String screenName = (sdk.getCurrentScreenName() != null ? sdk.getCurrentScreenName() : "NONE");
        params.put(Keys.KEY_SCREEN_NAME, screenName);
        params.put("type", String.valueOf(ScreenshotTask.SCREENSHOT_TYPE));
        params.put("collector", sdk.getSession().getSender().collector); // save current collector for later usage
        f = new File(sdk.getFilesPath() + "/" + "lanviza-screenshot-params." + sdk.getSession().getTester() + "." + currentTimestamp);
        FileUtils.writeObject(f, params);

        // Try to save view node data
        try {
            // With no overlay no view node file is written, and sendLastScreenshot then logs the
            // failed read and sends only the screenshot.
            if (viewHierarchyLayout != null) {
                f = new File(sdk.getFilesPath() + "/" + "lanviza-last-viewnode." + sdk.getSession().getTester() + "." + currentTimestamp);

                // prepare events
                Map event = new HashMap(2);
                event.put("seq", sequence);
                event.put("viewNode", viewHierarchyLayout);

                Event viewNodeEvent = new Event(
                        23,
                        event);


                JSONArray eventsArray = new JSONArray();
                eventsArray.put(viewNodeEvent.toJson());


                JSONObject eventsObject = new JSONObject();
                eventsObject.put("events", eventsArray);

                FileUtils.writeString(f, eventsObject.toString());
            }

        } catch (Throwable e) {
            // view node data is optional
        }
    }

    // Logging
    private static void logVerbose(String message) {
        Log.v(Constants.TAG, message);
    }

    private static void logError(String message, Throwable error) {
        Log.e(Constants.TAG, message, error);
    }

}
