/*
 * Renders recent-listen LocalBook rows: the name, the reader, and a line giving the chapter count,
 * the current chapter and the playback position. The position goes through
 * Helper.milliSecondsToString. Rows are recycled through a ViewHolder kept in the tag, and
 * backgrounds alternate by position. Unlike the book adapters, rows have no options icon; the
 * context menu comes from the list's long press.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.LocalBook;
import com.valmetor.ting.util.Helper;

public class LocalBookAdapter extends ArrayListAdapter<LocalBook> {

	public LocalBookAdapter(Activity context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			// The history layout is inflated only for a new row. Recycled rows reuse the three
			// cached text views.
			row = mContext.getLayoutInflater().inflate(R.layout.media_history_row, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) row.findViewById(R.id.CategoryRowTitle);
			holder.updateText = (TextView) row.findViewById(R.id.CategoryRowUpdate);
			holder.countText = (TextView) row.findViewById(R.id.CategoryRowCount);
			row.setTag(holder);
		}
		else
		    holder = (ViewHolder) row.getTag();
		
		holder.titleText.setText(mList.get(position).Name);
		// updateText shows the reader, not an update time.
		holder.updateText.setText(mList.get(position).Reader);
		// Needs ChapterCount and CurrentChapter to be int-like for %d; the position is in
		// milliseconds, converted by Helper.
		String strProgress = String.format("共%d集，播放至%d集%s", 
				mList.get(position).ChapterCount, 
				mList.get(position).CurrentChapter, 
				Helper.milliSecondsToString(mList.get(position).ChapterProgress));
		holder.countText.setText(strProgress);
		// position modulo the colour count picks the background; with two colours, rows alternate.
		row.setBackgroundResource(MoguConstant.AlternatelyColors[position % MoguConstant.AlternatelyColors.length]);
		
		return row;
	}
	
	static class ViewHolder {
		TextView titleText;
		TextView updateText;
		TextView countText;
	}
}
