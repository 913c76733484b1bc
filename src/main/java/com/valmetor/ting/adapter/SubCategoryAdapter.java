/*
 * Renders Category rows in one of two layouts, chosen by the public IsSubCategory flag.
 * Subcategory rows show the name, an update text and a count; main-category rows show only the
 * name. Rows are recycled through a ViewHolder kept in the tag, and backgrounds alternate by
 * position.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Category;

public class SubCategoryAdapter extends ArrayListAdapter<Category> {
	
	/**
	 * Must stay fixed while rows exist. It picks the layout only when a row is inflated, but it
	 * also decides which holder fields are bound, and main-category rows leave updateText and
	 * countText null.
	 */
	public boolean IsSubCategory = true;
	
	public SubCategoryAdapter(Activity context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			if (IsSubCategory)
				row = inflater.inflate(R.layout.media_sub_category_row, null);
			else
				row = inflater.inflate(R.layout.media_main_category_row, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) row.findViewById(R.id.CategoryRowTitle);
			// Main-category layouts are never searched for update or count views.
			if (IsSubCategory) {
				holder.updateText = (TextView) row.findViewById(R.id.CategoryRowUpdate);
				holder.countText = (TextView) row.findViewById(R.id.CategoryRowCount);
			}
			row.setTag(holder);
		}
		else
		    holder = (ViewHolder) row.getTag();
		
		holder.titleText.setText(mList.get(position).getName());
		if (IsSubCategory) {
			holder.updateText.setText(mList.get(position).getUpdate());
			// A count of 30 gives "共30部".
			String strCount = "共" + Integer.toString(mList.get(position).getCount()) + "部";
			holder.countText.setText(strCount);
		}
		// position modulo the colour count picks the background, so row 5 with two colours gets
		// the second one.
		row.setBackgroundResource(MoguConstant.AlternatelyColors[position % MoguConstant.AlternatelyColors.length]);
		
		return row;
	}
	
	static class ViewHolder {
		TextView titleText;
		TextView updateText;
		TextView countText;
	}
}
