/*
 * Builds one row per chapter from media_chapter_row, showing the chapter's name with a background
 * chosen by position. A recycled row keeps its TextView in a ViewHolder stored as the row's tag,
 * so the view is not looked up again.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;

/**
 * Rows for a book's chapters, each showing the chapter's name.
 */
public class ChapterAdapter extends ArrayListAdapter<Chapter> {

	/**
	 * The book the chapters belong to.
	 */
	public Book mCurBook;

	public ChapterAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(R.layout.media_chapter_row, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) row.findViewById(R.id.ChapterRowTitle);
			row.setTag(holder);
		}
		else
		    holder = (ViewHolder) row.getTag();

		holder.titleText.setText(mList.get(position).Name);
		// The background cycles through AlternatelyColors by position; with an array of length 2,
		// rows 0, 2 and 4 get the first color and rows 1 and 3 get the second.
		row.setBackgroundResource(MoguConstant.AlternatelyColors[position % MoguConstant.AlternatelyColors.length]);

		return row;
	}

	/**
	 * Holds the row's title view and is stored in the row's tag.
	 */
	static class ViewHolder {
		TextView titleText;
	}
}
