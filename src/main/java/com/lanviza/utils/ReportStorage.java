/*
 * Stores crash reports as JSON files in one directory and lists them again. saveStackTrace names
 * each file with the lanviza-stacktrace prefix, and listSavedTraces finds them through a
 * PrefixFilter on that same prefix, so the two must keep the prefix in step. A null path makes
 * both return null without touching the disk.
 */
package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Constants;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStorage {

	private String path;

	public ReportStorage(String path) {
		this.path = path;
	}

	public File[] listSavedTraces() {
		String absolutePath = this.path;
		Log.v(Constants.TAG, "Absolute path: " + absolutePath);

		if (absolutePath == null) {
			return null;
		}

		try {

			FilenameFilter filter = new PrefixFilter("lanviza-stacktrace");

			File dir = new File(absolutePath + "/");

			// listFiles returns null when the directory is missing or can't be read; an empty
			// result is also turned into null here.
			File[] entries = dir.listFiles(filter);

			if (entries != null && entries.length > 0) {
				Log.d(Constants.TAG, "Found " + entries.length + " traces");
				return entries;
			}

			Log.d(Constants.TAG, "No previous stack traces found");

		} catch (Exception e) {
			Log.d(Constants.TAG, "Can't send old exceptions", e);
		}

		return null;
	}

	/**
	 * Returns the saved file's path; a null path makes this a no-op that returns null.
	 */
	public String saveStackTrace(String sessionToken, JSONObject event) {

		if (path == null) {
			return null;
		}

		// The file name is "lanviza-stacktrace.<token or anonymous>.<millis>". The timestamp
		// keeps saves from the same session apart.
		String tracePath = path + "/" + "lanviza-stacktrace" + "." + (sessionToken != null ? sessionToken : "anonymous") + "." + System.currentTimeMillis();
		tracePath = Keys.firstLine(tracePath);

		File traceFile = new File(tracePath);
		try {
			JSONObject trace = new JSONObject();
			// The file holds {"sessionToken": ..., "data": event}; with org.json, putting a null
			// token leaves that key out.
			trace.put("sessionToken", sessionToken);
			trace.put("data", event);

			FileUtils.writeBytes(traceFile, trace.toString().getBytes());

			Log.i(Constants.TAG, "Saved stack trace to " + Keys.firstLine(traceFile.getAbsolutePath()));
		} catch (JSONException e) {
			Log.d(Constants.TAG, "JSONException: saving crash to disk is failed");
		}
		return tracePath;
	}

}
