/*
 * Pairs a chapter with the book it belongs to, for playback.
 */
package com.valmetor.ting.api;

import java.io.Serializable;

public class PlaylistEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public Chapter Chapter;
	public Book Book;
}
