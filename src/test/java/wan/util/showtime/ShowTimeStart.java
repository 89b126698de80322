package wan.util.showtime;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import org.junit.Test;

/**
 * The app's start in Robolectric: the launcher opens the settings screen with the overlay
 * permission granted, the service it starts comes up, and the screen and the overlay are printed.
 * Run it with: mvn -q test -Dtest=ShowTimeStart
 */
public class ShowTimeStart extends ShowTimeTestBase {

	@Test
	public void start() {
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		startRequestedService();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getPreferenceScreen(), "");
		System.out.println("== overlay ==");
		System.out.println(overlayText());
	}

	private void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			CharSequence summary = preference.getSummary();
			String box = (preference instanceof TwoStatePreference) ? (((TwoStatePreference) preference).isChecked() ? "[x] " : "[ ] ") : "";
			System.out.println(indent + box + preference.getTitle() + (summary == null ? "" : " : " + summary.toString().replace("\n", " / ")));
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
