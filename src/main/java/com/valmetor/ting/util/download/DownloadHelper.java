/*
 * Builds a chapter's file location as dest/Reader/BookName/ChapterName.mp3, turning each name into
 * a single path component first.
 */
package com.valmetor.ting.util.download;

import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;

/**
 * 
 * 下载有声书工具类
 */
public class DownloadHelper
{
	public static String getFileName(Chapter chapter)
	{
		return toPathComponent(chapter.Name) + ".mp3";
	}

	public static String getRelativePath(Book book)
	{
		return String.format("/%s/%s", toPathComponent(book.Reader), toPathComponent(book.Name));
	}

	/**
	 * Replaces '/', '\' and NUL with '_', and turns a bare "." or ".." into "_" or "__", so a name
	 * cannot add or climb directory levels. A null name becomes "null".
	 */
	private static String toPathComponent(String name)
	{
		String component = String.valueOf(name).replace('/', '_').replace('\\', '_').replace('\0', '_');
		if (component.equals(".") || component.equals(".."))
		{
			component = component.replace('.', '_');
		}
		return component;
	}

	public static String getAbsolutePath(Book book, String dest)
	{
		return dest + getRelativePath(book);
	}

	public static String getAbsoluteFullPath(Book book, Chapter chapter, String dest)
	{
		return getAbsolutePath(book, dest) + "/" + getFileName(chapter);
	}
}
