package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the ad service's banner: no ad network is reached. It shows a plain grey box of the
 * banner's size where the ad would be.
 */
public class AdView extends View {
	private final int width;
	private final int height;
	
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		width = (int)(size.width * density);
		height = (int)(size.height * density);
		setBackgroundColor(Color.GRAY);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}
	
	public void loadAd(AdRequest request) {}
	
	public void destroy() {}
}
