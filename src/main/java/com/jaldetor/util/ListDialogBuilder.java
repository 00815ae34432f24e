/*
 * Extends AlertDialog.Builder so that a tap on a list item reports a resource id instead of a
 * position.
 */
package com.jaldetor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;

public class ListDialogBuilder extends AlertDialog.Builder {
	private final Context		mContext;

	public ListDialogBuilder(Context context) {
		super(context);
		mContext = context;
	}

	public ListDialogBuilder(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public interface OnItemClickListener {
		public void onClick(DialogInterface dialog, int which);
	}

	/**
	 * itemsId must name a typed array parallel to items; a tap at position which passes that
	 * array's resource id at the same index, or 0 if there is none, to listener.
	 */
	public void SetItems(final int itemsId, final String[] items, final OnItemClickListener listener) {
		setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TypedArray ta = mContext.getResources().obtainTypedArray(itemsId);
				int itemId = ta.getResourceId(which, 0);
				listener.onClick(dialog, itemId);
			}
		});
	}
}
