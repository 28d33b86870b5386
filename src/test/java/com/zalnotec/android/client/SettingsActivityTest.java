/*
 * Checks the external-storage switch on the settings screen, which is opened from the main
 * screen's menu. With enough room, the switch moves content files from the internal files
 * directory to the external one and back, and updates the ZalnoTecApplication flag. With too
 * little room, it shows a toast and changes nothing. No portal is involved, so only waitFor is
 * taken from PortalTestSupport.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The external-storage toggle moves the content files, or is refused when there is no room.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void toggleMovesContentFilesBetweenStores() throws Exception {
		final File internal = new File(app.getFilesDir(), "1001.mp3");
		final File external = new File(app.getExternalFilesDir(null), "1001.mp3");
		// setLength makes a 3000-byte file without writing data; the length is checked again after
		// the round trip.
		new RandomAccessFile(internal, "rw").setLength(3000);
		final CompoundButton toggle = openSettings();

		toggle.performClick();
		// The move completes asynchronously, so waitFor polls until the file exists only on the
		// target side.
		PortalTestSupport.waitFor(() -> external.exists() && !internal.exists());
		assertTrue(ZalnoTecApplication.getUseExternalStorage());
		toggle.performClick();
		PortalTestSupport.waitFor(() -> internal.exists() && !external.exists());
		assertFalse(ZalnoTecApplication.getUseExternalStorage());
		assertEquals(3000, internal.length());
	}

	@Test
	public void moveWithoutRoomIsRefused() throws Exception {
		File big = new File(app.getFilesDir(), "2001.wvm");
		// The file is 1L << 30 bytes (one gibibyte) beyond the external free space, so it cannot
		// fit there.
		new RandomAccessFile(big, "rw").setLength(app.getExternalFilesDir(null).getFreeSpace() + (1L << 30));
		CompoundButton toggle = openSettings();

		toggle.performClick();
		assertEquals(app.getString(R.string.settings_not_enough_space), ShadowToast.getTextOfLatestToast());
		// The refusal also resets the switch and leaves both the flag and the file where they
		// were.
		assertFalse(toggle.isChecked());
		assertFalse(ZalnoTecApplication.getUseExternalStorage());
		assertTrue(big.exists());
	}

	/** Opens the settings from the main menu. */
	private CompoundButton openSettings() {
		PurchasedContentActivity main = Robolectric.buildActivity(PurchasedContentActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_preferences));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		CompoundButton toggle = (CompoundButton) settings.findViewById(R.id.view_settings_external_storage_toggle);
		// Each test starts on internal storage, so the switch must be off.
		assertFalse(toggle.isChecked());
		return toggle;
	}
}
