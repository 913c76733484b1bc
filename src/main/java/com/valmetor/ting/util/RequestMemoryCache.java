package com.valmetor.ting.util;

import java.util.HashMap;

/**
 * http请求缓存处理类, 缓存保存在内存中, 进程结束即失效
 * 
 */
public class RequestMemoryCache implements RequestCache 
{
	private HashMap<String, String> mData = new HashMap<String, String>();
	private HashMap<String, Long> mTime = new HashMap<String, Long>();

	public synchronized void put(String key, String data)
	{
		mData.put(key, data);
		mTime.put(key, System.currentTimeMillis());
	}

	/**
	 * Answers only while the entry is younger than lifeTime milliseconds, else null.
	 */
	public synchronized String get(String key, int lifeTime)
	{
		Long mt = mTime.get(key);
		// The entry must be strictly younger: put at 1000 ms with lifeTime 5000, it answers until
		// 5999 ms. A lifeTime of 0 or less never answers.
		if (mt != null && System.currentTimeMillis() - mt < lifeTime)
		{
			return mData.get(key);
		}
		return null;
	}
}
