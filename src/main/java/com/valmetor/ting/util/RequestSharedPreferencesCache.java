/*
 * Keeps each cached value in settings as two strings: the data under the key plus "_DATA", and the
 * write time in milliseconds under the key plus "_TIME". For example, "books" uses "books_DATA"
 * and "books_TIME".
 */
package com.valmetor.ting.util;

/**
 * http请求缓存处理类
 * 
 */
public class RequestSharedPreferencesCache implements RequestCache 
{
	private final static String DATA_FLAG = "_DATA";
	private final static String TIME_FLAG = "_TIME";
	
	private String getDataKey(String key)
	{
		return key + DATA_FLAG;
	}
	
	private String getTimeKey(String key)
	{
		return key + TIME_FLAG;
	}
	
	/**
	 * 将key对应的一个字符串data写入
	 * @param key key作为此请求的唯一标识，很多缓存都是通过key值来取的。
	 * @param data key的对应值。
	 */
	public void put(String key, String data)
	{
		SettingsHelper.setStringSettings(getDataKey(key), data);
		SettingsHelper.setStringSettings(getTimeKey(key), Long.toString(System.currentTimeMillis()));
	}
	
	/**
	 * 返回key对应的值
	 * @param key
	 * @param lifeTime 缓存的时间，超过时间，则认为缓存值失效，返回空。
	 * @return
	 */
	public String get(String key, int lifeTime)
	{
		String strTime = SettingsHelper.getStringSettings(getTimeKey(key));
		
		// An empty time string means put was never called for this key, so nothing is parsed and
		// null is returned.
		if (!"".equals(strTime))
		{
			long mt = Long.parseLong(strTime);
        	long time = System.currentTimeMillis();
	        if (time - mt < lifeTime) {
				return SettingsHelper.getStringSettings(getDataKey(key));
	        }
		}
		
		return null;
	}
}
