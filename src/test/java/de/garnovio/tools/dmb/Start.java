/*
 * Starts the main screen as the launcher would and prints it to standard output; it asserts
 * nothing. For each update button it prints the label on one line with its enabled state. For each
 * listed app it prints the name and figures, plus the AdMob line when that line is visible.
 */
package de.garnovio.tools.dmb;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start (mvn -q test -Dtest=Start): the app as the launcher starts it, and what its main screen shows. */
public class Start extends AppTestCase {

	@Test
	public void start() {
		DeveloperMarketBuddy activity = Robolectric.setupActivity(DeveloperMarketBuddy.class);
		for (int id : new int[] {R.id.UpdateGoogle, R.id.UpdateAdmob}) {
			Button button = activity.findViewById(id);
			// Each label has a line break before its minutes, which is replaced by a space so
			// every button prints on one line.
			System.out.println("[" + button.getText().toString().replace('\n', ' ') + "] " + (button.isEnabled() ? "enabled" : "disabled"));
		}
		LinearLayout list = activity.findViewById(R.id.List);
		for (int i = 0; i < list.getChildCount(); i++) {
			View entry = list.getChildAt(i);
			System.out.println(text(entry, R.id.Name) + "\n" + text(entry, R.id.Product));
			if (entry.findViewById(R.id.Admob).getVisibility() == View.VISIBLE)
				System.out.println(text(entry, R.id.Admob));
		}
	}
}
