package com.valmetor.ting.util;

/**
 * http请求缓存处理接口
 * 
 */
public interface RequestCache 
{
	/**
	 * 将key对应的一个字符串data写入
	 * @param key key作为此请求的唯一标识，很多缓存都是通过key值来取的。
	 * @param data key的对应值。
	 */
	public void put(String key, String data);
	
	/**
	 * 返回key对应的值
	 * @param key
	 * @param lifeTime 缓存的时间，超过时间，则认为缓存值失效，返回空。
	 * @return
	 */
	public String get(String key, int lifeTime);
}
