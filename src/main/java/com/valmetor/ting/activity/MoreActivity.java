/*
 * Wires the More screen's six buttons to one click handler. Depending on the button it opens
 * settings, runs the Umeng update check, opens AboutActivity in tips or feedback form, opens the
 * store page, or shares a text. It also shows the app's version name taken from MoguApplication.
 */
package com.valmetor.ting.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.R;
import com.umeng.update.UmengUpdateAgent;

/**
 * The More tab: settings, update check, tips, feedback, market comments, sharing and the version.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		// Each id here needs a case in onClick; the switch there has no default, so an id without
		// a case does nothing.
		int[] buttons = { R.id.btnShowSettings, R.id.btnCheckUpdate, R.id.btnHowToTips,
				R.id.btnShowFeedback, R.id.btnMarketComments, R.id.btnSNSShare };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		TextView tvVersion = (TextView) findViewById(R.id.tvCurrentVersion);
		tvVersion.setText(MoguApplication.getInstance().getVersionName());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnShowSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.btnCheckUpdate:
			UmengUpdateAgent.update(this);
			break;

		case R.id.btnHowToTips:
			Intent tips = new Intent(this, AboutActivity.class);
			// The IsTips extra selects the tips form; the feedback button opens the same activity
			// without the extra.
			tips.putExtra("IsTips", true);
			startActivity(tips);
			break;

		case R.id.btnShowFeedback:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.btnMarketComments:
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_market_tips, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btnSNSShare:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.sns_share_message));
			// createChooser lets the user pick the app that receives the plain-text message.
			startActivity(Intent.createChooser(share, getString(R.string.more_sns_share)));
			break;
		}
	}
}
