/*
 * Settings screen for the Google and AdMob accounts. The preferences of xml/preferences are kept in
 * the default shared preferences, where DeveloperMarketBuddy and UpdateStats read them.
 */
package de.garnovio.tools.dmb;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
