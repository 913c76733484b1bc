/*
 * Covers the "more" tab and the screens it opens. It checks the intent each button starts, then
 * the settings screen writing values that SettingsHelper, the default preferences and the app read
 * back. Finally it checks that AboutActivity picks between the about text, the built-in tips and
 * an online tips parameter. Started intents are taken from Robolectric's started-activity queue,
 * so nothing is actually launched from the tab.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MoreActivityTest extends AppTestBase {

	/**
	 * Returns null when the click starts nothing; the queue is consumed, so each call sees only
	 * its own click.
	 */
	private Intent click(MoreActivity more, int id) {
		more.findViewById(id).performClick();
		return shadowOf(more).getNextStartedActivity();
	}

	@Test
	public void eachButtonDoesWhatItNames() {
		MoreActivity more = openTab("MoreActivity", MoreActivity.class);
		assertEquals("1.0", ((TextView) more.findViewById(R.id.tvCurrentVersion)).getText().toString());

		assertEquals(SettingsActivity.class.getName(), click(more, R.id.btnShowSettings).getComponent().getClassName());
		Intent tips = click(more, R.id.btnHowToTips);
		assertEquals(AboutActivity.class.getName(), tips.getComponent().getClassName());
		assertTrue(tips.getBooleanExtra("IsTips", false));
		// Feedback starts the same screen without IsTips, which the about test shows selects the
		// about text.
		assertFalse(click(more, R.id.btnShowFeedback).hasExtra("IsTips"));
		assertNull(click(more, R.id.btnCheckUpdate));

		// Sharing goes through a chooser wrapping a SEND intent that carries the share message.
		Intent share = click(more, R.id.btnSNSShare);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.sns_share_message), send.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals("market://details?id=com.valmetor.ting", click(more, R.id.btnMarketComments).getDataString());
		// With activity checking on, a start that resolves to nothing fails, so the market button
		// falls back to the no-market toast.
		shadowOf(app).checkActivities(true);
		more.findViewById(R.id.btnMarketComments).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.no_market_tips)));
	}

	@Test
	public void settingsChangedOnTheScreenAreWhatThePlayerReads() throws Exception {
		MoreActivity more = openTab("MoreActivity", MoreActivity.class);
		// The screen is built from the intent the settings button really started.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				click(more, R.id.btnShowSettings)).setup().get();

		CheckBoxPreference wifiOnly = (CheckBoxPreference) settings.findPreference("wifi_only");
		CheckBoxPreference roaming = (CheckBoxPreference) settings.findPreference("roaming_protection");
		assertFalse(wifiOnly.isChecked());
		assertTrue(roaming.isChecked());
		// Defaults: wifi-only off, roaming protection on and mp3 downloads.
		assertEquals("mp3", app.getDownloadFormat());

		wifiOnly.setChecked(true);
		((CheckBoxPreference) settings.findPreference("SleepMode")).setChecked(true);
		// Ticked alone, sleep mode lets the first chapter start and counts it.
		assertEquals(1, SettingsHelper.getPublicIntSettings("ExitChapterCount"));
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		Book book = teahouseBook();
		addStreams(book, 60000);
		BookActivity bookScreen = Robolectric.buildActivity(BookActivity.class,
				new Intent().putExtra("CurrentBook", book)).setup().get();
		clickRow((ListView) bookScreen.findViewById(R.id.lvChapterList), 0);
		runStartedServices();
		// Playing the first chapter takes the count from 1 to 0 without killing the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, SettingsHelper.getPublicIntSettings("ExitChapterCount"));
		((ListPreference) settings.findPreference("ExitChapterCount")).setValue("3");
		((CheckBoxPreference) settings.findPreference("AutoExitByMorning")).setChecked(true);
		((ListPreference) settings.findPreference("download_format")).setValueIndex(1);

		// wifi_only is read from the default shared preferences, the others through
		// SettingsHelper's public getters, so both stores hold what the screen set.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wifi_only", false));
		assertTrue(SettingsHelper.getPublicBooleanSettings("SleepMode"));
		assertEquals(3, SettingsHelper.getPublicIntSettings("ExitChapterCount"));
		assertTrue(SettingsHelper.getPublicBooleanSettings("AutoExitByMorning"));
		// setValueIndex(1) picks the second format entry, which the app reads back as ogg.
		assertEquals("ogg", app.getDownloadFormat());
	}

	private String aboutText(Intent intent) {
		// A new activity for each call, so the text reflects the online parameter as it stands at
		// creation.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		return ((TextView) about.findViewById(R.id.AboutMessageLabel)).getText().toString();
	}

	@Test
	public void aboutShowsTheAboutTextOrTheTipsAndCancelCloses() {
		MoreActivity more = openTab("MoreActivity", MoreActivity.class);
		Intent feedback = click(more, R.id.btnShowFeedback);
		Intent tips = click(more, R.id.btnHowToTips);

		assertEquals(app.getString(R.string.about_app), aboutText(feedback));
		assertEquals(app.getString(R.string.how_to_tips_msg), aboutText(tips));
		// "[NULL]" counts as unset and leaves the built-in tips; any other value replaces them.
		setOnlineParam("HowToTips", "[NULL]");
		assertEquals(app.getString(R.string.how_to_tips_msg), aboutText(tips));
		setOnlineParam("HowToTips", "长按章节下载");
		assertEquals("长按章节下载", aboutText(tips));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, feedback).setup().get();
		about.findViewById(R.id.CancelButton).performClick();
		// Cancel finishes the screen.
		assertTrue(about.isFinishing());
	}
}
