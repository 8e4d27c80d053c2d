/*
 * Tracks where one view sits, in screen pixels. vLoadJson reads position, size and an optional
 * anchor and margin from JSON. rGetRect scales these by CRAppInfo.GLogicScale and resolves the
 * anchors against the screen or parent size. The resulting v_Rect is the shared state: the setters
 * and vAlignView change it, then write it to the view as FrameLayout.LayoutParams with only left
 * and top margins. The getters read it back either as rounded pixels or divided back into logic
 * units.
 */
package cn.velravia.app.frame;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import org.json.JSONObject;

public class CRInfo {
	public static final String CVT_ALERT    = "alert";
	public static final String CVT_BUTTON   = "button";
	public static final String CVT_CAMERA   = "camera";
	public static final String CVT_CAMERA1  = "camera1";
	public static final String CVT_CAMERA2  = "camera2";
	public static final String CVT_CANVAS   = "canvas";
	public static final String CVT_CHECK    = "check";
	public static final String CVT_FRAME    = "frame";
	public static final String CVT_GROUP    = "group";
	public static final String CVT_IMAGE    = "image";
	public static final String CVT_INPUT    = "input";
	public static final String CVT_LABEL    = "label";
	public static final String CVT_LIST     = "list";
	public static final String CVT_LISTH    = "listh";
	public static final String CVT_LISTV    = "listv";
	public static final String CVT_PANEL    = "panel";
	public static final String CVT_PLAYER   = "player";
	public static final String CVT_PROGRESS = "progress";
	public static final String CVT_RADIO    = "radio";
	public static final String CVT_SEEKBAR  = "seekbar";
	public static final String CVT_SELECT   = "select";
	public static final String CVT_SLIDER   = "slide";
	public static final String CVT_TIMAGE   = "timage";
	
	/**
	 * Counter shared by all instances, bumped on every vCreateName call so each generated name
	 * differs within a run.
	 */
	protected static int gNullNameID = 0;
	
	/**
	 * Horizontal flags use the low bits and vertical flags use bits 8 to 10, so one value can
	 * carry one of each, for example EO_RIGHT | EO_BOTTOM.
	 */
	public static final int EO_LEFT   = 1;
	public static final int EO_CENTER = 2;
	public static final int EO_RIGHT  = 4;
	public static final int EO_TOP    = 256;
	public static final int EO_MIDDLE = 512;
	public static final int EO_BOTTOM = 1024;
	
	public View       m_View       = null;
	public boolean    v_IsAnchor   = false;
	
	/**
	 * Side flags taken from the JSON "anchor" array; a nonzero entry pins that side. They are only
	 * read while v_IsAnchor is true.
	 */
	private boolean   m_MarginLeft   = false;
	private boolean   m_MarginTop    = false;
	private boolean   m_MarginRight  = false;
	private boolean   m_MarginBottom = false;
	
	/**
	 * Edge margins in logic units, read from "margin" and only when "anchor" is present.
	 */
	public float      v_Left      = 0;
	public float      v_Top       = 0;
	public float      v_Right     = 0;
	public float      v_Bottom    = 0;
	public float      v_PosX      = 0;
	public float      v_PosY      = 0;
	public float      v_Width     = 0;
	public float      v_Height    = 0;
	public String     v_Name      = "";
	public Object     v_Tag       = null;
	public RectF      v_Rect      = new RectF();
	
	public CRInfo() {
	
	}
	public CRInfo(String name, JSONObject jso, ViewGroup parent) {
		vLoadJson(name, jso, parent);
	}
	
	/**
	 * For example, the first call with "label" returns "__label_1_" and the next call with any
	 * type uses 2.
	 */
	public static String vCreateName(String type) {
		gNullNameID++;
		return "__" + type + "_" + String.valueOf(gNullNameID) + "_";
	}
	
