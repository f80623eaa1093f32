package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Utility functions for working with stack traces.  
 *
 */
public class StackTraceUtils {
	/**
	 * Traces at or above this many frames go through the deduplicating writer.
	 */
	private static final int MAX_STACK_DEPTH = 256;

	/**
	 * Returns the stack trace of a throwable as a string. When the trace has
	 * MAX_STACK_DEPTH or more frames, duplicated lines are left out.
	 *
	 * @param t The throwable to get the stack trace from.
	 * @return The stacktrace as a string.
	 */
	public static String getStackTraceString(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		StackTraceElement[] stackTrace = t.getStackTrace();

		//If the stack trace is not huge
		if (stackTrace.length < MAX_STACK_DEPTH) {
			t.printStackTrace(printWriter);
		//Otherwise attempt to remove duplicated lines from it
		} else {
			// This path prints frames only, with no exception header and no causes.
			StackTraceUtils.writeDedupedStackTrace(stackTrace, printWriter);
		}
		return stringWriter.toString();
	}

	/**
	 * For example, "a\nb" gives "a". Text without a newline is returned whole.
	 */
	public static String firstLine(String str) {
		int end = str.indexOf('\n');
		if (end >= 0) {
			return str.substring(0, end);
		}
		return str;
	}

	public static String stackTraceToString(StackTraceElement[] stackTrace) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		StackTraceUtils.writeStackTrace(stackTrace, printWriter);
		return stringWriter.toString();
	}

	private static void writeStackTrace(StackTraceElement[] stackTrace, PrintWriter printWriter) {
		for (StackTraceElement stackTraceElement : stackTrace) {
			printWriter.println(stackTraceElement);
		}
	}

	/**
	 * For example, 300 frames with 200 distinct ones print 200 lines in first-seen order, then
	 * "... 100 more".
	 */
	private static void writeDedupedStackTrace(StackTraceElement[] stackTrace, PrintWriter printWriter) {
		Set<String> printedSet = new HashSet<String>(264);
		int duplicateSum = 0;

		//Prints each distinct frame once and counts the repeated ones
		for (StackTraceElement stackTraceElement : stackTrace) {
			String lineOfStack = stackTraceElement.toString();
			if (!printedSet.contains(lineOfStack)) {
				printWriter.println(lineOfStack);
				printedSet.add(lineOfStack);
			} else {
				duplicateSum++;
			}
		}
		if (duplicateSum > 0) {
			printWriter.println(String.format(Locale.ENGLISH, "        ... %d more", duplicateSum));
		}
	}

}
