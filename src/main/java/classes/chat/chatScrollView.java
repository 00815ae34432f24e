package classes.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * チャットメッセージの一覧
 *
 * The adapters hand this list to each row part (own message block, thumbnail, profile image,
 * video entry) as its click and long-click listener. Both are passed on to the list's
 * OnItemClickListener with the tapped part itself as the view: a tap with a position other than
 * 1, a long press with position 1 (the delete menu). With no listener set (bulk send) nothing
 * happens.
 */
public class chatScrollView extends ListView implements View.OnClickListener, View.OnLongClickListener {

	/** タップの時に渡す位置 */
	private static final int POSITION_CLICK = 0;
	/** 長押しの時に渡す位置 */
	private static final int POSITION_LONG_CLICK = 1;

	public chatScrollView(Context context) {
		super(context);
	}

	public chatScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public chatScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 行の部品のタップ
	@Override
	public void onClick(View v) {
		notifyItemClick(v, POSITION_CLICK);
	}

	// 行の部品の長押し
	@Override
	public boolean onLongClick(View v) {
		notifyItemClick(v, POSITION_LONG_CLICK);
		return true;
	}

	private void notifyItemClick(View v, int position) {
		OnItemClickListener listener = getOnItemClickListener();
		if (listener != null) {
			listener.onItemClick(this, v, position, position);
		}
	}
}