	public static Paint vCreatePaintText(int nColor, float fTextSize, Paint.Align pAlign) {
		Paint pt = new Paint();
		pt.setColor(nColor);
		pt.setTextSize(fTextSize);
		pt.setTextAlign(pAlign);
		pt.setAntiAlias(true);
		return pt;
	}
	
	/**
	 * When jso is null, v_Rect keeps its previous value and only the name and the anchor flag are
	 * reset.
	 */
	public void vLoadJson(String name, JSONObject jso, ViewGroup parent) {
		v_Name = name;
		v_IsAnchor = false;

		if (jso != null) {
			v_PosX   = CDJson.JInt(jso, "x");
			v_PosY   = CDJson.JInt(jso, "y");
			v_Width  = CDJson.JInt(jso, "w");
			v_Height = CDJson.JInt(jso, "h");

			// The anchor flags count only if JInt4 returns a rect. A missing or unreadable anchor
			// leaves v_IsAnchor false, so the plain x/y/w/h path is used.
			if (jso.has("anchor")) {
				Rect rect = CDJson.JInt4(jso, "anchor");
				if (rect != null) {
					m_MarginLeft     = (rect.left   != 0);
					m_MarginTop      = (rect.top    != 0);
					m_MarginRight    = (rect.right  != 0);
					m_MarginBottom   = (rect.bottom != 0);
					v_IsAnchor = true;
				}
				rect = CDJson.JInt4(jso, "margin");
				if (rect != null) {
					v_Left   = rect.left;
					v_Top    = rect.top;
					v_Right  = rect.right;
					v_Bottom = rect.bottom;
				}
			}

			rGetRect(parent, v_PosX, v_PosY, v_Width, v_Height);
		}
	}

	public RectF vGetLayout(View vw) {
		// The cast throws ClassCastException unless the view carries FrameLayout.LayoutParams.
		FrameLayout.LayoutParams lPs = (FrameLayout.LayoutParams) vw.getLayoutParams();
		return new RectF(lPs.leftMargin, lPs.topMargin, lPs.leftMargin + lPs.width, lPs.topMargin + lPs.height);
	}

	/**
	 * Values are rounded by adding 0.5 and truncating, for example 12.6 becomes 13. v_Rect keeps
	 * the unrounded floats, so repeated moves do not pile up rounding error.
	 */
	public final FrameLayout.LayoutParams vSetLayout(View vw, float x, float y, float w, float h) {
		FrameLayout.LayoutParams lPs = new FrameLayout.LayoutParams((int)(w+0.5f), (int)(h+0.5f));
		lPs.setMargins((int)(x+0.5f), (int)(y+0.5f), 0, 0);
		vw.setLayoutParams(lPs);
		v_Rect.set(x, y, x + w, y + h);
		return lPs;
	}

