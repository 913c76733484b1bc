package com.umeng.xp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.umeng.xp.controller.ExchangeDataService;

/**
 * Stand-in for the Umeng ad-exchange SDK's view manager: it lists the data service's ads, of
 * which the stand-in has none.
 */
public class ExchangeViewManager {
	private Context mContext;
	private ExchangeDataService mDataService;

	public ExchangeViewManager(Context context, ExchangeDataService dataService) {
		mContext = context;
		mDataService = dataService;
	}

	public void addView(ViewGroup adLayout, ListView listView) {
		listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				mDataService.ads()));
	}
}
