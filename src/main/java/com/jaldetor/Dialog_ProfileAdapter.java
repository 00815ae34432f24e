/*
 * Shows Dialog_ProfileRow items as a list, each row a title and content pair.
 */
package com.jaldetor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class Dialog_ProfileAdapter extends ArrayAdapter<Dialog_ProfileRow>
{
	private LayoutInflater layoutInflater_;
	public Dialog_ProfileAdapter(Context context, int textViewResouceId, List<Dialog_ProfileRow> objects )
    {
		super(context, textViewResouceId, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	/**
	 * Inflates profile_dialog_row only when no recycled view is given, then rewrites both text
	 * views every time, so a reused row never keeps the previous item's text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
  	{
		Dialog_ProfileRow item = getItem(position);
		if (convertView == null) {
			convertView = layoutInflater_.inflate(R.layout.profile_dialog_row, null);
		}
		((TextView)convertView.findViewById(R.id.profile_dialog_row_title)).setText(item.getTitle());
		((TextView)convertView.findViewById(R.id.profile_dialog_row_content)).setText(item.getContent());
		return convertView;
  	}
}
