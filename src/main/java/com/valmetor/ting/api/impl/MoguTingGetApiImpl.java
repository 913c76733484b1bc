/*
 * Fetches book and category lists for the listening service and turns their JSON arrays into Book
 * and Category arrays. Network reads go through doGet, which appends the common request
 * parameters, hands a cache type and expiry to Caller, and reformats the reply before it is
 * parsed. Lookups by category ID first try complete lists held in static fields, loaded lazily
 * from saved settings, and filter them in memory; only when no saved list exists do they query the
 * server. Main categories come from a built-in JSON string and never touch the network.
 */
package com.valmetor.ting.api.impl;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.MoguTingGetApi;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.util.Caller;
import com.valmetor.ting.util.Helper;
import com.valmetor.ting.util.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MoguTingGetApiImpl implements MoguTingGetApi {

    /**
     * Shared by all instances; getAllBooks sets it once from saved settings and nothing here
     * clears it, so later changes to the saved string are not picked up by this class.
     */
    private static Book[] mAllBooks;
    /**
     * Same lazy, shared caching as mAllBooks, filled by getAllCategories.
     */
    private static Category[] mAllCategories;
    /**
     * Seven top-level categories, each with ParentID -1 and Count 0; getMainCategories parses it
     * on every call.
     */
    private String mMainCategoryJsonString = "[{\"ID\":1,\"ParentID\":-1,\"Name\":\"有声小说\",\"Count\":0,\"Update\":\"2012-02-25 10:07:31\"},{\"ID\":3,\"ParentID\":-1,\"Name\":\"相声戏曲\",\"Count\":0,\"Update\":\"2012-02-25 10:07:32\"},{\"ID\":14,\"ParentID\":-1,\"Name\":\"评书下载\",\"Count\":0,\"Update\":\"2012-02-25 10:07:33\"},{\"ID\":37,\"ParentID\":-1,\"Name\":\"百家讲坛\",\"Count\":0,\"Update\":\"2012-04-22 04:08:41\"},{\"ID\":12,\"ParentID\":-1,\"Name\":\"儿童读物\",\"Count\":0,\"Update\":\"2012-02-25 10:07:32\"},{\"ID\":16,\"ParentID\":-1,\"Name\":\"管理营销\",\"Count\":0,\"Update\":\"2012-02-25 10:07:33\"},{\"ID\":21,\"ParentID\":-1,\"Name\":\"外语\",\"Count\":0,\"Update\":\"2012-02-25 10:07:33\"}]";

    /**
     * @param query 查询字符串
     * @param ctype 缓存类型
     * @param expire 如果缓存，缓存的时长(毫秒)
     * @return
     * @throws WSError
     */
    private String doGet(String query, int ctype, int expire) throws WSError {
        // The query becomes, for example, "m=hb&" followed by the common parameters; ctype and
        // expire tell Caller where and for how long the reply may be cached.
        String strOri = Caller.doGet(MoguConstant.getResourceUrl(), query + "&"
                + Helper.getAppendParametersForRequest(), ctype, expire); // $NON-NLS-1$
        // 格式化返回的JSON字符串
        return Helper.getFormattedJsonString(strOri);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valmetor.ting.api.MoguTingGetApi#getHottestBooks()
     */
    @Override
    public Book[] getHottestBooks() throws JSONException, WSError {
        String jsonString;
        JSONArray jsonArrayBooks;
        jsonString = doGet("m=hb", Caller.CACHE_TYPE_SharedPreferences, MoguConstant.HOT_BOOK_CACHE_EXPIRED_TIME); // $NON-NLS-1$
        jsonArrayBooks = new JSONArray(jsonString);
        return BookFunctions.getBooks(jsonArrayBooks);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valmetor.ting.api.MoguTingGetApi#getLatestBooks()
     */
    @Override
    public Book[] getLatestBooks() throws JSONException, WSError {
        String jsonString;
        JSONArray jsonArrayBooks;
        jsonString = doGet("m=lb", Caller.CACHE_TYPE_SharedPreferences, MoguConstant.LATEST_BOOK_CACHE_EXPIRED_TIME); // $NON-NLS-1$
        jsonArrayBooks = new JSONArray(jsonString);
        return BookFunctions.getBooks(jsonArrayBooks);
    }

    /**
     * 根据类别ID获取图书列表, 优先从本地保存的全部图书中过滤
     */
    @Override
    public Book[] getBooksByCategoryID(String cid) throws JSONException, WSError {
        // When a saved full list exists the server is never asked, even if no book matches; the
        // caller then gets an empty array, not null.
        Book[] result = getAllBooks();
        if (result != null) {
            // cid must be a decimal integer string, or parseInt throws NumberFormatException
            // before any filtering; "14" keeps the books whose CategoryID is 14.
            int nParentID = Integer.parseInt(cid);
            ArrayList<Book> bookList = new ArrayList<Book>();
            for (Book c : result) {
                if (c.CategoryID == nParentID) {
                    bookList.add(c);
                }
            }
            // Presized exactly, so toArray fills this array in place and returns it.
            result = new Book[bookList.size()];
            return bookList.toArray(result);
        }
        else {
            JSONArray jsonArrayBooks;
            String jsonString = doGet("m=cb&cid=" + cid, Caller.CACHE_TYPE_SharedPreferences, MoguConstant.BOOK_LIST_CACHE_EXPIRED_TIME); // $NON-NLS-1$
            // A null reply is passed straight back, so callers of this method must handle null as
            // well as an empty array.
            if (jsonString == null) {
                return null;
            }
            jsonArrayBooks = new JSONArray(jsonString);
            return BookFunctions.getBooks(jsonArrayBooks);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valmetor.ting.api.MoguTingGetApi#searchBooksByKeyWords(java.lang.String)
     */
    @Override
    public Book[] searchBooksByKeyWords(String kw) throws JSONException, WSError {
        String jsonString;
        JSONArray jsonArrayBooks;
        String s;
        try {
            // The keyword is URL-encoded so spaces and non-ASCII text survive in the query.
            s = URLEncoder.encode(kw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice; if it were, the caller would get null.
            e.printStackTrace();
            return null;
        }

        // A keyword such as "a b" is sent as q=a+b, because URLEncoder turns spaces into plus
        // signs.
        jsonString = doGet("m=s&q=" + s, Caller.CACHE_TYPE_SharedPreferences, MoguConstant.SEARCH_CACHE_EXPIRED_TIME); // $NON-NLS-1$
        jsonArrayBooks = new JSONArray(jsonString);

        return BookFunctions.getBooks(jsonArrayBooks);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valmetor.ting.api.MoguTingGetApi#getMainCategories()
     */
    @Override
    public Category[] getMainCategories() throws JSONException, WSError {
        // 主类别使用内置的JSON字符串
        JSONArray jsonArrayCategories;
        // Parsing on every call gives the caller fresh Category objects each time.
        jsonArrayCategories = new JSONArray(mMainCategoryJsonString);
        return CategoryFunctions.getCategories(jsonArrayCategories);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valmetor.ting.api.MoguTingGetApi#getSubCategories(java.lang.String)
     */
    @Override
    public Category[] getSubCategories(String cid) throws JSONException, WSError {
        Category[] result = getAllCategories();
        if (result != null) {
            // Keeps only direct children: a category stays when its ParentID equals cid, so
            // grandchildren are left out.
            int nParentID = Integer.parseInt(cid);
            ArrayList<Category> subCategoryList = new ArrayList<Category>();
            for (Category c : result) {
                if (c.getParentId() == nParentID) {
                    subCategoryList.add(c);
                }
            }
            result = new Category[subCategoryList.size()];
            return subCategoryList.toArray(result);
        }
        else {
            JSONArray jsonArrayCategories;
            String jsonString = doGet("m=sc&cid=" + cid, Caller.CACHE_TYPE_SharedPreferences, MoguConstant.SUB_CATEGORY_CACHE_EXPIRED_TIME); // $NON-NLS-1$
            // Same null passthrough as in getBooksByCategoryID.
            if (jsonString == null) {
                return null;
            }
            jsonArrayCategories = new JSONArray(jsonString);
            return CategoryFunctions.getCategories(jsonArrayCategories);
        }
    }

    /**
     * 获得分类表 <br />
     * 
     * @return
     * @throws JSONException
     */
    private Category[] getAllCategories() throws JSONException {
        Category[] result = null;
        // Once loaded, the same static array is handed to every caller, so a change one caller
        // makes to its elements is seen by all later callers.
        if (mAllCategories != null) {
            result = mAllCategories;
        }
        else {
            String strJson = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_CATEGORY_JSONSTRING);
            // A missing or empty saved string yields null, which sends callers to the network path
            // and is not remembered, so settings are read again on the next call; malformed JSON
            // throws JSONException instead.
            if (strJson != null && strJson.length() > 0) {
                JSONArray jsonArrayCategories;
                jsonArrayCategories = new JSONArray(strJson);
                mAllCategories = CategoryFunctions.getCategories(jsonArrayCategories);
                result = mAllCategories;
            }
        }
        return result;
    }

    /**
     * Same lazy loading as getAllCategories, for books; since BookBuilder requires a "CI" key,
     * every saved entry must carry it or the whole list fails to parse with JSONException.
     */
    private Book[] getAllBooks() throws JSONException {
        Book[] result = null;
        if (mAllBooks != null) {
            result = mAllBooks;
        }
        else {
            String strJson = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_ALLBOOKS_JSONSTRING);
            if (strJson != null && strJson.length() > 0) {
                JSONArray jsonArrayBooks;
                jsonArrayBooks = new JSONArray(strJson);
                mAllBooks = BookFunctions.getBooks(jsonArrayBooks);
                result = mAllBooks;
            }
        }
        return result;
    }
}
