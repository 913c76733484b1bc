/*
 * Builds a Category from one JSON object, using full-name keys under the root prefix. The Update
 * value is cut to its first ten characters and given a label in front; a value shorter than ten
 * characters makes substring throw StringIndexOutOfBoundsException.
 */
package com.valmetor.ting.api.impl;

import com.valmetor.ting.api.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryBuilder extends JSONBuilder<Category> {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valmetor.ting.api.impl.JSONBuilder#build(org.json.JSONObject)
     */
    @Override
    public Category build(JSONObject jsonObject) throws JSONException {
        // Build the object
        Category mi = new Category();
        mi.setId(jsonObject.getInt(root + "ID"));
        mi.setParentId(jsonObject.getInt(root + "ParentID"));
        mi.setName(jsonObject.getString(root + "Name"));
        // 只保留日期部分 (yyyy-MM-dd)
        mi.setUpdate("更新日期： " + jsonObject.getString(root + "Update").substring(0, 10));
        mi.setCount(jsonObject.getInt(root + "Count"));

        return mi;
    }
}
