/*
 * Uploads event files left on disk from earlier recordings, one file at a time, on its own handler
 * thread. The constructor queues every file whose name starts with the events prefix, oldest
 * first. scheduleUpload starts a chain in which uploadNext takes the queue head and processFile
 * sends it, and each step posts the next run only after its reply arrives. An anonymous file first
 * starts a session and is renamed to the server token. A file with a token needs an endpoint,
 * which is got once per token by resuming the session. Any failed step sets failed and posts no
 * further run.
 */
package com.lanviza.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.SdkContext;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.network.NetworkState;
import com.lanviza.session.SessionStore;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.Keys;
import com.lanviza.utils.PrefixFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUploader {

	/**
	 * Files still to send, oldest first. uploadNext takes the head, and a step that must retry the
	 * same file puts it back at index 0. Changes after construction happen under queueLock.
	 */
	private Vector<File> pendingFiles = new Vector<File>();
	/**
	 * Starts as the summed length of the files found at load and is lowered only when anonymous
	 * files are deleted. Sends raise sentBytes instead, so the two counters move separately.
	 */
	private long pendingBytes = 0;
	private long sentBytes = 0;

	private final Object queueLock = new Object();
	private Handler handler;
	private File persistentDir;
	/**
	 * Set by any failed step and never cleared in this class; callers read it through isFailed.
	 */
	private boolean failed = false;
	/**
	 * Server endpoint per session token, filled by ResumeCallback. Each token is resumed once, and
	 * later files with that token go straight to sendEvents.
	 */
	private HashMap<String, String> endpointByToken = new HashMap<String, String>();
	private SdkContext sdk;
	private JSONObject sessionInfo;

	/**
	 * Orders files by last-modified time, older first; equal times compare as 0.
	 */
	private Comparator<File> fileAgeComparator = new Comparator<File>() {
		@Override
		public int compare(final File lhs, final File rhs) {
			return compareByModified(lhs, rhs);
		}

		public int compareByModified(final File lhs, final File rhs) {
			long lhsModified = lhs.lastModified();
			long rhsModified = rhs.lastModified();
			return lhsModified < rhsModified ? -1 : (lhsModified == rhsModified ? 0 : 1);
		}
	};

	/**
	 * The head is taken under the lock but processed outside it. On an empty queue nothing is
	 * processed and nothing is posted, which ends the chain until scheduleUpload is called again.
	 */
	private Runnable uploadNext = new Runnable() {
		@Override
		public void run() {
			File file = null;

			synchronized (queueLock) {
				if (pendingFiles.size() > 0) {
					file = pendingFiles.remove(0);
				}
			}

			if (null != file) {
				Log.v(Constants.TAG, "Uploading file " + Keys.firstLine(file.getAbsolutePath()));
				processFile(file);
			}
		}
	};

	public BackgroundUploader(Context context, SdkContext s) {
		// Device data is captured once here and sent as session info with every anonymous
		// start-session request.
		sessionInfo = s.getDeviceData();

		// keep reference to main library, to be able to send events to the server later on
		this.sdk = s;

		// make sure that this file can be accessed later, when we need to send messages to the server
		persistentDir = context.getFilesDir();
		Log.d(Constants.TAG, "BackgroundUploader: persistentPath=" + persistentDir);
		// With no files directory the queue is not loaded and no handler is made, so the uploader
		// stays idle.
		if (null != persistentDir) {

			// fill in array of all files to be uploaded
			loadPendingFiles();

			// create the handler
			final int priority = 1;
			final HandlerThread t = new HandlerThread("lanviza-background-uploader", priority);
			t.start();

			handler = new Handler(t.getLooper());
		}
	}

	public int getPendingCount() {
		return pendingFiles.size();
	}

	public long getSentBytes() {
		return sentBytes;
	}

	public long getPendingBytes() {
		return pendingBytes;
	}

	/**
	 * Posts one run two seconds from now. Later runs are posted by the callbacks, so one call
	 * drains the whole queue as long as every step succeeds.
	 */
	public void scheduleUpload() {

		// schedule next run
		handler.postDelayed(uploadNext, 2000);

	}

	/**
	 * A sort failure is only logged with each file's time. The same array is returned in whatever
	 * order the sort left it, so loading still goes on.
	 */
	private File[] sortByAge(File[] files) {
		try {
			Arrays.sort(files, fileAgeComparator);
		} catch (Exception e) {
			Log.e(Constants.TAG, "Exception while sorting these files:");
			for (File f : files) {
				Log.e(Constants.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
			}
		}

		return files;
	}

	/**
	 * Replaces the queue with the prefixed files, oldest first, and resets the counters:
	 * pendingBytes becomes their total and sentBytes 0. If listFiles returns null, the queue and
	 * counters are left unchanged.
	 */
	private void loadPendingFiles() {
		File dir = persistentDir;
		long total = 0;
		File[] files = dir.listFiles(new PrefixFilter("lanviza-events"));
		if (null == files) {
			return;
		}

		files = sortByAge(files);

		pendingFiles = new Vector<File>();

		for (File f : files) {
			Log.d(Constants.TAG, "Found file: " + f + ": " + f.length() + " bytes");
			total += f.length();

			pendingFiles.add(f);
		}

		Log.v(Constants.TAG, "Total of " + total + " bytes are waiting to be sent");

		sentBytes = 0;
		pendingBytes = total;
	}

	public boolean isQueueEmpty() {
		return pendingFiles.size() == 0;
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * The token is the text between "/lanviza-events." and the next dot, e.g.
	 * ".../lanviza-events.abc.000003" gives "abc". Returns null when the prefix, or a dot after
	 * it, is missing.
	 */
	private String parseToken(File file) {
		String fileName = file.getAbsolutePath();
		String prefix = "/lanviza-events.";
		int index = fileName.lastIndexOf(prefix);
		if (index >= 0) {
			int start = index + prefix.length();
			int end = fileName.indexOf('.', start);
			if (end > 0) {
				return fileName.substring(start, end);
			}
		}

		Log.e(Constants.TAG, "Could not parse token from " + Keys.firstLine(fileName));
		return null;
	}

	private void uploadAnonymous(File file) {

		String token = parseToken(file);
		// The token is expected as "anonymous-<start>", with a number after the prefix used as the
		// start time; e.g. "anonymous-1500" gives "1500".
		String sessionOnlyToken = token.substring("anonymous-".length());
		Log.v(Constants.TAG, "Found an anonymous disk event file to be uploaded: " + Keys.firstLine(token) + ", with start time " + Keys.firstLine(sessionOnlyToken));

		long duration = computeDuration(Long.valueOf(sessionOnlyToken).longValue(), file, token);

		// Build the sessionToken for the endpoint start-session
		SessionStore s = sdk.getSessionStore();
		// The identity is four session-store values joined by "-".
		String sessionToken = s.getTesterId() + "-" + s.getProjectId() + "-" + s.getBuildId() + "-" + s.getSecret();

		RequestParams params = new RequestParams();
		params.put(Keys.IDENTITY, sessionToken);
		params.put(Keys.START_TIME, sessionOnlyToken);
		params.put("duration", String.valueOf(duration));
		params.put(Keys.SESSION_INFO, sessionInfo.toString());
		params.put(Keys.PROTOCOL_VERSION, String.valueOf(2));
		params.put("isOffline", "1");
		params.put("wifi", NetworkState.isWifiConnected() ? "on" : "off");
		params.put(Keys.SDK_VERSION, "20190923-fa83304");

		// put file back into queue
		synchronized (queueLock) {
			// The file goes back to the head before the request. Once StartCallback renames it,
			// the next run picks up the same file under the server token.
			pendingFiles.add(0, file);
		}

		// Start session
		String endpoint = s.getServerEndpoint();
		ServerApi api = new ServerApi(endpoint);
		api.startSession(params, new StartCallback(token));
	}

	/**
	 * Measures from the start time to the last-modified time of the newest queued file with this
	 * token, or of this file if none is queued. E.g. start 1500 and a newest file modified at 9500
	 * give 8000. A last-modified time of 0, which File reports when it cannot read the time, gives
	 * 0.
	 */
	private long computeDuration(long sessionTime, File file, String tokenStr) {
		long lastModified = 0;

		// Runs before uploadAnonymous re-queues the file, so the file itself is not part of this
		// search.
		File newestFile = findFileByToken(tokenStr);
		if (newestFile != null) {
			lastModified = newestFile.lastModified();
		} else {
			lastModified = file.lastModified();
		}

		if (lastModified > 0) {
			return lastModified - sessionTime;
		}

		return 0;
	}

	/**
	 * Scans from the tail, so with the oldest-first order the first match is the newest file for
	 * that token.
	 */
	private File findFileByToken(String tokenStr) {
		// We start looking at the end so we have the latest file first
		for (int i = pendingFiles.size() - 1; i >= 0; i--) {
			String parsedTokenStr = parseToken(pendingFiles.get(i));
			if (parsedTokenStr.equals(tokenStr)) {
				return pendingFiles.get(i);
			}
		}

		return null;

	}

	/**
	 * With a known endpoint, the file's contents are posted there and SendCallback deletes the
	 * file on success. Without one, the session is resumed first. The file is not re-queued here:
	 * ResumeCallback puts it back at the head after storing the endpoint, so the next run takes
	 * the first branch.
	 */
	private void uploadWithToken(File file) throws IOException {
		String token = parseToken(file);
		if (endpointByToken.containsKey(token)) {
			String endpoint = endpointByToken.get(token);

			String postData = FileUtils.readFile(file);

			Log.v(Constants.TAG, "Sending persistent file to endpoint " + Keys.firstLine(endpoint));

			ServerApi api = new ServerApi(endpoint);
			api.sendEvents("20190923-fa83304", token, postData, new SendCallback(file));
		} else {
			Log.d(Constants.TAG, "Resuming session for token " + Keys.firstLine(token));

			RequestParams params = new RequestParams();
			params.put("sessionToken", token);

			SessionStore s = sdk.getSessionStore();
			String endpoint = s.getServerEndpoint();
			ServerApi api = new ServerApi(endpoint);
			api.resumeSession(params, new ResumeCallback(token, file));
		}

	}

	/**
	 * Any throwable from either path is logged and swallowed, and no further run is posted from
	 * here.
	 */
	private void processFile(File file) {

		try {
			String token = parseToken(file);
			if (token.startsWith("anonymous-")) {
				uploadAnonymous(file);
			} else {
				uploadWithToken(file);
			}
		} catch (Throwable t) {
			Log.e(Constants.TAG, "Exception while reading " + Keys.firstLine(file.getAbsolutePath()), t);
		}

	}

	/**
	 * Learns the endpoint for one token from the "endpointAddress" field of the resume reply, then
	 * restarts the chain with the same file.
	 */
	private class ResumeCallback extends ResponseCallback {

		private File file;
		private String token;

		public ResumeCallback(String token, File file) {
			super();

			this.file = file;
			this.token = token;
		}

		@Override
		public void onSuccess(String s) {
			super.onSuccess(s);

			Log.e(Constants.TAG, "Resumed session with token " + Keys.firstLine(token) + " => " + Keys.firstLine(s));

			try {
				JSONObject json = new JSONObject(s);
				String endpoint = json.getString("endpointAddress");
				// Stored before the file is re-queued, so the run posted next finds the endpoint
				// and sends instead of resuming again.
				endpointByToken.put(token, endpoint);

				// put this file back into queue
				synchronized (queueLock) {
					pendingFiles.add(0, file);
				}

				// kick processing process back to life
				handler.post(uploadNext);
			} catch (Exception e) {
				// give up the whole mess
				Log.e(Constants.TAG, "Failed to process json response", e);
				// A reply that is not JSON or lacks the endpoint field sets failed, and no further
				// run is posted.
				failed = true;
			}

		}

		@Override
		public void onFailure(Throwable e, String s) {
			super.onFailure(e, s);

			// No run is posted, so uploading stops here.
			Log.e(Constants.TAG, "Failed to start session ");

			// give up the whole mess
			failed = true;
		}

	}

	/**
	 * Handles the start-session reply for one anonymous token. Status "ok" renames the token's
	 * files and continues. Status "fail" gives up, and with code 101 also deletes every anonymous
	 * file. Any other status or unparsable JSON gives up.
	 */
	private class StartCallback extends ResponseCallback {
		private String anonymousToken;

		public StartCallback(String anonymousToken) {
			super();
			this.anonymousToken = anonymousToken;
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);

			Log.v(Constants.TAG, "Background uploader start session received");

			try {
				JSONObject resp = new JSONObject(response);
				String status = resp.getString("status");
				if (null != status && status.equals("ok")) {
					// associate anonymous token with server token
					String serverToken = resp.getString("sessionToken");
					// The renamed head file is then taken by the posted run and goes through
					// uploadWithToken.
					associateToken(serverToken);

					// keep uploading
					handler.post(uploadNext);
				} else if (null != status && status.equals("fail")) {
					// server refused to start session, we should give up
					Log.i(Constants.TAG, "Background uploader will not start a session");

					// code 101: the anonymous files are deleted
					if (resp.getInt("code") == 101) {
						// Other fail codes leave the files queued and only set failed.
						deleteAnonymousFiles();
					}

					failed = true;
				} else {
					// cannot handle anonymous sessions at this time
					Log.e(Constants.TAG, "Background uploader could not connect to server to start a session");
					failed = true;
				}

			} catch (JSONException e) {
				// give up the whole process
				Log.e(Constants.TAG, "Background uploader could not parse json" + e);
				failed = true;
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			super.onFailure(e, response);

			Log.e(Constants.TAG, "Could not start session");

			// give up, we should not cause trouble
			failed = true;
		}

		/**
		 * Matches "anonymous" anywhere in the file name. Under the lock, each match is removed
		 * from the queue and from disk, and their total length is then subtracted from
		 * pendingBytes.
		 */
		private void deleteAnonymousFiles() {
			int counter = 0, totalSize = 0;
			synchronized (queueLock) {
				Iterator<File> iterator = pendingFiles.iterator();
				while (iterator.hasNext()) {
					File file = iterator.next();

					if (file.getName().contains("anonymous")) {
						totalSize += file.length();
						counter++;
						file.delete();
						iterator.remove();
					}
				}
			}

			Log.d(Constants.TAG, counter + " files was deleted (total size : " + totalSize + ")");
			pendingBytes = pendingBytes - totalSize;
		}

		/**
		 * Renames every queued file of this anonymous token in place, keeping its counter suffix
		 * and its queue position, so the upload order is unchanged.
		 */
		private void associateToken(String serverToken) {
			Log.v(Constants.TAG, "Associating anonymous token " + Keys.firstLine(anonymousToken) + " with server token " + Keys.firstLine(serverToken));

			synchronized (queueLock) {

				String prefix = "lanviza-events." + anonymousToken + ".";
				for (int i = 0; i < pendingFiles.size(); i++) {
					File file = pendingFiles.elementAt(i);
					String fileName = file.getName();
					if (fileName.startsWith(prefix)) {
						// Keeps the counter suffix: "lanviza-events.anonymous-1500.000002"
						// becomes "lanviza-events.<serverToken>.000002".
						String newFileName = file.getParent() + "/lanviza-events." + serverToken + "." + fileName.substring(prefix.length());
						newFileName = Keys.firstLine(newFileName);
						Log.v(Constants.TAG, "Found matching event file");
						file.renameTo(new File(newFileName));

						// update list
						pendingFiles.remove(i);
						pendingFiles.add(i, new File(newFileName));
					}
				}
			}

		}
	}

	private class SendCallback extends ResponseCallback {

		private File file;

		public SendCallback(File file) {
			super();
			this.file = file;

		}

		@Override
		public void onSuccess(String response) {
			Log.d(Constants.TAG, "Success sending events to server, continuing to next file in queue");

			super.onSuccess(response);

			// The length is read before the delete, because a deleted file reports length 0.
			sentBytes += file.length();
			// delete the file after it has been sent
			file.delete();

			// and continue
			handler.postDelayed(uploadNext, 1);
		}

		@Override
		public void onFailure(Throwable e, String response) {
			// No new run is posted and the file is not put back, so the chain stops here, and
			// failed tells callers so.
			super.onFailure(e, response);
			failed = true;

			Log.e(Constants.TAG, "Could not send " + Keys.firstLine(file.getAbsolutePath()) + " to server endpoint");
		}
	}
}
