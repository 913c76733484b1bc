package com.valmetor.ting.api.util;

import com.valmetor.lib.net.HttpHelper;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.util.RequestCache;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sends GET requests to the catalogue server and keeps their answers in one of the request caches
 * that MoguApplication hands it.
 */
public class Caller {
	/**
	 * These are the cases in getCache. Any other type means no cache.
	 */
	public static final int CACHE_TYPE_Memory = 0;
	public static final int CACHE_TYPE_File = 1;
	public static final int CACHE_TYPE_SharedPreferences = 2;

	/**
	 * Null until set. A null cache only means every call goes to the network.
	 */
	private static RequestCache mRequestMemCache;
	private static RequestCache mRequestFileCache;
	private static RequestCache mRequestSharedPreferencesCache;

	public static void setRequestMemCache(RequestCache cache) {
		mRequestMemCache = cache;
	}

	public static void setRequestFileCache(RequestCache cache) {
		mRequestFileCache = cache;
	}

	public static void setRequestSharedPreferencesCache(RequestCache cache) {
		mRequestSharedPreferencesCache = cache;
	}

	private static RequestCache getCache(int cacheType) {
		switch (cacheType) {
		case CACHE_TYPE_Memory:
			return mRequestMemCache;
		case CACHE_TYPE_File:
			return mRequestFileCache;
		case CACHE_TYPE_SharedPreferences:
			return mRequestSharedPreferencesCache;
		}
		return null;
	}

	/**
	 * Answers from the cache of cacheType while its entry is younger than expire milliseconds,
	 * else requests url + query and keeps a non-empty answer in that cache.
	 */
	public static String doGet(String url, String query, int cacheType, int expire) throws WSError {
		RequestCache cache = getCache(cacheType);
		// The key is a hex digest, so the file cache can take it as a file name.
		String key = getCacheKey(url + query);

		if (cache != null) {
			String data = cache.get(key, expire);
			if (data != null) {
				return data;
			}
		}

		String data = HttpHelper.sendGetRequestHttpClient(url + query);
		// An empty or null answer is returned but not cached, so the next call requests it again.
		if (cache != null && data != null && data.length() > 0) {
			cache.put(key, data);
		}
		return data;
	}

	private static String getCacheKey(String request) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(request.getBytes(StandardCharsets.UTF_8));
			// %032x pads to 32 digits. BigInteger drops leading zero bytes, so a digest starting
			// with 0x00 would otherwise give a shorter key. Signum 1 keeps the number
			// non-negative.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Fallback key of at most 8 hex digits. Requests whose strings share a hashCode share
			// a cache entry.
			return Integer.toHexString(request.hashCode());
		}
	}
}
