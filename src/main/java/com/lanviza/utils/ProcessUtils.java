package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class responsible for more complicated queries against Linux
 */
public class ProcessUtils {

	/**
	 * Failed lookups are cached as -1 too, so a pid is never read twice.
	 */
	private static Map<Integer, Integer> uidCache = new HashMap<Integer, Integer>(64);

	public static int getUidForPid(int pid) {
		try {
			if (uidCache.containsKey(pid)) {
				return uidCache.get(pid);
			}
			String filename = "/proc/" + pid + "/status";
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Uid:")) {
					// The status line reads "Uid:<tab>real<tab>effective…", so parts[1] is the
					// real uid.
					String[] parts = line.split("\\s");
					int uid = Integer.valueOf(parts[1]);
					uidCache.put(pid, uid);
					reader.close();
					return uid;
				}
			}
			reader.close();
		} catch (Exception e) { }
		uidCache.put(pid, -1);
		return -1;
	}

	/**
	 * Returns -1 for text that is not an integer.
	 */
	public static int getUidForPidString(String pid) {
		try {
			return getUidForPid(Integer.valueOf(pid));
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 *
	 * @param pid               the process id to check for being a logcat process
	 * @param requiredProcessUid    make sure logcat is running as that uid
	 * @return true if the pid is a logcat running as the required uid whose parent is pid 1
	 */
	public static boolean isLogcatProcess(int pid, int requiredProcessUid) {
		try {
			String filename = "/proc/" + pid + "/status";
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line;
			boolean isNameOk = false;
			boolean isUidOk = false;
			boolean isPPidOk = false;
			while ((line = reader.readLine()) != null) {

				// not running as the required uid - not our logcat
				if (line.startsWith("Uid:")) {
					String[] parts = line.split("\\s");
					int uid = Integer.valueOf(parts[1]);
					isUidOk = uid == requiredProcessUid;
					if (!isUidOk) {
						reader.close();
						return false;
					}
				}

				// parent is not pid 1 - not our logcat
				if (line.startsWith("PPid:")) {
					String[] parts = line.split("\\s");
					int ppid = Integer.valueOf(parts[1]);
					isPPidOk = ppid == 1;
					if (!isPPidOk) {
						reader.close();
						return false;
					}
				}

				// not logcat - not our logcat
				if (line.startsWith("Name:")) {
					String[] parts = line.split("\\s");
					String name = parts[1];
					isNameOk = name.equals("logcat");
					if (!isNameOk) {
						reader.close();
						return false;
					}
				}

				// all good - we got a logcat
				if (isNameOk && isUidOk && isPPidOk) {
					reader.close();
					return true;
				}
			}
			reader.close();
		} catch (Throwable e) { }
		return false;
	}

	/**
	 * Returns the matching pids, each with a leading comma, for example ",123,456". Returns "" if
	 * there are none.
	 */
	public static String getLogcatProcesses(int ouruid) {
		String logcats = "";
		for (String pid : listProcessIds()) {
			int uid = getUidForPidString(pid);
			if (uid == ouruid) {
				String name = getProcessName(pid);
				// getProcessName returns "" on failure, so the equals call never sees null.
				if (name.equals("logcat")) {
					logcats += "," + pid;
				}
			}
		}
		return logcats;
	}

	public static String getProcessName(String pid) {
		try {
			String filename = "/proc/" + pid + "/status";
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Name:")) {
					String[] parts = line.split("\\s");
					String name = parts[1];
					reader.close();
					return name;
				}
			}
			reader.close();
		} catch (Exception e) { }
		return "";
	}

	/**
	 * Only numeric entries under /proc are process directories.
	 */
	public static List<String> listProcessIds() {
		File file = new File("/proc/");
		String [] list = file.list();
		List<String> pids = new LinkedList<String>();
		for (int i=0; i<list.length; i++) {
			if (isNumeric(list[i])) {
				pids.add(list[i]);
			}
		}
		return pids;
	}

	private static boolean isNumeric(String str)
	{
		try
		{
			Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		return true;
	}

	public static boolean isServiceRunningInOwnProcess(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int ourPid = android.os.Process.myPid();
		// Integer.MAX_VALUE asks for every running service, not a truncated list.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.pid == ourPid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return short class name of the first service running in our own process, or null if there is none
	 */
	public static String getOwnServiceClassName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int ourPid = android.os.Process.myPid();
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.pid == ourPid) {
				return service.service.getShortClassName();
			}
		}
		return null;
	}
}