	public final FrameLayout.LayoutParams vSetLayout(View vw) {
		return vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenRect(View vw, float fx, float fy, float fw, float fh) {
		v_Rect.left = fx;
		v_Rect.top = fy;
		v_Rect.right = v_Rect.left + fw;
		v_Rect.bottom = v_Rect.top + fh;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	/**
	 * The Screen setters take pixels with no scaling. The size forms keep left and top and rebuild
	 * right and bottom from the new extent.
	 */
	public final void vSetScreenSize(View vw, float fw, float fh) {
		v_Rect.right = v_Rect.left + fw;
		v_Rect.bottom = v_Rect.top + fh;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenPos(View vw, float fx, float fy) {
		v_Rect.left = fx;
		v_Rect.top = fy;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenX(View vw, float fx) {
		v_Rect.left = fx;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenY(View vw, float fy) {
		v_Rect.top = fy;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenWidth(View vw, float fw) {
		v_Rect.right = v_Rect.left + fw;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	public final void vSetScreenHeight(View vw, float fh) {
		v_Rect.bottom = v_Rect.top + fh;
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}

	/**
	 * Takes logic units and multiplies every value by GLogicScale. For example, with scale 2, (10,
	 * 5, 100, 40) becomes the pixel rect 20,10 to 220,90.
	 */
	public final void vSetRect(View vw, float x, float y, float w, float h) {
		float sx = x*CRAppInfo.GLogicScale;
		float sy = y*CRAppInfo.GLogicScale;
		float sw = w*CRAppInfo.GLogicScale;
		float sh = h*CRAppInfo.GLogicScale;
		v_Rect.set(sx, sy, sx+sw, sy+sh);
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}
	
	public void vSetRectMin(View vw, float x, float y, float w, float h, int mw, int mh) {
		float sx = x*CRAppInfo.GLogicScale;
		float sy = y*CRAppInfo.GLogicScale;
		float sw = w*CRAppInfo.GLogicScale;
		float sh = h*CRAppInfo.GLogicScale;

		// The minimums are in pixels and apply after scaling. With scale 2, w = 10 gives 20, which
		// mw = 48 raises to 48.
		if (sw < mw) { sw = mw; }
		if (sh < mh) { sh = mh; }
		v_Rect.set(sx, sy, sx+sw, sy+sh);
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}
	
	/**
	 * Moves the view in logic units but keeps the current pixel width and height.
	 */
	public final void vSetPos(View vw, float x, float y) {
		float sx = x*CRAppInfo.GLogicScale;
		float sy = y*CRAppInfo.GLogicScale;
		float fw = v_Rect.width();
		float fh = v_Rect.height();
		v_Rect.set(sx, sy, sx+fw, sy+fh);
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}
	
	/**
	 * Keeps the current pixel top-left corner and rescales only the extent.
	 */
	public final void vSetSize(View vw, float w, float h) {
		float sw = w*CRAppInfo.GLogicScale;
		float sh = h*CRAppInfo.GLogicScale;
		float left = v_Rect.left;
		float top  = v_Rect.top;
		v_Rect.set(left, top, left+sw, top+sh);
		vSetLayout(vw, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
	}
	
	/**
	 * Converts pixels back to logic units, the reverse of vSetSize.
	 */
	public float vGetWidth() {
		return (v_Rect.width() / CRAppInfo.GLogicScale);
	}
	public float vGetHeight() {
		return (v_Rect.height() / CRAppInfo.GLogicScale);
	}
	
	// A non-positive width or height falls back to the parent's full size
	private void  rCheckRect(ViewGroup parent, float x, float y, float w, float h, float rw, float rh) {
		float cw = (w <= 0) ? rw : w;
		float ch = (h <= 0) ? rh : h;
		// A new RectF replaces v_Rect, so a reference taken to the old rect stops tracking this
		// info.
		v_Rect = new RectF(x, y, x + cw, y + ch);
	}
	
	/**
	 * The reference size is the screen rect, or the parent's layout width and height when a parent
	 * is given. A scale of zero or less is treated as 1, so an unset scale leaves the JSON values
	 * unchanged.
	 */
	private void  rGetRect(ViewGroup parent, float x, float y, float w, float h) {
		float rw = CRAppInfo.GRectScreen.width();
		float rh = CRAppInfo.GRectScreen.height();
		float gs = CRAppInfo.GLogicScale;
		
		if (gs <= 0) { gs = 1; }
		
		if (parent != null) {
			FrameLayout.LayoutParams lPs = (FrameLayout.LayoutParams) parent.getLayoutParams();
			rw = lPs.width;
			rh = lPs.height;
		}

		float l = x * gs;
		float t = y * gs;
		float sw = w * gs;
		float sh = h * gs;
		float ml = v_Left * gs;
		float mt = v_Top * gs;
		float mr = v_Right * gs;
		float mb = v_Bottom * gs;

		// Unanchored views are placed at x/y with their scaled size.
		if (!v_IsAnchor) {
			rCheckRect(parent, l, t, sw, sh, rw, rh);
		}
		else {
			float r = l + sw;
			float b = t + sh;

			// The vertical resolution has three cases. Top alone starts at the top margin and
			// keeps the height. Top and bottom stretch between both margins. Bottom alone pins to
			// the bottom and keeps the height. With neither flag, the y value from JSON is kept.
			if (m_MarginTop) {
				t = mt;
				if (m_MarginBottom) {
					b = rh - mb;
				}
				else {
					b = t + sh;
				}
			}
			else {
				if (m_MarginBottom) {
					b = rh - mb;
					t = b - sh;
				}
			}

			// This mirrors the vertical case. For example, with rw = 1000, scale 2, margins left
			// 10 and right 20, and both sides pinned, l = 20 and r = 1000 - 40 = 960, so the width
			// is 940.
			if (m_MarginLeft) {
				l = ml;
				if (m_MarginRight) {
					r = rw - mr;
				}
				else {
					r = l + sw;
				}
			}
			else {
				if (m_MarginRight) {
					r = rw - mr;
					l = r - sw;
				}
			}

			rCheckRect(parent, l, t, r - l, b - t, rw, rh);
		}
	}
	
	/**
	 * Offsets x and y are in pixels and are added as given. A negative x with EO_RIGHT moves the
	 * view inward from the right edge.
	 */
	public void vAlignView(View vw, View parent, int align, float x, float y) {
		IRView irView = null;
		
		if (parent == null) {
			parent = (View) vw.getParent();
		}
		// Walks up to the nearest ancestor that implements IRParent. The cast then requires it to
		// be an IRView too, otherwise ClassCastException is thrown.
		while (parent != null) {
			if (parent instanceof IRParent) {
				irView = (IRView) parent;
				break;
			}
			parent = (View) parent.getParent();
		}
			
		RectF rc;
		if (irView == null) {
			rc = new RectF(CRAppInfo.GRectScreen);
		}
		else {
			rc = new RectF(irView.vGetInfo().v_Rect);
		}
		// The view's rect is relative to its parent, so the parent's rect is moved to the origin.
		rc.offset(-rc.left, -rc.top);

		// Left wins over right, and right wins over center. If no horizontal flag is set, the
		// horizontal position is left unchanged.
		if ((align & EO_LEFT) == EO_LEFT) {
			v_Rect.offsetTo(rc.left + x, v_Rect.top);
		}
		else if ((align & EO_RIGHT) == EO_RIGHT) {
			v_Rect.offset(rc.right + x - v_Rect.right, 0);
		}
		else if ((align & EO_CENTER) == EO_CENTER) {
			// For example, with a parent 400 wide and a view whose center is at 30, the view moves
			// by 170 so its center sits at 200, plus x.
			v_Rect.offset(rc.centerX() - v_Rect.centerX() + x, 0);
		}

		// Vertical follows the same order: top, then bottom, then middle.
		if ((align & EO_TOP) == EO_TOP) {
			v_Rect.offsetTo(v_Rect.left, rc.top + y);
		}
		else if ((align & EO_BOTTOM) == EO_BOTTOM) {
			v_Rect.offset(0, rc.bottom + y - v_Rect.bottom);
		}
		else if ((align & EO_MIDDLE) == EO_MIDDLE) {
			v_Rect.offset(0, rc.centerY() - v_Rect.centerY() + y);
		}

		// Writes the aligned rect to the view, since changing v_Rect alone does not move it.
		vSetLayout(vw);
	}
	/**
	 * These return v_Rect in whole pixels, rounded half up for non-negative values.
	 */
	public final int vGetScreenLeft() {
		return (int)(v_Rect.left+0.5f);
	}
	public final int vGetScreenTop() {
		return (int)(v_Rect.top+0.5f);
	}
	
	public final int vGetScreenWidth() {
		return (int)(v_Rect.width()+0.5f);
	}
	
	public final int vGetScreenHeight() {
		return (int)(v_Rect.height()+0.5f);
	}
}
