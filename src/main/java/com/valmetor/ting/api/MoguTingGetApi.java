package com.valmetor.ting.api;

import org.json.JSONException;

/**
 * Methods throw JSONException when a response cannot be parsed, and WSError when a request fails.
 */
public interface MoguTingGetApi {
    public static final String ENCODING_MP3 = "mp3";
    public static final String ENCODING_OGG = "ogg";

    /**
     * 获取最热门的图书 <br />
     */
    public abstract Book[] getHottestBooks() throws JSONException, WSError;

    /**
     * 获取最新图书 <br />
     */
    public abstract Book[] getLatestBooks() throws JSONException, WSError;

    /**
     * 根据CategoryID获取Book列表 <br />
     * 
     * @param cid 类别ID
     */
    public abstract Book[] getBooksByCategoryID(String cid) throws JSONException, WSError;

    /**
     * 按照关键字搜索图书 <br />
     * 
     * @param kw 关键字
     */
    public abstract Book[] searchBooksByKeyWords(String kw) throws JSONException, WSError;

    /**
     * 获取主类别 <br />
     */
    public abstract Category[] getMainCategories() throws JSONException, WSError;

    /**
     * 获取子类别 <br />
     * 
     * @param cid 父类别ID
     */
    public abstract Category[] getSubCategories(String cid) throws JSONException, WSError;
}
