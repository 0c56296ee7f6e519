/*
 * Static logging helper that writes to Android's log under the tag "dmb". The exception overload
 * also sends a silent ACRA report carrying the message as custom data. Nothing is logged until
 * Init stores a context. A file copy in log.txt is written only when DEBUG is true.
 */
package de.garnovio.tools.dmb;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.acra.ErrorReporter;

public class Logging {
	
	/**
	 * A false constant, so every file-writing branch below is skipped.
	 */
	private final static Boolean DEBUG = false;
	private static Time _Time;
	private static Context _Context;
	
	/** Init logging helper */
	public static void Init(Context ctx) {
		// Called from the activity's onCreate; _Time is shared by all calls.
		_Context = ctx;
		_Time = new Time();
	}
	
	/** Basic logging */
	public static void Log(String message) {
		// Context ok?
		if (_Context == null)
			return;
		// Do log
		Log.d("dmb", message);
		if (DEBUG) {
			try {
				// MODE_APPEND keeps earlier entries in the app's private log.txt.
				OutputStreamWriter out = new OutputStreamWriter(_Context.openFileOutput("log.txt", Context.MODE_APPEND));
				_Time.setToNow();
				out.write(_Time.toString() + " - " + message + "\n");
				out.close();
			} catch (Exception e) {Log.d("djb", "skdh");}
		}
	}

	/** Basic error logging */
	public static void LogE(String message) {
		// Context ok?
		if (_Context == null)
			return;
		// Do log
		Log.e("dmb", message);
		if (DEBUG) {
			try {
				OutputStreamWriter out = new OutputStreamWriter(_Context.openFileOutput("log.txt", Context.MODE_APPEND));
				_Time.setToNow();
				out.write(_Time.toString() + " - !ERROR! " + message + "\n");
				out.close();
			} catch (IOException e) {}
		}
	}
	
	/** Basic exception logging */
	public static void LogE(String message, Throwable e) {
		// Context ok?
		if (_Context == null)
			return;
		// Do log
		Log.e("dmb", message, e);
		// The report goes out even when DEBUG is off; "msg" is attached before
		// handleSilentException sends it.
		ErrorReporter error = ErrorReporter.getInstance();
		error.addCustomData("msg", message);
		error.handleSilentException(e);
		if (DEBUG) {
			try {
				OutputStreamWriter out = new OutputStreamWriter(_Context.openFileOutput("log.txt", Context.MODE_APPEND));
				_Time.setToNow();
				out.write(_Time.toString() + " - !ERROR! " + message + "\n");
				out.write(e.getMessage() + "\n");
				out.close();
				// The stack trace is written by a second append-mode writer after the first one
				// closes, so it follows the message lines.
				PrintWriter pout = new PrintWriter(_Context.openFileOutput("log.txt", Context.MODE_APPEND));
				e.printStackTrace(pout);
				pout.close();
			} catch (IOException ex) {}
		}
	}
}
