/*
 * Checks what starting MainActivity does. It builds a five-tab TabHost switched by radio buttons,
 * broadcasts a home-screen shortcut only on the first start, and stores the device id. It also
 * uploads the listen history and syncs the book list from the test server. With no network, the
 * start only shows the loading error and stores nothing.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.util.SettingsHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private List<Intent> shortcutBroadcasts() {
		// Keeps only launcher shortcut-install broadcasts, so other broadcasts sent at start don't
		// affect the count.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void startOpensFiveTabsStoresImeiUploadsHistoryAndSyncs() {
		// The permission and device id are set before the activity is built, so start can read and
		// store the id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY, "1001|");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabHost tabHost = main.getTabHost();
		String[] tags = { "HomeActivity", "SpaceActivity", "DownloadActivity", "SearchActivity", "MoreActivity" };
		for (String tag : tags) {
			// Each tab's content is an intent for the activity class in the same package whose
			// name matches the tag.
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
			assertEquals("com.valmetor.ting.activity." + tag, content.getComponent().getClassName());
		}
		int[] radios = { R.id.rbtn_home, R.id.rbtn_space, R.id.rbtn_download, R.id.rbtn_search, R.id.rbtn_settings };
		// Going from the last radio back to the first makes the final check return to the first
		// tab after another tab was current.
		for (int i = radios.length - 1; i >= 0; i--) {
			((RadioButton) main.findViewById(radios[i])).setChecked(true);
			assertEquals(tags[i], tabHost.getCurrentTabTag());
		}

		assertEquals(1, shortcutBroadcasts().size());
		assertEquals("861234567890123", SettingsHelper.getStringSettings("IMEI"));
		// Upload and sync run in the background, so the test waits until one statistics request
		// has arrived and the book list is stored; the HL field carries the raw history string.
		waitFor(() -> server.statistics().size() == 1
				&& SettingsHelper.getStringSettings(MoguConstant.SETTINGS_ALLBOOKS_JSONSTRING).length() > 0);
		assertEquals("1001|", server.statistics().get(0).get("HL"));

		// A second start sends no second shortcut.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, shortcutBroadcasts().size());
	}

	@Test
	public void startWithoutNetworkOnlyShowsTheLoadingError() throws Exception {
		// Type -1 with no connection means there is no active network.
		setNetwork(-1, false);
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY, "1001|");

		Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(ShadowToast.showedToast(app.getString(R.string.loading_error)));
		// There is nothing to wait on in a check that something did not happen, so the sleep gives
		// any background work time to show up.
		Thread.sleep(300);
		assertTrue(server.statistics().isEmpty());
		// Empty values show nothing was stored, and the history is kept because it was never
		// uploaded.
		assertEquals("", SettingsHelper.getStringSettings("IMEI"));
		assertEquals("", SettingsHelper.getStringSettings(MoguConstant.SETTINGS_CATEGORY_JSONSTRING));
		assertFalse(SettingsHelper.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY).isEmpty());
	}
}
