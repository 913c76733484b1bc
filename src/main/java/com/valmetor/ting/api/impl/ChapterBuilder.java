package com.valmetor.ting.api.impl;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;

import java.util.Formatter;

public class ChapterBuilder {
	/**
	 * A null book gives an empty array; a negative ChapterCount makes the array allocation
	 * throw.
	 */
	public static Chapter[] build(Book selectedBook) {
		Chapter[] cs = null;
		if (selectedBook == null) {
			cs = new Chapter[0];
		} else {
			cs = new Chapter[selectedBook.ChapterCount];
			for (int i = 0; i < selectedBook.ChapterCount; i++) {
				cs[i] = buildChapter(selectedBook, i);
			}
		}
		return cs;
	}

	/**
	 * @param selectedBook 图书本体
	 * @param i            第几集, 从0开始
	 * @return Chapter
	 */
	public static Chapter buildChapter(Book selectedBook, int i) {
		// ID is zero-based while NumBook is one-based; the stream URL uses NumBook.
		Chapter c = new Chapter();
		c.ID = i;
		// 图书索引,第几集,从1开始
		c.NumBook = i + 1;
		// 评分
		c.Rating = selectedBook.Rate;
		// 流URL
		c.Stream = generateStreamUrl(selectedBook.URICode, c.NumBook);
		// 图书名,章节与集数
		c.Name = selectedBook.Name + " - " + Integer.toString(c.NumBook);
		// 未知
		c.Duration = 0;
		c.Url = "";

		return c;
	}
	
	/**
	 * 生成播放的URL
	 * @param URICode  图书唯一标识
	 * @param NumBook  第几集,从1开始
	 * @return String
	 */
	public static String generateStreamUrl(String URICode, int NumBook) {
		Formatter f = new Formatter();
		// Episode numbers are padded to three digits: code "abc" with episode 7 becomes host +
		// "abc/007.mp3". Numbers above 999 are not truncated.
		return MoguConstant.getStreamHost() + URICode + f.format("/%03d", NumBook) + ".mp3";
	}
	
}
