// Stand-in for the SimpleSideDrawer library (com.navdrawer): a right-hand drawer laid over the
// activity's window, with the members chatActivity and ChatOptionMenu call.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The behind layout is inflated into a full-window layer added to the window's decor view, so
 * activity.findViewById() finds its views, and later setContentView() calls leave it in place.
 * The layer starts hidden; toggleRightDrawer() shows or hides it. A tap on the layer outside the
 * drawer's own views hides it again.
 */
public class SimpleSideDrawer {

    private final Activity mActivity;
    private FrameLayout mRightLayer;

    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
    }

    public View setRightBehindContentView(int layoutId) {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        if (mRightLayer == null) {
            mRightLayer = new FrameLayout(mActivity);
            mRightLayer.setVisibility(View.GONE);
            mRightLayer.setClickable(true);
            mRightLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRightLayer.setVisibility(View.GONE);
                }
            });
            decor.addView(mRightLayer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mRightLayer.removeAllViews();
        }

        View content = LayoutInflater.from(mActivity).inflate(layoutId, mRightLayer, false);
        // taps on the drawer itself stay in the drawer
        content.setClickable(true);
        // inflated against the layer, so the parameters are the layer's kind
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        params.gravity = Gravity.END;
        mRightLayer.addView(content, params);
        return content;
    }

    public void toggleRightDrawer() {
        if (mRightLayer == null) {
            return;
        }
        if (mRightLayer.getVisibility() == View.VISIBLE) {
            mRightLayer.setVisibility(View.GONE);
        } else {
            mRightLayer.setVisibility(View.VISIBLE);
            mRightLayer.bringToFront();
        }
    }
}
