/*
 * Stand-in for ACRA's ErrorReporter. A report holds the custom data, the stack trace and the form
 * id; as the form's server can't be had, it is written to Android's log under the tag "ACRA".
 * Uncaught exceptions are reported, then handed on to the handler that was there before.
 */
package org.acra;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static final ErrorReporter INSTANCE = new ErrorReporter();
	private final Map<String, String> _CustomData = new LinkedHashMap<String, String>();
	private String _FormId;
	private Thread.UncaughtExceptionHandler _Previous;

	public static ErrorReporter getInstance() {
		return INSTANCE;
	}

	void init(String formId) {
		_FormId = formId;
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			_Previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void addCustomData(String key, String value) {
		_CustomData.put(key, value);
	}

	public void handleSilentException(Throwable e) {
		StringBuilder report = new StringBuilder("Report for form " + _FormId + "\n");
		for (Map.Entry<String, String> entry : _CustomData.entrySet())
			report.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		report.append(Log.getStackTraceString(e));
		Log.e("ACRA", report.toString());
	}

	public void uncaughtException(Thread thread, Throwable e) {
		handleSilentException(e);
		if (_Previous != null)
			_Previous.uncaughtException(thread, e);
	}
}
