/*
 * Draws a close cross near the top-right corner of a full-screen transparent view and reports
 * whether a touch point falls on it. The cross is inset by dp margins that swap between portrait
 * and landscape, chosen on each size change. draw and shouldClose compute the same square from
 * these values, so the drawn cross and the hit area match.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// A Popup for closing the WebView
public class EOSOverlayClosedButton extends View {

	// Position of Close Button
	final float Radius = 25;
	/**
	 * Half the cross's side, used in raw pixels rather than converted from dp, so the cross spans
	 * 2 × 15 = 30 pixels each way.
	 */
	final float Size = 15;
	final float ShortMargin = 27;
	final float LargeMargin = 48;

	// The bounds of the view, set on each size change.
	private final RectF ViewRect = new RectF();
	// The width of that area
	float RectWidth = 0;

	/**
	 * Distance of the cross centre from the right edge and from the top, in pixels. At density 2
	 * in portrait on a 1080-wide view: 27 × 2 = 54 and 48 × 2 = 96, so the centre is at (1026, 96)
	 * and the hit square spans x 1011 to 1041, y 81 to 111.
	 */
	float SafeSpaceWidth = 0;
	float SafeSpaceHeight = 0;


	private final Paint BackgroundPaint;
	private final Paint CrossPaint;

	public EOSOverlayClosedButton(Context context, final ViewGroup layout) {
		super(context);

		BackgroundPaint = new Paint();
		BackgroundPaint.setColor(Color.argb(20, 20, 20, 20));

		CrossPaint = new Paint();
		CrossPaint.setColor(Color.BLACK);
		CrossPaint.setStrokeWidth(5);

		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Default to having no close button.
		hideCloseButton();

		setOutlineProvider(null);
		invalidate();
	}

	public void destroy() {
		// Clearing the listener drops its reference to the owning browser before the view is
		// detached.
		setOnTouchListener(null);
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	/** Size in raw pixels from DP size. */
	public float pixelsFromDp(float InDPs) {
		return InDPs * getContext().getResources().getDisplayMetrics().density;
	}

	private void setLandscapeMode(){
		SafeSpaceWidth = pixelsFromDp(LargeMargin);
		SafeSpaceHeight = pixelsFromDp(ShortMargin);
	}

	private void setPortraitMode(){
		SafeSpaceWidth = pixelsFromDp(ShortMargin);
		SafeSpaceHeight = pixelsFromDp(LargeMargin);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		ViewRect.set(0, 0, w, h);
		RectWidth = ViewRect.width();

		// The first layout picks the mode from the aspect ratio. After that, a narrower and taller
		// size switches to portrait, an exact width/height swap switches to landscape, and any
		// other change (such as only the height shrinking) keeps the current margins.
		if(0 == oldw && 0 == oldh){
			if(w > h){
				setLandscapeMode();
			} else {
				setPortraitMode();
			}
		} else if(w < oldw && h > oldh){
			setPortraitMode();
		} else if(w == oldh && h == oldw){
			setLandscapeMode();
		}
	}

	@Override
	public void draw(Canvas c){
		// super.draw runs first so the cross is painted on top of the view's own content.
		super.draw(c);
		c.drawLine(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight - Size, RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight + Size, CrossPaint);
		c.drawLine(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight + Size, RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight - Size, CrossPaint);

		invalidate();
	}
	// Show and hide the close window.
	public void showCloseButton() {
		setVisibility(View.VISIBLE);
	}
	public void hideCloseButton() {
		// GONE removes the full-screen view from layout and touch dispatch until showCloseButton
		// is called.
		setVisibility(View.GONE);
	}

	// Whether a touch at (x, y) hits the close button.
	public boolean shouldClose(float x, float y) {
		RectF CloseButtonRect = new RectF(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight - Size, RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight + Size);
		return CloseButtonRect.contains(x, y);
	}
}
