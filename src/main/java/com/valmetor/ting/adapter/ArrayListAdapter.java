/*
 * A base list adapter that keeps its rows in an ArrayList and treats a null list as empty. setList
 * replaces the list and notifies the attached views; subclasses build the rows in getView.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list adapter over an ArrayList; subclasses build the rows.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
	protected ArrayList<T> mList;
	protected Activity mContext;

	public ArrayListAdapter(Activity context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return (mList == null) ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null while no list is set; a position past the end throws from ArrayList.get.
		return (mList == null) ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	public void setList(ArrayList<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	/**
	 * A null array clears the list.
	 */
	public void setList(T[] list) {
		// Arrays.asList is copied into a new ArrayList, so later changes to the passed array do
		// not reach the adapter's list.
		setList((list == null) ? null : new ArrayList<T>(Arrays.asList(list)));
	}
}
