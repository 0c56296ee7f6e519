/*
 * Stand-in for ACRA's CrashReportingApplication (the 2.x API that MyApp extends), which no served
 * package has: on create it starts the ErrorReporter with the application's form id and makes it
 * the handler of uncaught exceptions.
 */
package org.acra;

import android.app.Application;

public abstract class CrashReportingApplication extends Application {

	/** The id of the form that crash reports are sent to. */
	public abstract String getFormId();

	@Override
	public void onCreate() {
		super.onCreate();
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.init(getFormId());
		Thread.setDefaultUncaughtExceptionHandler(reporter);
	}
}
