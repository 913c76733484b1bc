/*
 * Shows the about screen and closes it when its cancel button is tapped. When the launching intent
 * carries a true IsTips extra, the message label shows tips text from the online config parameter
 * HowToTips instead, or a bundled string if that parameter is unset.
 */
package com.valmetor.ting.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valmetor.ting.R;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private Button mCancelButton;

	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // The extra is read as a Boolean object, so an intent without IsTips yields null and the
        // layout's default message stays.
        Boolean isTips = (Boolean)getIntent().getSerializableExtra("IsTips");
        //set how to tips message, preferring the online config value
        if (isTips != null && isTips) {
        	TextView tv = (TextView)findViewById(R.id.AboutMessageLabel);        	
        	String howToTips = MobclickAgent.getConfigParams(this, "HowToTips");
        	
        	// An empty value or the literal "[NULL]" both count as unset, so the bundled text is
        	// used.
        	if ("".equals(howToTips) || "[NULL]".equals(howToTips))
        		tv.setText(R.string.how_to_tips_msg);	
        	else
        		tv.setText(howToTips);
        }
        
		mCancelButton = (Button)this.findViewById(R.id.CancelButton);
		mCancelButton.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View view) {
		if (view.getId()== R.id.CancelButton)
			finish();    
	}
}
