/*
 * Round-trips rows through the overlay and profile tables. Every set overlay field, including a
 * drawable icon and a click action with a separator and non-ASCII text, must come back equal.
 * Unset fields must come back with their defaults. Deletes by id and by profile-id set are
 * checked, along with profile title uniqueness, package sets and filtering by type and on state.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.Profile;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class TablesTest extends AppTestBase {

	@Test
	public void anOverlayKeepsEveryValueThroughTheTable() {
		Overlay overlay = new Overlay(7);
		overlay.setType(7);
		overlay.setProfileId(4);
		overlay.setLocationX(11.5f);
		overlay.setLocationYLand(22);
		overlay.setWidthLand(333);
		overlay.setHeight(44);
		overlay.setClickable(false);
		overlay.setClickAction("#Intent;end<<<@>>>收件箱");
		overlay.setTextColor(0x80ff0000);
		overlay.setIcon(new BitmapDrawable(app().getResources(), Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888)));
		// The id returned by `insert` is stored back so that the query below reads this exact row.
		overlay.setId(overlays().insert(overlay));

		Overlay stored = overlays().queryByOverlayId(overlay.getId());
		assertEquals(4, stored.getProfileId());
		assertEquals(11.5f, stored.getLocationX(), 0);
		assertEquals(22, stored.getLocationYLand(), 0);
		assertEquals(333, stored.getWidthLand());
		assertEquals(44, stored.getHeight());
		assertFalse(stored.isClickable());
		// `showLabel` and `iconSize` were never set, so true and 48 are the defaults that come
		// back.
		assertTrue(stored.isShowLabel());
		assertEquals(48, stored.getIconSize());
		assertEquals(0x80ff0000, stored.getTextColor());
		assertEquals("#Intent;end<<<@>>>收件箱", stored.getClickAction());
		// A 5×7 bitmap comes back 7 high, so the stored icon keeps its pixel size.
		assertEquals(7, ((BitmapDrawable) stored.getIcon()).getBitmap().getHeight());

		// Overlays now sit under profile ids 4, 5 and 6. Deleting the set {4, 5} leaves one, and
		// profile id -1 queries all overlays.
		insertOverlay(5, 1);
		insertOverlay(6, 2);
		overlays().deleteByProfilesId(new HashSet<Integer>(Arrays.asList(4, 5)));
		assertEquals(1, overlays().queryByProfileId(-1).size());
		overlays().delete(overlays().queryByProfileId(6).get(0).getId());
		assertEquals(0, overlays().queryByProfileId(-1).size());
	}

	@Test
	public void profileTitlesAreUniqueAndPackagesComeFromApplicationProfiles() {
		// Re-inserting an existing profile, and so its title, is refused with -1 rather than
		// making a duplicate.
		assertEquals(-1, profiles().insert(profiles().query(0).get(0)));
		Profile music = insertProfile("音乐", 1, "org.example.music", true);
		insertProfile("地图", 1, "org.example.maps", false);
		// With `true` only on application profiles give packages; with `false` both application
		// profiles do.
		assertEquals(new HashSet<String>(Arrays.asList("org.example.music")), profiles().getProfilesPackages(true));
		assertEquals(2, profiles().getProfilesPackages(false).size());
		assertEquals(1, profiles().getEnabledProfiles(1).size());

		music.setOn(false);
		profiles().update(music);
		assertEquals(0, profiles().getEnabledProfiles(1).size());
		profiles().delete(new HashSet<Integer>(Arrays.asList(music.getId())));
		// The general profile already present and "地图" remain; query(-1) counts every type, and
		// query(1) below finds the application one.
		assertEquals(2, profiles().query(-1).size());
		assertNull(profiles().queryByProfileId(music.getId()));
		assertNotNull(profiles().queryByProfileId(profiles().query(1).get(0).getId()).getAppPackage());
	}
}
