/*
 * Holds one playable episode: its index, display name, stream address, episode number, duration
 * and rating. toString returns Name, so lists can show an entry directly, while getChapterName
 * only formats its argument and ignores the object's own fields.
 */
package com.valmetor.ting.api;

import java.io.Serializable;

/** 
 * @class Chapter
 * @Note 单个记录
 */
public class Chapter implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 *  ID:章节索引, 从0开始
	 */
	public int ID;
	
	/**
	 * Name:章节名 
	 */
	public String Name;
	
	/**
	 * Stream:mp3地址 
	 */
	public String Stream;
	
	/**
	 *  NumBook：第几集 
	 *  */
	public int NumBook;					
	
	/**
	 *  Duration：播放时长 
	 */
	public int Duration;
	
	/**
	 *  Rating:章节的评分 
	 */
	public double Rating;

	/**
	 *  Url:地址 
	 */
	public String Url;
	
	@Override
	public String toString() {
		return Name;
	}


	public String getChapterName(int num_book) {
		return String.format("第 %d 集",num_book);
	}
}
