/*
 * Application class whose getFormId gives ACRA's CrashReportingApplication the form id for crash
 * reports.
 */
package de.garnovio.tools.dmb;

import org.acra.CrashReportingApplication;

public class MyApp extends CrashReportingApplication {

	@Override
	public String getFormId() {
		return "YOUR_ACRA_FORM_ID";
	}

}
