/*
 * A bare view that, given a parent, adds itself there as a fixed 1000 by 500 pixel box with a
 * solid background, and removes itself from its parent when a touch on it ends.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CVBaseView extends View
{
	public CVBaseView(Context context)
	{
		super(context);
	}
	public CVBaseView(ViewGroup parent)
	{
		super(parent.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1000, 500);
		params.setMargins(0, 0, 0, 0);
		this.setLayoutParams(params);
		this.setBackgroundColor(0xff996633);
		parent.addView(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			((ViewGroup)this.getParent()).removeView(this);
		}
		// Returning true claims the gesture from its down event, which lets the later ACTION_UP
		// reach this view.
		return true;
	}
}
