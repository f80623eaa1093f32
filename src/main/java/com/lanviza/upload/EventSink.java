/*
 * Buffers events in memory and ships them as JSON batches of up to 64 through a ServerApi. It
 * falls back to files on disk when sending fails, when offline mode is on, or when wifi is
 * required but absent. Callers add events with addEvent and drive the run with setSession, start,
 * flush and shutdown, while one UploaderThread per session polls in a loop, sleeping retryDelayMs
 * between passes. Files on disk go before in-memory events, oldest first, and anonymous files wait
 * until a session token lets them be renamed. The sending flag keeps the loop to one outstanding
 * request.
 */
package com.lanviza.upload;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.config.SdkConfig;
import com.lanviza.events.Event;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.network.NetworkState;
import com.lanviza.session.RecordingSession;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.Keys;
import com.lanviza.utils.PrefixFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSink {
	/**
	 * A pass sends or persists at most this many events, and without a flush it waits until this
	 * many are queued.
	 */
	private static final int BATCH_SIZE = 64;
	private static final int MAX_QUEUE_BYTES = (1000 * 10);
	/**
	 * addEvent drops any event once this many are waiting in memory.
	 */
	private static final int MAX_PENDING_EVENTS = 4096;
	private static final String EVENTS_KEY = "events";
	private static final String COLLECTOR_KEY = "collector";
	/**
	 * retryDelayMs starts here and doubles on each failed send up to the max: 1000, 2000, 4000,
	 * 8000, then 15000 instead of 16000. Any success resets it.
	 */
	private static final int MIN_RETRY_DELAY_MS = 1000;
	private static final int MAX_RETRY_DELAY_MS = 15000;

	/**
	 * Events not yet sent, oldest first; drained from the head only while eventsLock is held.
	 */
	protected Vector<Event> pendingEvents = new Vector<Event>();
	private UploaderThread uploader;
	private final Object eventsLock = new Object();
	/**
	 * Paths of event files on disk still to send, taken from index 0. saveToDisk appends, and a
	 * failed send puts the path back at the front.
	 */
	private List<String> persistedFiles = new Vector<String>();
	private String persistentPath;
	private int fileCounter = 0;
	private RecordingSession session;
	private ServerApi client;

	/**
	 * True from just before a request until its callback's onFinish; while it is set, the loop
	 * only sleeps.
	 */
	private boolean sending = false;
	/**
	 * Ended flag per session, used by both callers and uploader threads. Before any session is
	 * set, the key is null.
	 */
	private Map<RecordingSession, Boolean> sessionFlags = Collections.synchronizedMap(new HashMap<RecordingSession, Boolean>());

	private int retryDelayMs = MIN_RETRY_DELAY_MS;

	/**
	 * Only drives a log message when sending switches from disk files to memory events.
	 */
	private boolean sendingPersisted = false;

	private boolean offlineMode = false;

	/**
	 * Read once per loop pass. When its wifi-only setting is on and wifi is down, batches go to
	 * disk.
	 */
	private SdkConfig connectivity;

	private int droppedEvents = 0;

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

	public void flush() {
		if (null != uploader) {
			uploader.requestFlush();
		}
	}

	public void start() {
		if (null != uploader) {
			uploader.start();
		}
	}

	/**
	 * Marks the session ended so addEvent rejects new events, then asks for a full flush and a
	 * stop. The thread exits on a later pass, once the flush has emptied memory.
	 */
	public void shutdown() {
		setSessionEnded(true);
		flush();

		if (null != uploader) {
			uploader.requestStop();
		}
	}

	/**
	 * Writes every in-memory event to disk on the calling thread in batches of 64, rather than
	 * waiting for the loop. Setting the flush flag first lets the last short batch drain too.
	 */
	public void flushAndSchedule() {
		setSessionEnded(true);
		if (null != uploader) {
			uploader.requestFlush();
			uploader.drainPending();
		}
	}

	// Persists events to disk instead of sending them over the wire.
	public void enableOfflineMode() {
		Log.v(Constants.TAG, "Enabling offline-mode for this session");
		offlineMode = true;
		flush();
	}

	/**
	 * Each session gets a new UploaderThread bound to that session, and sends online again: offline
	 * mode belongs to the session it was enabled for. The thread is started by start(), not here.
	 */
	public void setSession(RecordingSession session) {
		this.session = session;
		this.uploader = new UploaderThread();
		offlineMode = false;

		setSessionEnded(false);

		syncSessionToken();
	}

	public void setConnectivity(SdkConfig c) {
		connectivity = c;
	}

	/**
	 * Renames anonymous files already in persistedFiles to the current tester token; with no
	 * session it does nothing.
	 */
	private void syncSessionToken() {
		RecordingSession session = this.session;
		if (session != null) {
			uploader.renamePersistedFiles(session.getTester());
		}
	}

	public void setClient(ServerApi client) {
		this.client = client;
	}

	/**
	 * Keyed by whichever session is current, so each setSession starts with its own flag.
	 */
	public void setSessionEnded(boolean flag) {
		sessionFlags.put(session, flag);
	}

	public void setPersistentPath(String persistentPath) {
		this.persistentPath = persistentPath;
	}

	public boolean isSessionEnded() {
		Boolean sessionFlag = sessionFlags.get(session);
		if (sessionFlag != null) {
			return sessionFlag.booleanValue();
		}
		return false;
	}

	/**
	 * Events are silently dropped after the session has ended or while MAX_PENDING_EVENTS are
	 * waiting. The ended check runs outside the lock.
	 */
	public void addEvent(Event e) {

		if (isSessionEnded()) {
			return;
		}

		synchronized (eventsLock) {

			// if queue is too big, then we drop the event
			if (pendingEvents.size() < MAX_PENDING_EVENTS) {
				pendingEvents.add(e);
			}
		}

	}

	private static JSONArray toJsonArray(List<Event> events) throws JSONException {
		JSONArray array = new JSONArray();
		for (Event e : events) {
			array.put(e.toJson());
		}

		return array;
	}

	/**
	 * Removes up to count events from the head and returns them in order. It returns fewer if the
	 * queue runs out, and an empty list on an empty queue. Callers hold eventsLock.
	 */
	private List<Event> drainEvents(int count) {
		Vector<Event> batch = new Vector<Event>(count);
		while (count > 0 && pendingEvents.size() > 0) {
			batch.add(pendingEvents.remove(0));
			count--;
		}

		return batch;
	}

	/**
	 * Names the file "<path>/lanviza-events.<token>.<six-digit counter>", e.g. the third file
	 * for token "abc" ends in ".abc.000003". The counter is taken under eventsLock and skips names
	 * still on disk, such as unsent files an earlier run left, so no file is overwritten. A write
	 * failure is only logged, and the batch is not kept.
	 */
	private void saveToDisk(String token, String data) {
		if (null == persistentPath) {
			Log.v(Constants.TAG, "Cannot save events to disk, path is not defined");
			return;
		}

		String fileName;
		synchronized (eventsLock) {
			do {
				fileCounter++;
				String extra = String.format("%06d", fileCounter);
				fileName = persistentPath + "/lanviza-events." + token + "." + extra;
			} while (new File(fileName).exists());
		}
		Log.v(Constants.TAG, "Writing " + data.length() + " bytes to disk at " + Keys.firstLine(fileName));
		try {
			FileUtils.writeBytes(new File(fileName), data.getBytes("UTF-8"));
			Log.v(Constants.TAG, "Saved to disk " + data.getBytes().length + " bytes");
			synchronized (eventsLock) {
				persistedFiles.add(fileName);
			}

		} catch (Exception e) {
			Log.e(Constants.TAG, "Could not save persistent data for token " + Keys.firstLine(token), e);
		}

	}

	/**
	 * A read-only view of the live queue, not a copy, so it changes as the uploader drains.
	 */
	public List<Event> getPendingEvents() {
		return Collections.unmodifiableList(pendingEvents);
	}

	@Override
	public String toString() {
		String str = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
		synchronized (eventsLock) {
			Iterator<Event> it = this.pendingEvents.iterator();
			while (it.hasNext()) {
				str += it.next().toString() + "\n";
			}

			str += " (size = " + pendingEvents.size() + ")";
		}
		return str;
	}

	/**
	 * Appends every events file on disk, oldest first, after any paths already listed. No path or
	 * an unreadable directory adds nothing.
	 */
	private void loadPersistedFiles() {
		String persistentPath = this.persistentPath;
		if (null == persistentPath) {
			return;
		}
		File dir = new File(persistentPath);
		File[] files = dir.listFiles(new PrefixFilter("lanviza-events"));
		if (null == files) {
			return;
		}

		files = sortByAge(files);

		// load all files that were left on disk
		synchronized (eventsLock) {
			for (File f : files) {
				persistedFiles.add(f.getAbsolutePath());
			}
		}
	}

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
	 * Handles sending one disk file. Success deletes it and resets the delay. Failure puts the
	 * path back at the front, so the same file is retried first, and doubles the delay.
	 */
	private class RequeueCallback extends ResponseCallback {
		private String path;

		private RequeueCallback(String path) {
			this.path = path;
		}

		@Override
		public void onSuccess(String result) {
			super.onSuccess(result);
			Log.v(Constants.TAG, "Successfully sent " + path + " over the wire");
			new File(path).delete();

			retryDelayMs = MIN_RETRY_DELAY_MS;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Log.v(Constants.TAG, "Failed to send " + path + " over the wire, adding back to queue");
			super.onFailure(error, content);

			// put it back into the queue so we can try again later
			synchronized (eventsLock) {
				persistedFiles.add(0, path);
			}

			retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			sending = false;
		}

	}

	/**
	 * On failure the batch payload is written to disk under the current tester, or under the
	 * anonymous id when there is no session, so it comes back later through persistedFiles.
	 */
	private class SaveCallback extends ResponseCallback {

		private String data;

		public SaveCallback(String data) {
			super();
			this.data = data;
		}

		@Override
		public void onSuccess(String s) {
			super.onSuccess(s);

			// forget we failed to send events
			retryDelayMs = MIN_RETRY_DELAY_MS;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			sending = false;
		}

		@Override
		public void onFailure(Throwable t, String s) {
			super.onFailure(t, s);

			Log.v(Constants.TAG, "Failed to send some events over the wire, saving to disk");
			String token = session != null ?
					session.getTester() :
					RecordingSession.anonymousId;
			saveToDisk(token, data);

			retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);

		}

	}

	private class UploaderThread extends Thread {

		private boolean stopRequested = false;

		/**
		 * Captured at construction, so run() clears the flag of this thread's own session once a
		 * newer session has been set. While it is still current its flag stays, so it stays ended.
		 */
		private RecordingSession session = EventSink.this.session;

		private boolean flushRequested = false;

		public UploaderThread() {
			super("lanviza-event-manager");
		}

		/**
		 * The token comes from the file name and the collector from the stored payload, and a
		 * payload with a collector goes through sendEventsToCollector. If reading throws, sending
		 * is cleared so the loop goes on; processNext has already taken the path off the list.
		 */
		private void sendPersistedFile(String fileName) {
			try {
				String data = FileUtils.readFile(new File(fileName));
				String token = parseTokenFromPath(fileName);

				// get collector address
				String collector = parseCollector(data);

				sending = true;
				if (collector == null) {
					client.sendEvents("20190923-fa83304", token, data, new RequeueCallback(fileName));
				} else {
					client.sendEventsToCollector("20190923-fa83304", token, collector, data, new RequeueCallback(fileName));
				}
			} catch (Exception e) {
				sending = false;
				Log.e(Constants.TAG, "Exception while reading persistent file " + fileName, e);
			}
		}

		/**
		 * Builds {"events": [...]} plus the client's collector when one is set. Before any session
		 * exists, the payload is written to disk under the anonymous id instead, and sending stays
		 * false.
		 */
		private void sendBatch(List<Event> events) {
			try {
				if (events.size() == 0)
					return;

				JSONArray array = toJsonArray(events);

				JSONObject root = new JSONObject();
				root.put(EVENTS_KEY, array);

				if ((null != client) && (null != client.collector)) {
					root.put(COLLECTOR_KEY, client.collector);
				}

				String data = root.toString();

				// if session was not started - save this event set to disk
				if (EventSink.this.session == null) {
					Log.v(Constants.TAG, "Session has not been started, saving this batch to disk under token " + RecordingSession.anonymousId);
					saveToDisk(RecordingSession.anonymousId, data);
					return;
				}

				// Set before the call so the loop waits for this request's callback.
				sending = true;
				SaveCallback callback = new SaveCallback(data);

				client.sendEvents("20190923-fa83304", EventSink.this.session.getTester(), data, callback);

			} catch (Exception e) {

				Log.e(Constants.TAG, "Failed to send events over the wire", e);
				// The drained events are only logged here, and sending is cleared so the loop
				// keeps running.
				sending = false;
			}
		}

		/**
		 * Uses the same batching rule as processNext but writes the payload to disk instead of
		 * sending it. flushRequested is cleared once memory is empty.
		 */
		private void persistPendingBatch() {
			try {
				List<Event> events = null;
				synchronized (eventsLock) {
					if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
						events = drainEvents(BATCH_SIZE);

						if (pendingEvents.isEmpty()) {
							flushRequested = false;
						}
					}
				}

				if (events != null) {
					JSONArray array = toJsonArray(events);

					JSONObject root = new JSONObject();
					root.put(EVENTS_KEY, array);

					if ((null != client) && (null != client.collector)) {
						root.put(COLLECTOR_KEY, client.collector);
					}

					String data = root.toString();

					String token = EventSink.this.session != null ? EventSink.this.session.getTester() : RecordingSession.anonymousId;
					saveToDisk(token, data);
				}

			} catch (Exception e) {

				Log.e(Constants.TAG, "Failed to save events to disk", e);
			}
		}

		/**
		 * Needs flushRequested set, as flushAndSchedule does first; otherwise fewer than 64
		 * waiting events are never drained and this loop does not end.
		 */
		private void drainPending() {
			while (!pendingEvents.isEmpty()) {
				persistPendingBatch();
			}
		}

		/**
		 * With a client set, disk files come first. The head path is sent, or if it is anonymous
		 * the pass ends with nothing sent, memory events included, until a rename happens. A batch
		 * of memory events is taken only when no file path was taken.
		 */
		private void processNext() {

			if (client != null) {
				String path = null;

				synchronized (eventsLock) {
					if (persistedFiles.size() > 0) {
						Log.d(Constants.TAG, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
						path = persistedFiles.get(0);

						// the server does not know anonymous files yet, wait until they are renamed
						if (path.contains("anonymous")) {
							Log.d(Constants.TAG, "Can't send anonymous file to the server, waiting to be renamed");
							return;
						}

						persistedFiles.remove(0);
					}
				}

				// send the oldest file found on disk
				if (path != null) {
					sendingPersisted = true;
					sendPersistedFile(path);
					return;
				}
			}

			List<Event> events = null;
			synchronized (eventsLock) {

				// find a batch of events to send
				if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
					events = drainEvents(BATCH_SIZE);

					if (pendingEvents.isEmpty()) {
						flushRequested = false;
					}
				}
			}

			if (events != null) {
				if (sendingPersisted) {
					sendingPersisted = false;
					Log.d(Constants.TAG, "All persistent events from disk have been sent to server");
				}

				sendBatch(events);
			}

		}

		/**
		 * Lets the next passes take batches under 64 until memory is empty. The lock only guards
		 * the size read for the log.
		 */
		public void requestFlush() {
			flushRequested = true;

			synchronized (eventsLock) {
				Log.d(Constants.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
			}
		}

		private void sleepFor(long milliseconds) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void run() {
			Log.d(Constants.TAG, "Starting event uploader background thread");

			loadPersistedFiles();
			// Files of earlier runs are loaded only now, after setSession's rename pass, so their
			// anonymous ones are renamed here.
			syncSessionToken();

			boolean stop = false;
			while (!stop) {

				// if we are currently sending something, then wait until finished
				if (!sending) {

					SdkConfig connectivityRef = connectivity;

					// in offline mode, or without wifi when wifi is required, persist events instead of sending them
					if (offlineMode || (null != connectivityRef && connectivityRef.isWifiOnly() && !NetworkState.isWifiConnected())) {
						persistPendingBatch();
					} else {
						processNext();
					}
				}

				// Sleeps on every pass, also while a request is outstanding, so retryDelayMs is
				// both the poll interval and the backoff.
				sleepFor(retryDelayMs);

				// Stops only after a stop request, once the flush is done and memory is empty;
				// file paths still listed are not waited for.
				if (stopRequested && !flushRequested && pendingEvents.isEmpty()) {
					stop = true;
				}
			}

			if (session != EventSink.this.session) {
				sessionFlags.remove(session);
			}
			session = null;
		}

		public void requestStop() {
			stopRequested = true;
		}

		/**
		 * Renames every listed path containing "anonymous" to the given tester token and updates
		 * the list at the same index, so send order is kept.
		 */
		public void renamePersistedFiles(String tester) {
			Log.v(Constants.TAG, "Update saved file names with new token (" + Keys.firstLine(tester) + ")");

			synchronized (eventsLock) {
				for (int i = 0; i < persistedFiles.size(); i++) {
					String fileName = persistedFiles.get(i);
					fileName = Keys.firstLine(fileName);
					if (fileName.contains("anonymous")) {
						File file = new File(fileName);
						String[] splitedFileName = fileName.split("\\.");
						// Keeps only the last dot-separated part, the counter:
						// ".../lanviza-events.anonymous-1500.000002" becomes
						// ".../lanviza-events.<tester>.000002".
						String newFileName = file.getParent() + "/lanviza-events." + tester + "." + splitedFileName[splitedFileName.length - 1];
						newFileName = Keys.firstLine(newFileName);
						Log.v(Constants.TAG, "Found matching event file, renaming to " + Keys.firstLine(newFileName));
						file.renameTo(new File(newFileName));

						// update list
						persistedFiles.remove(i);
						persistedFiles.add(i, newFileName);
					}
				}
			}
		}
	}

	/**
	 * E.g. ".../lanviza-events.t42.000007" gives "t42". Returns null when the prefix or a later
	 * dot is missing.
	 */
	private static String parseTokenFromPath(String fileName) {
		String prefix = "/lanviza-events.";
		int index = fileName.lastIndexOf(prefix);
		if (index >= 0) {
			int start = index + prefix.length();
			int end = fileName.indexOf('.', start);

			if (end > 0) {
				return fileName.substring(start, end);
			}
		}

		Log.e(Constants.TAG, "Could not parse token from " + fileName);
		return null;
	}

	/**
	 * Returns null when the payload is not JSON or has no collector field, because getString
	 * throws in both cases.
	 */
	private static String parseCollector(String data) {
		String collector = null;
		try {
			JSONObject payload = new JSONObject(data);
			collector = payload.getString("collector");
		} catch (JSONException e) {
			// no collector in the payload
		}

		return collector;
	}

	/**
	 * Both methods wrap their params in an Event with the same fixed first argument, 16, and go
	 * through addEvent, so the same drop rules apply.
	 */
	public void addTypeEvent(int type) {
		HashMap<String, Object> parms = new HashMap<String, Object>(1);
		parms.put("type", type);
		addEvent(new Event(16, parms));

	}


	public void addTypedEvent(int type, String name, Object o) {
		HashMap<String, Object> parms = new HashMap<String, Object>(2);
		parms.put("type", type);
		parms.put(name, o);
		addEvent(new Event(16, parms));
	}

}
