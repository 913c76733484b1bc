package com.umeng.xp.controller;

import java.util.ArrayList;

/**
 * Stand-in for the Umeng ad-exchange SDK's data service. It reaches no ad server, so its list of
 * ads is empty.
 */
public class ExchangeDataService {
	private ArrayList<String> mAds = new ArrayList<String>();

	public ArrayList<String> ads() {
		return mAds;
	}
}
