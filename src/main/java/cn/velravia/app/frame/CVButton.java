/*
 * A drawn button whose look comes from JSON. vCreate loads the name and rect through EORInfo;
 * reads image names, text, colors and scaled offsets; fetches bitmaps from the shared
 * CRImageAssets cache under the button's name; and prepares a darkening paint and a greying paint
 * for states that lack their own image. Touches move the button between normal and pressed:
 * release calls the long-press and click handlers, and moves while pressed can repeat the
 * long-press handler at a shrinking interval. onDraw picks image, paint and text color from the
 * enabled and pressed state, and detaching from the window releases the cached bitmaps.
 */
package cn.velravia.app.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.IDFrameEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CVButton extends AppCompatButton implements IRView, IRImageDelegate
{
	public static final int BUTTON_NORMAL = 0;
	public static final int BUTTON_DOWN = 1;
	public static final int BUTTON_OVER = 2;

	/**
	 * Pressed tint for a button with no down image: the normal image's red, green and blue are
	 * scaled by this and alpha is kept, so a channel of 200 draws as 120.
	 */
	public static final float BUTTON_COLOR_DOWN = 0.6f;
	/**
	 * Saturation kept for a disabled button with no disable image; 0.4 keeps 40 percent of the
	 * color, so the normal image draws mostly grey.
	 */
	public static final float BUTTON_COLOR_DISABLE = 0.4f;

	/**
	 * Number of ACTION_MOVE events before the first repeated long-press callback; each later
	 * repeat waits one event fewer.
	 */
	public static final int LONG_PRESS_COUNT = 20;

	/**
	 * Name and rectangle of the button; its v_Name also tags this button's bitmaps in the
	 * CRImageAssets cache.
	 */
	public EORInfo v_Info = new EORInfo();
	protected String v_ImageNormalName;
	protected String v_ImageDownName;
	protected String v_ImageDisableName;
	protected Bitmap v_ImageNormal;
	protected Bitmap v_ImageDown;
	protected Bitmap v_ImageDisable;
	/**
	 * Loader type handed to CRImageAssets for the JSON images; vSetImage uses
	 * CRImageLoader.DEFAULT_TYPE instead.
	 */
	protected int m_ImageType;
	/**
	 * Starts empty so onDraw skips text on a button that was never configured.
	 */
	protected String m_Text = "";
	protected float m_TextSize = 0.0f;
	protected Paint m_PaintTextNormal;
	protected Paint m_PaintTextDown;
	protected Paint m_PaintTextDisable;
	protected Paint m_PaintDown;
	protected Paint m_PaintDisable;
	protected int m_ColorNormal;
	protected int m_ColorDown;
	protected int m_ColorDisable;
	protected int v_ButtonState = BUTTON_NORMAL;
	/**
	 * Source rectangles spanning each whole bitmap, rebuilt whenever that bitmap is set.
	 */
	protected Rect m_RectNormal;
	protected Rect m_RectDown;
	protected Rect m_RectDisable;
	/**
	 * Destination rectangle at the view's origin with the view's size, so every bitmap is
	 * stretched to fill the button.
	 */
	protected RectF m_RectDraw;
	/**
	 * Baseline point for the centered text, computed by rSetTextDraw.
	 */
	protected float m_TextX;
	protected float m_TextY;
	protected float m_TextOffsetX;
	protected float m_TextOffsetY;
	protected String m_TextAlign;
	protected IDFrameEventHandler m_EventClick;
	protected IDFrameEventHandler m_EventLongPress;
	/**
	 * Moves left before the next repeat fires; it counts ACTION_MOVE events, not time.
	 */
	private long m_LongPressTick = 0;
	/**
	 * Current repeat interval in move events, reset to LONG_PRESS_COUNT on press and shortened by
	 * one after each repeat.
	 */
	private long m_LongPressCount = 0;
	/**
	 * Turns on repeated long-press callbacks during moves; the call to the long-press handler on
	 * release does not depend on it.
	 */
	protected boolean m_LongPress = false;

	public Object v_Tag;

	/**
	 * Leaves the button unconfigured: the draw rect, paints and image names stay null until
	 * vCreate runs.
	 */
	public CVButton(Context context)
	{
		super(context);
	}
	/**
	 * Uses the parent's context and configures the button from the JSON at once.
	 */
	public CVButton(String v_Name, JSONObject v_Json, ViewGroup v_Parent)
	{
		super(v_Parent.getContext());
		vCreate(v_Name, v_Json, v_Parent);
	}

	// IRView

	@Override
	public String vGetName()
	{
		return this.v_Info.v_Name;
	}

	@Override
	public EORInfo vGetInfo()
	{
		return this.v_Info;
	}

	/**
	 * The text position depends on the button size, so after EORInfo stores the new rect, the draw
	 * rect and baseline are rebuilt and the view is redrawn.
	 */
	@Override
	public void vSetRect(float v_dX0, float v_dY0, float v_dX1, float v_dY1)
	{
		this.v_Info.vSetRect(this, v_dX0, v_dY0, v_dX1, v_dY1);
		this.m_RectDraw = new RectF(0, 0, this.v_Info.v_Rect.width(), this.v_Info.v_Rect.height());
		this.rSetTextDraw();
		this.invalidate();
	}

	@Override
	public void vSetSize(float v_dX1, float v_dY1)
	{
		// Same rebuild as vSetRect, since a size change moves the text center.
		this.v_Info.vSetSize(this, v_dX1, v_dY1);
		this.m_RectDraw = new RectF(0, 0, this.v_Info.v_Rect.width(), this.v_Info.v_Rect.height());
		this.rSetTextDraw();
		this.invalidate();
	}

	@Override
	public void vSetPos(float v_dX, float v_dY)
	{
		// A move keeps the size, so the draw rect and text baseline stay valid and nothing is
		// rebuilt.
		this.v_Info.vSetPos(this, v_dX, v_dY);
	}

	@Override
	public void vSetVisible(boolean v_Visible)
	{
		// Hiding uses INVISIBLE, so the button keeps its place in the layout.
		if (v_Visible) this.setVisibility(View.VISIBLE);
		else this.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean vGetEnable()
	{
		return this.isEnabled();
	}

	@Override
	public void vSetEnable(boolean v_Enable)
	{
		this.setEnabled(v_Enable);
	}

	@Override
	public boolean vGetVisible()
	{
		return this.getVisibility() == VISIBLE ? true : false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Releases each named bitmap under this button's name, pairing with the vCreateBitmap
		// calls that used the same name. This must come before v_Info is cleared, because it reads
		// v_Info.v_Name.
		if (this.v_ImageNormalName != null && !this.v_ImageNormalName.isEmpty()) CRImageAssets.GHandle().vReleaseBitmap(this.v_ImageNormalName, this.v_Info.v_Name);
		if (this.v_ImageDownName != null && !this.v_ImageDownName.isEmpty()) CRImageAssets.GHandle().vReleaseBitmap(this.v_ImageDownName, this.v_Info.v_Name);
		if (this.v_ImageDisableName != null && !this.v_ImageDisableName.isEmpty()) CRImageAssets.GHandle().vReleaseBitmap(this.v_ImageDisableName, this.v_Info.v_Name);
		v_Info = null;
		this.v_ImageNormal = null;
		this.v_ImageDown = null;
		this.v_ImageDisable = null;
		this.m_PaintTextNormal = null;
		this.m_PaintTextDown = null;
		this.m_PaintTextDisable = null;
		this.m_PaintDown = null;
		this.m_PaintDisable = null;
		this.v_Tag = null;
		this.m_EventClick = null;
		this.m_EventLongPress = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Toggles move-driven repeats without changing the handler.
	 */
	public void vSetLongPress(boolean v_LongPress)
	{
		this.m_LongPress = v_LongPress;
	}
	public boolean vGetLongPress()
	{
		return this.m_LongPress;
	}

	/**
	 * A parse failure prints the stack trace and returns, leaving the button unconfigured.
	 */
	public void vCreate(String v_Name, String v_Json, ViewGroup v_Parent)
	{
		JSONObject v_JsonObject = null;
		try
		{
			v_JsonObject = new JSONObject(v_Json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if(v_JsonObject == null) return;
		vCreate(v_Name, v_JsonObject, v_Parent);
	}

	public void vCreate(String v_Name, JSONObject v_Json, ViewGroup v_Parent)
	{
		// Created first so rSetTextDraw has a rect to fill.
		this.m_RectDraw = new RectF(0, 0, 0, 0);

		this.setBackgroundColor(Color.TRANSPARENT);
		// Name and layout data are loaded even for null JSON; the early return after it then skips
		// layout, style, images and paints.
		this.v_Info.vLoadJson(v_Name, v_Json, v_Parent);
		if(v_Json == null) return;
		this.v_Info.vSetLayout(this);
		this.rGetJsonStyle(v_Json);
		// An empty name means no image for that state; each load registers this button's name as a
		// user of the bitmap.
		if (!this.v_ImageNormalName.isEmpty()) this.v_ImageNormal = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageNormalName, this.m_ImageType, this.v_Info.v_Name);
		if (!this.v_ImageDownName.isEmpty()) this.v_ImageDown = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageDownName, this.m_ImageType, this.v_Info.v_Name);
		if (!this.v_ImageDisableName.isEmpty()) this.v_ImageDisable = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageDisableName, this.m_ImageType, this.v_Info.v_Name);
		// Source rects are built only for images that loaded; onDraw checks the bitmap before
		// using its rect.
		if (this.v_ImageNormal != null) this.m_RectNormal = new Rect(0, 0, this.v_ImageNormal.getWidth(), this.v_ImageNormal.getHeight());
		if (this.v_ImageDown != null) this.m_RectDown = new Rect(0, 0, this.v_ImageDown.getWidth(), this.v_ImageDown.getHeight());
		if (this.v_ImageDisable != null) this.m_RectDisable = new Rect(0, 0, this.v_ImageDisable.getWidth(), this.v_ImageDisable.getHeight());
		// Darkening paint for the pressed state without a down image: a pixel of 200, 100, 50
		// draws as 120, 60, 30.
		this.m_PaintDown = new Paint();
		ColorMatrix v_ColorMatrixDown = new ColorMatrix();
		v_ColorMatrixDown.setScale(BUTTON_COLOR_DOWN, BUTTON_COLOR_DOWN, BUTTON_COLOR_DOWN, 1);
		this.m_PaintDown.setColorFilter(new ColorMatrixColorFilter(v_ColorMatrixDown));
		// Greying paint for the disabled state without a disable image.
		this.m_PaintDisable = new Paint();
		ColorMatrix v_ColorMatrixDisable = new ColorMatrix();
		v_ColorMatrixDisable.setSaturation(BUTTON_COLOR_DISABLE);
		this.m_PaintDisable.setColorFilter(new ColorMatrixColorFilter(v_ColorMatrixDisable));
		// Must follow rGetJsonStyle and vSetLayout: the text paints use the colors and size just
		// read, and the baseline uses the laid-out rect and offsets.
		this.rSetTextDraw();
	}
	/**
	 * The down and disable text colors fall back to the normal color when their keys are absent.
	 * Text size and offsets are multiplied by CRAppInfo.GLogicScale, so a text_size of 20 at scale
	 * 1.5 becomes 30.
	 */
	protected void rGetJsonStyle(JSONObject v_Json)
	{
		// 图片
		this.v_ImageNormalName = CDJson.JString(v_Json, "image_normal");
		this.v_ImageDownName = CDJson.JString(v_Json, "image_down");
		this.v_ImageDisableName = CDJson.JString(v_Json, "image_disable");
		this.m_ImageType = CRImageLoader.DEFAULT_TYPE;
		if (v_Json.has("image_type")) this.m_ImageType = CDInc.String2ImageType(CDJson.JString(v_Json, "image_type"));
		// 文字
		this.m_Text = CDJson.JString(v_Json, "text");
		this.m_TextSize = CDJson.JFloat(v_Json, "text_size");
		this.m_TextSize = this.m_TextSize * CRAppInfo.GLogicScale;
		this.m_ColorNormal = CDJson.JIntHex(v_Json, "tcolor_normal");
		this.m_ColorDown = this.m_ColorNormal;
		if (v_Json.has("tcolor_down")) this.m_ColorDown = CDJson.JIntHex(v_Json, "tcolor_down");
		this.m_ColorDisable = this.m_ColorNormal;
		if (v_Json.has("tcolor_disable")) this.m_ColorDisable = CDJson.JIntHex(v_Json, "tcolor_disable");
		this.m_TextOffsetX = CDJson.JFloat(v_Json, "text_dx");
		this.m_TextOffsetX = this.m_TextOffsetX * CRAppInfo.GLogicScale;
		this.m_TextOffsetY = CDJson.JFloat(v_Json, "text_dy");
		this.m_TextOffsetY = this.m_TextOffsetY * CRAppInfo.GLogicScale;
		this.m_TextAlign = CDJson.JString(v_Json, "align_h");
	}

	/**
	 * All three paints are center-aligned, so the text x is the rect's center plus the x offset.
	 * The baseline puts the midpoint of ascent and descent on the vertical center: height 100,
	 * ascent -28 and descent 8 give 50 + 10 = 60, and then the y offset is added. Only the normal
	 * paint's metrics are read; the three paints are made with one size.
	 */
	private void rSetTextDraw()
	{
		float v_DX = this.v_Info.v_Rect.width();
		float v_DY = this.v_Info.v_Rect.height();

		this.m_RectDraw.set(0, 0, v_DX, v_DY);
		this.m_PaintTextNormal = EORInfo.vCreatePaintText(this.m_ColorNormal, this.m_TextSize, Paint.Align.CENTER);
		this.m_PaintTextDown = EORInfo.vCreatePaintText(this.m_ColorDown, this.m_TextSize, Paint.Align.CENTER);
		this.m_PaintTextDisable = EORInfo.vCreatePaintText(this.m_ColorDisable, this.m_TextSize, Paint.Align.CENTER);
		Paint.FontMetrics v_FontMetrics = new Paint.FontMetrics();
		this.m_PaintTextNormal.getFontMetrics(v_FontMetrics);
		this.m_TextX = this.m_RectDraw.centerX() + this.m_TextOffsetX;
		this.m_TextY = this.m_RectDraw.centerY() - (v_FontMetrics.ascent + v_FontMetrics.descent) / 2f + this.m_TextOffsetY;
	}

	/**
	 * The baseline does not depend on the string, so only a redraw is needed.
	 */
	public void vSetTitle(String v_Text)
	{
		this.m_Text = v_Text;
		this.invalidate();
	}

	/**
	 * A null argument keeps that state's current image. New images load with the default loader
	 * type, not the JSON image_type, and source rects are rebuilt for every loaded image.
	 */
	public void vSetImage(String v_ImageNormal, String v_ImageDown, String v_ImageDisable)
	{
		int v_ImageType = CRImageLoader.DEFAULT_TYPE;
		if (v_ImageNormal != null)
		{
			this.v_ImageNormalName = v_ImageNormal;
			this.v_ImageNormal = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageNormalName, v_ImageType, this.v_Info.v_Name);
		}
		if (v_ImageDown != null)
		{
			this.v_ImageDownName = v_ImageDown;
			this.v_ImageDown = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageDownName, v_ImageType, this.v_Info.v_Name);
		}
		if (v_ImageDisable != null)
		{
			this.v_ImageDisableName = v_ImageDisable;
			this.v_ImageDisable = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageDisableName, v_ImageType, this.v_Info.v_Name);
		}
		if (this.v_ImageNormal != null) this.m_RectNormal = new Rect(0, 0, this.v_ImageNormal.getWidth(), this.v_ImageNormal.getHeight());
		if (this.v_ImageDown != null) this.m_RectDown = new Rect(0, 0, this.v_ImageDown.getWidth(), this.v_ImageDown.getHeight());
		if (this.v_ImageDisable != null) this.m_RectDisable = new Rect(0, 0, this.v_ImageDisable.getWidth(), this.v_ImageDisable.getHeight());
		this.invalidate();
	}

	/**
	 * Replaces only the normal image and its source rect.
	 */
	public void vSetImage(String v_ImageNormal)
	{
		int v_ImageType = CRImageLoader.DEFAULT_TYPE;
		this.v_ImageNormalName = v_ImageNormal;
		this.v_ImageNormal = CRImageAssets.GHandle().vCreateBitmap(this.v_ImageNormalName, v_ImageType, this.v_Info.v_Name);
		if (this.v_ImageNormal != null) this.m_RectNormal = new Rect(0, 0, this.v_ImageNormal.getWidth(), this.v_ImageNormal.getHeight());
		this.invalidate();
	}

	/** 按钮事件 */
	public void vSetClickListener(IDFrameEventHandler v_Event)
	{
		this.m_EventClick = v_Event;
	}

	/**
	 * Setting a long-press handler also turns on repeats.
	 */
	public void vSetLongPressListener(IDFrameEventHandler v_Event)
	{
		this.m_EventLongPress = v_Event;
		this.m_LongPress = true;
	}

	// Event

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled button consumes each event without entering the pressed state or calling a
		// handler, so its parent does not get the touch either.
		if(!this.isEnabled()) return true;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Each press restarts the long-press countdown at LONG_PRESS_COUNT.
				this.m_LongPressCount = LONG_PRESS_COUNT;
				this.m_LongPressTick = this.m_LongPressCount;
				if(this.v_ButtonState != BUTTON_DOWN)
				{
					this.v_ButtonState = BUTTON_DOWN;
					this.invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// Callbacks fire only if the press is still active, because ACTION_CANCEL clears
				// it. The release point is not tested, so lifting outside the bounds still counts.
				if (this.v_ButtonState == BUTTON_DOWN)
				{
					this.v_ButtonState = BUTTON_NORMAL;
					this.invalidate();
					// On release the long-press handler, when set, is called before the click
					// handler, whether or not any repeat fired and whatever m_LongPress holds.
					if (this.m_EventLongPress != null) this.m_EventLongPress.onCallback("button", this, null);
					if (this.m_EventClick != null) this.m_EventClick.onCallback("button", this, null);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				// The parent took the gesture, so the press ends without a click.
				if (this.v_ButtonState == BUTTON_DOWN)
				{
					this.v_ButtonState = BUTTON_NORMAL;
					this.invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Trace: the tick drops from 20 to 0 on the 20th move, the handler fires, and the
				// tick becomes 19. Once the count has fallen to 0, the tick goes negative and the
				// handler fires on every move.
				if(this.v_ButtonState == BUTTON_DOWN)
				{
					this.m_LongPressTick--;
					if(this.m_LongPress && (this.m_LongPressTick <= 0))
					{
						if (this.m_EventLongPress != null) this.m_EventLongPress.onCallback("button", this, null);
						this.m_LongPressCount--;
						this.m_LongPressTick = this.m_LongPressCount;
					}
				}
				break;
			}
			default:
				break;
		}
		// Always claims the event, so the button receives the whole gesture through to release.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Disabled wins over pressed: a disabled button draws its disable image, or else the
		// normal image through the greying paint, plus text in the disable color.
		if(this.isEnabled())
		{
			if (this.v_ButtonState == BUTTON_DOWN)
			{
				// Pressed: the down image is drawn as is; otherwise the normal image is drawn
				// through the darkening paint.
				if (this.v_ImageDown != null) canvas.drawBitmap(this.v_ImageDown, this.m_RectDown, this.m_RectDraw, null);
				else if (this.v_ImageNormal != null) canvas.drawBitmap(this.v_ImageNormal, this.m_RectNormal, this.m_RectDraw, this.m_PaintDown);
				if (!this.m_Text.isEmpty()) canvas.drawText(this.m_Text, this.m_TextX, this.m_TextY, this.m_PaintTextDown);
			}
			else
			{
				if (this.v_ImageNormal != null) canvas.drawBitmap(this.v_ImageNormal, this.m_RectNormal, this.m_RectDraw, null);
				if (!this.m_Text.isEmpty()) canvas.drawText(this.m_Text, this.m_TextX, this.m_TextY, this.m_PaintTextNormal);
			}
		}
		else
		{
			if (this.v_ImageDisable != null) canvas.drawBitmap(this.v_ImageDisable, this.m_RectDisable, this.m_RectDraw, null);
			else if (this.v_ImageNormal != null) canvas.drawBitmap(this.v_ImageNormal, this.m_RectNormal, this.m_RectDraw, this.m_PaintDisable);
			if (!this.m_Text.isEmpty()) canvas.drawText(this.m_Text, this.m_TextX, this.m_TextY, this.m_PaintTextDisable);
		}
	}

	/// IRImageDelegate

	@Override
	public void vOnLoader_Begin(CRImageLoader p_Loader)
	{

	}

	@Override
	public void vOnLoader_Complete(CRImageLoader p_Loader)
	{

	}

	@Override
	public void vOnLoader_Progress(CRImageLoader p_Loader, int p_Pos)
	{

	}

	@Override
	public void vOnLoader_Error(CRImageLoader p_Loader)
	{

	}
}
