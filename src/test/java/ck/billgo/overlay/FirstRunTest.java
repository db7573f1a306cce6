/*
 * Tests what the application's onCreate sets up. A first start must open the database and add
 * exactly one general profile, and running onCreate again must add none. With preferences cleared
 * and the profiles table emptied, a start with a default launcher installed must also add an
 * application profile for that launcher with its icon.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;

import ck.billgo.overlay.database.DatabaseHandler;
import ck.billgo.overlay.model.dto.Profile;

import org.junit.Test;

import java.util.ArrayList;

public class FirstRunTest extends AppTestBase {

	@Test
	public void firstStartAddsTheGeneralProfileAndASecondStartNone() {
		// The app's start in the test runner has already opened the database.
		assertNotNull(DatabaseHandler.database);
		ArrayList<Profile> all = profiles().query(-1);
		assertEquals(1, all.size());
		assertEquals("常规", all.get(0).getTitle());
		assertEquals(0, all.get(0).getType());

		((OverlaysApp) app()).onCreate();
		// A second onCreate adds no profile, so the general profile is not duplicated.
		assertEquals(1, profiles().query(-1).size());
	}

	@Test
	public void aDefaultLauncherGetsAnApplicationProfile() throws Exception {
		ComponentName home = new ComponentName("org.example.home", "org.example.home.Home");
		// HOME and DEFAULT make this activity the default launcher.
		addMainActivity(home, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		// as on a fresh install
		prefs().edit().clear().commit();
		// Emptying the profiles table along with the preferences makes onCreate behave as on a
		// first run.
		DatabaseHandler.database.delete("profiles", null, null);

		((OverlaysApp) app()).onCreate();

		// One application profile for the launcher package, with an icon, and still a single
		// general profile.
		ArrayList<Profile> applicationProfiles = profiles().query(1);
		assertEquals(1, applicationProfiles.size());
		assertEquals("org.example.home", applicationProfiles.get(0).getAppPackage());
		assertNotNull(applicationProfiles.get(0).getAppIcon());
		assertEquals(1, profiles().query(0).size());
	}
}
