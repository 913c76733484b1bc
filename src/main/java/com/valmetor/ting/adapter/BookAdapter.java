/*
 * Builds ListView rows for Book items, showing the name, the reader and the author. A ViewHolder
 * kept in the row tag lets a recycled row skip the findViewById lookups. Each row's options icon
 * opens the activity's context menu, and the row backgrounds cycle through
 * MoguConstant.AlternatelyColors by position.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;

public class BookAdapter extends ArrayListAdapter<Book> {

	public BookAdapter(Activity context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// A new row is inflated only when the list offers no recycled view; otherwise the stored
		// holder is reused.
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(R.layout.media_book_row, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) row.findViewById(R.id.CategoryRowTitle);
			holder.updateText = (TextView) row.findViewById(R.id.CategoryRowUpdate);
			holder.countText = (TextView) row.findViewById(R.id.CategoryRowCount);
			holder.contextIcon = (ImageView) row.findViewById(R.id.row_options_button);
			row.setTag(holder);
		}
		else
		    holder = (ViewHolder) row.getTag();
		
		holder.titleText.setText(mList.get(position).Name);
		// Despite the holder's names, updateText shows the reader and countText shows the author.
		holder.updateText.setText(mList.get(position).Reader);
		holder.countText.setText(mList.get(position).Author);
		// The listener is set again on every bind because the row may be reused for another
		// position.
		holder.contextIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mContext.openContextMenu(v);
			}
		});		
		// With two colours, rows 0, 2 and 4 get the first colour and rows 1 and 3 the second.
		row.setBackgroundResource(MoguConstant.AlternatelyColors[position % MoguConstant.AlternatelyColors.length]);
		
		return row;
	}
	
	static class ViewHolder {
		TextView titleText;
		TextView updateText;
		TextView countText;
		ImageView contextIcon;
	}
}
