/*
 * Shows a bitmap that can be dragged and pinch-zoomed, and in edit modes overlays draggable
 * handles for a single point or a crop rectangle kept in image pixel coordinates. The two gesture
 * listeners turn touches into changes to m_DrawRect (where the image lands in the view) and
 * m_DrawScale (view pixels per image pixel). onDraw maps m_ClipRect into view space through
 * SetTouchRect, draws the image, then draws the overlay for the current edit type. onTouchEvent
 * first tries to grab a handle and falls back to the gesture detectors only when none is held.
 * Clip, rotate and flip each build a new bitmap and re-centre it; the Context-only constructor
 * skips vCreate, so detectors and paints stay unset until vCreate runs.
 */
package cn.velravia.app.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.CDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CVImageEdit extends View implements IRView {
    /**
     * Forwards each pinch step to vOnImageScale. The inherited onScale returns false, so the
     * detector keeps accumulating, and getScaleFactor stays relative to the start of the pinch;
     * vOnImageScale depends on this because it scales the m_ScaleRect snapshot rather than the
     * current rect.
     */
    protected class CVImageEditGestureScale extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            float s = detector.getScaleFactor();

            vOnImageScale(x, y, s);

            return super.onScale(detector);
        }

        /**
         * Snapshots the draw rect before the inherited onScaleBegin returns true, which lets the
         * pinch proceed.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            vOnImageScaleBegin();

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

    /**
     * Forwards drags to vOnImageScroll; GestureDetector reports distance as previous position
     * minus current, which is why ScrollDrawRect negates it.
     */
    protected class CVImageEditGestureScroll extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            vOnImageScroll(distanceX, distanceY);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Reports the down event as consumed after passing its position to the begin hook.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            vOnImageScrollBegin(x, y);
            return true;
        }
    }

    // #define
    public static final int TIMAGE_FLIP_NONE = 0x00;
    /**
     * Bit flags: bit 1 mirrors horizontally, bit 2 vertically, and XY sets both.
     */
    public static final int TIMAGE_FLIP_X = 0x01;
    public static final int TIMAGE_FLIP_Y = 0x02;
    public static final int TIMAGE_FLIP_XY = 0x03;

    /**
     * Number of clockwise quarter turns; vSetEditRotate multiplies the value by 90 degrees.
     */
    public static final int TIMAGE_ROTATE_NONE = 0x00;
    public static final int TIMAGE_ROTATE_CW90 = 0x01;
    public static final int TIMAGE_ROTATE_180 = 0x02;
    public static final int TIMAGE_ROTATE_CCW90 = 0x03;

    /**
     * Only POS and RECT draw an overlay and clamp edits; any type other than NONE allows rotate
     * and flip.
     */
    public static final int TIMAGE_EDIT_NONE = 0;
    public static final int TIMAGE_EDIT_POS = 1;
    public static final int TIMAGE_EDIT_LINE = 2;
    public static final int TIMAGE_EDIT_RECT = 3;

    // const
    private final static float SCALE_MIN = 0.5f;
    private final static float SCALE_MAX = 4.0f;
    /**
     * Half-width of the square hit box around each handle, in view pixels.
     */
    private final static float POS_SIZE = 80.0f;
    /**
     * Four corners followed by four edge midpoints.
     */
    private final static int POS_COUNT = 8;

    // variable
    public EORInfo v_Info = new EORInfo();
    public Bitmap v_Image;

    /**
     * Also sets the crop's minimum side (twice this value) in image pixels in CheckRectMin.
     */
    public float v_PosSize = POS_SIZE;
    public float v_PosDrawSize = POS_SIZE / 2.0f;
    public float v_ScaleMin = SCALE_MIN;
    public float v_ScaleMax = SCALE_MAX;
    /**
     * Index into m_RcPos of the handle being dragged, or -1 when none is held; it is only reset by
     * the next down event.
     */
    public int v_PosSelectIndex = -1;

    protected int m_EditType = TIMAGE_EDIT_NONE;
    /**
     * View-space rectangle the whole bitmap is stretched into.
     */
    protected RectF m_DrawRect = new RectF();
    /**
     * Copy of m_DrawRect taken when a pinch starts; each scale step is computed from it.
     */
    protected RectF m_ScaleRect = new RectF();
    protected Rect m_ImageRect = new Rect();
    /**
     * View pixels per image pixel; handle positions and drag deltas are converted with it.
     */
    protected float m_DrawScale = 1.0f;
    /**
     * Selection in image pixel coordinates, reset to the whole image by vSetImage.
     */
    protected RectF m_ClipRect = new RectF();
    /**
     * Handle positions in view coordinates, allocated on first use and refreshed on every draw.
     */
    protected PointF[] m_RcPos = null;
    protected Paint m_PaintPosLine = new Paint();
    protected Paint m_PaintPosLine1 = new Paint();
    protected Paint m_PaintPosLine2 = new Paint();
    protected Paint m_PaintPos = new Paint();
    protected Paint m_PaintPos0 = new Paint();
    protected Paint m_PaintMask = new Paint();
    /**
     * Last touch position, used to turn successive move events into deltas.
     */
    protected float m_LastX = 0;
    protected float m_LastY = 0;

    protected GestureDetector m_GTouchScroll;
    protected ScaleGestureDetector m_GTouchScale;

    // Construct Function
    public CVImageEdit(Context context) {
        super(context);
    }

    public CVImageEdit(String i_ClsName, String i_InfoString, ViewGroup i_Parent) {
        super(i_Parent.getContext());

        vCreate(i_ClsName, i_InfoString, i_Parent);
    }

    public CVImageEdit(String i_ClsName, JSONObject i_InfoJson, ViewGroup i_Parent) {
        super(i_Parent.getContext());

        vCreate(i_ClsName, i_InfoJson, i_Parent);
    }

    // Override function
    @Override
    public String vGetName() {
        return v_Info.v_Name;
    }

    @Override
    public EORInfo vGetInfo() {
        return v_Info;
    }

    @Override
    public void vSetRect(float i_Left, float i_Top, float i_Width, float i_Height) {
        v_Info.vSetRect(this, i_Left, i_Top, i_Width, i_Height);
    }

    @Override
    public void vSetSize(float i_Width, float i_Height) {
        v_Info.vSetSize(this, i_Width, i_Height);
    }

    @Override
    public void vSetPos(float i_Left, float i_Top) {
        v_Info.vSetPos(this, i_Left, i_Top);
    }

    @Override
    public void vSetVisible(boolean i_Visible) {
        if (i_Visible)
            setVisibility(VISIBLE);
        else
            setVisibility(INVISIBLE);
    }

    @Override
    public void vSetEnable(boolean i_Enable) {
        setEnabled(i_Enable);
    }

    @Override
    public boolean vGetVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public boolean vGetEnable() {
        return isEnabled();
    }

    // variable function
    public void vCreate(String i_ClsName, String i_InfoString, ViewGroup i_Parent) {
        // On malformed JSON it returns without calling the JSON overload, so no detectors or
        // paints are created.
        JSONObject oInfo = null;

        try {
            oInfo = new JSONObject(i_InfoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (oInfo == null) {
            return;
        }

        vCreate(i_ClsName, oInfo, i_Parent);
    }

    public void vCreate(String i_ClsName, JSONObject i_InfoJson, ViewGroup i_Parent) {
        int lBackColor;

        // Loads layout info, applies the optional hex back_color, then builds the detectors and
        // the paints used by the overlay.
        setPadding(0, 0, 0, 0);
        v_Info.vLoadJson(i_ClsName, i_InfoJson, i_Parent);
        v_Info.vSetLayout(this);

        if (i_InfoJson.has("back_color")) {
            lBackColor = CDJson.JIntHex(i_InfoJson, "back_color");
            setBackgroundColor(lBackColor);
        }

        m_GTouchScroll = new GestureDetector(getContext(), new CVImageEditGestureScroll());
        m_GTouchScale = new ScaleGestureDetector(getContext(), new CVImageEditGestureScale());
        m_PaintPosLine.setStyle(Paint.Style.STROKE);
        m_PaintPosLine.setColor(0xFF000000);
        m_PaintPosLine1.setStyle(Paint.Style.STROKE);
        m_PaintPosLine1.setColor(0xFFFF66EE);
        m_PaintPosLine2.setStyle(Paint.Style.STROKE);
        m_PaintPosLine2.setColor(0xFFFFEE66);
        m_PaintPos.setStyle(Paint.Style.FILL);
        m_PaintPos.setColor(0x80FC0000);
        m_PaintPos0.setStyle(Paint.Style.FILL);
        m_PaintPos0.setColor(0x80FFFF00);
        m_PaintMask.setStyle(Paint.Style.FILL);
        m_PaintMask.setColor(0x80000000);
    }

    /**
     * Resets the view to the new image at its natural size at the origin with the clip covering
     * the whole image; i_Image must not be null because its size is read at once.
     */
    public void vSetImage(Bitmap i_Image, boolean i_bReDraw) {
        int lWidth, lHeight;

        v_Image = i_Image;
        lWidth = v_Image.getWidth();
        lHeight = v_Image.getHeight();
        m_ImageRect.set(0, 0, lWidth, lHeight);
        m_ClipRect.set(m_ImageRect);
        m_DrawRect.set(0, 0, lWidth, lHeight);
        m_DrawScale = 1.0f;

        if (i_bReDraw) {
            invalidate();
        }
    }

    public void vSetImage(Bitmap i_Image) {
        vSetImage(i_Image, true);
    }

    /**
     * Loads the bitmap through the asset helper and always redraws.
     */
    public void vSetImage(int nType, String strPath) {
        Bitmap oImage;

        oImage = CRImageAssets.GHandle().vCreateBitmap(strPath, nType, null);
        vSetImage(oImage, true);
    }

    /**
     * Moves only the left and top of the draw rect and does not redraw; call vShowRefresh
     * afterwards.
     */
    public void vShowPos(float x, float y) {
        m_DrawRect.left = x;
        m_DrawRect.top = y;
    }

    /**
     * Changes only the factor used to place handles and convert drags; the draw rect is not
     * resized and nothing is redrawn.
     */
    public void vShowScale(float fScale) {
        m_DrawScale = fScale;
    }

    /**
     * Fits the image into the view's size from v_Info and derives the scale as the mean of the two
     * axis ratios. For example a 2000x1000 image placed in a 1000x500 rect gives 0.5 and 0.5, so
     * m_DrawScale is 0.5.
     */
    public void vShowCenter() {
        int lWidthIn, lHeightIn;
        float fWidthOut, fHeightOut;

        lWidthIn = v_Image.getWidth();
        lHeightIn = v_Image.getHeight();
        fWidthOut = v_Info.v_Rect.width();
        fHeightOut = v_Info.v_Rect.height();

        RectF rcDraw = CRImageLoader.vGetFillAspectRectF(lWidthIn, lHeightIn, fWidthOut, fHeightOut);
        float fLeft = rcDraw.left;
        float fTop = rcDraw.top;
        float fWidth = rcDraw.width();
        float fHeight = rcDraw.height();

        m_DrawRect.set(fLeft, fTop, fLeft + fWidth, fTop + fHeight);

        // Scale
        float fScaleW = fWidth / lWidthIn;
        float fScaleH = fHeight / lHeightIn;
        m_DrawScale = (fScaleW + fScaleH) / 2.0f;

        invalidate();
    }

    public void vShowRefresh() {
        invalidate();
    }

    public void vSetEditType(int InType) {
        // Skips the redraw when the type is unchanged.
        if (m_EditType == InType) {
            return;
        }

        m_EditType = InType;
        invalidate();
    }

    /**
     * Returns the live clip rectangle, not a copy, in image pixels; changing it changes what is
     * drawn.
     */
    public RectF vGetEditRect() {
        return m_ClipRect;
    }

    /**
     * Only acts in RECT mode. Bitmap.createBitmap throws if the region leaves the source bounds,
     * which CheckRectMin guards against for drags. The new image resets the clip to its full size
     * and is re-centred.
     */
    public void vSetEditClip(int x, int y, int w, int h) {
        if (m_EditType != TIMAGE_EDIT_RECT) {
            return;
        }

        Bitmap oNewImage;

        oNewImage = Bitmap.createBitmap(v_Image, x, y, w, h);
        vSetImage(oNewImage, false);
        vShowCenter();
    }

    /**
     * Float edges are truncated, so a clip left of 10.7 becomes pixel 10.
     */
    public void vSetEditClip() {
        vSetEditClip((int) m_ClipRect.left, (int) m_ClipRect.top, (int) m_ClipRect.width(), (int) m_ClipRect.height());
    }

    public void vSetEditRotate(int InState) {
        if (m_EditType == TIMAGE_EDIT_NONE) {
            return;
        }

        int lWidth, lHeight;
        float fRotate;

        // An odd number of quarter turns swaps the output width and height.
        if ((InState & 1) == 0) {
            lWidth = v_Image.getWidth();
            lHeight = v_Image.getHeight();
        } else {
            lHeight = v_Image.getWidth();
            lWidth = v_Image.getHeight();
        }

        // A positive angle turns clockwise on screen. Rotating about the origin moves the image
        // out of the bitmap, so it is shifted back: for a 400x300 image at CW90 the output is
        // 300x400, (x, y) maps to (-y, x) and x spans -300 to 0, so it is moved right by the new
        // width 300. At 180 it is moved by both sides, and at CCW90 by the new height; only values
        // 0 to 3 get a matching shift.
        fRotate = InState * 90;

        Canvas oCanvas = new Canvas();
        Bitmap oNewImage = Bitmap.createBitmap(lWidth, lHeight, v_Image.getConfig());
        oNewImage.setDensity(v_Image.getDensity());
        oNewImage.setHasAlpha(v_Image.hasAlpha());

        Matrix oMatrix = new Matrix();
        oMatrix.postRotate(fRotate);
        // Move the rotated image back into the bitmap area
        float fMoveX = (InState == TIMAGE_ROTATE_CW90 || InState == TIMAGE_ROTATE_180) ? lWidth : 0;
        float fMoveY = (InState == TIMAGE_ROTATE_180 || InState == TIMAGE_ROTATE_CCW90) ? lHeight : 0;
        oMatrix.postTranslate(fMoveX, fMoveY);
        oCanvas.setMatrix(oMatrix);

        Paint oPaint = new Paint();
        oCanvas.setBitmap(oNewImage);
        oCanvas.drawBitmap(v_Image, 0, 0, oPaint);
        oCanvas.setBitmap(null);

        vSetImage(oNewImage, false);
        vShowCenter();
    }

    public void vSetEditFlip(int InState) {
        if (m_EditType == TIMAGE_EDIT_NONE) {
            return;
        }

        int lWidth, lHeight;
        float fMoveX, fMoveY;
        float fScaleX, fScaleY;

        lWidth = v_Image.getWidth();
        lHeight = v_Image.getHeight();

        // Mirroring x maps pixel x to width minus x: translate by -width first, then scale by -1.
        // For width 400, x=0 becomes 400 and x=400 becomes 0; scaling before translating would
        // leave the image at negative coordinates.
        if ((InState & 1) == 1) {
            fMoveX = -1.0f * lWidth;
            fScaleX = -1.0f;
        } else {
            fMoveX = 0;
            fScaleX = 1.0f;
        }

        if ((InState & 2) == 2) {
            fMoveY = -1.0f * lHeight;
            fScaleY = -1.0f;
        } else {
            fMoveY = 0;
            fScaleY = 1.0f;
        }

        Canvas oCanvas = new Canvas();
        Bitmap oNewImage = Bitmap.createBitmap(lWidth, lHeight, v_Image.getConfig());
        oNewImage.setDensity(v_Image.getDensity());
        oNewImage.setHasAlpha(v_Image.hasAlpha());

        Matrix oMatrix = new Matrix();
        oMatrix.postTranslate(fMoveX, fMoveY);
        oMatrix.postScale(fScaleX, fScaleY);
        oCanvas.setMatrix(oMatrix);

        Paint oPaint = new Paint();
        oCanvas.setBitmap(oNewImage);
        oCanvas.drawBitmap(v_Image, 0, 0, oPaint);
        oCanvas.setBitmap(null);

        vSetImage(oNewImage, false);
        vShowCenter();
    }

    // protect function
    protected void SetTouchRect() {
        // Converts clip edges from image pixels to view pixels as draw-rect origin plus pixel
        // times scale. With left 100, scale 0.5 and clip left 40, the left handles sit at 120.
        float fLeftIn = m_ClipRect.left;
        float fTopIn = m_ClipRect.top;
        float fRightIn = m_ClipRect.right;
        float fBottomIn = m_ClipRect.bottom;

        float fLeftOut = m_DrawRect.left + (fLeftIn * m_DrawScale);
        float fTopOut = m_DrawRect.top + (fTopIn * m_DrawScale);
        float fRightOut = m_DrawRect.left + (fRightIn * m_DrawScale);
        float fBottomOut = m_DrawRect.top + (fBottomIn * m_DrawScale);

        float fCenterX;
        float fCenterY;

        if (m_RcPos == null) {
            m_RcPos = new PointF[POS_COUNT];

            for (int i = 0; i < POS_COUNT; i++) {
                m_RcPos[i] = new PointF();
            }
        }

        // Index order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, then the top,
        // bottom, left and right midpoints; DrawTouchRect and CheckPosSelect rely on it.
        m_RcPos[0].set(fLeftOut, fTopOut);
        m_RcPos[1].set(fRightOut, fTopOut);
        m_RcPos[2].set(fLeftOut, fBottomOut);
        m_RcPos[3].set(fRightOut, fBottomOut);

        fCenterX = (fLeftOut + fRightOut) / 2.0f;
        fCenterY = (fTopOut + fBottomOut) / 2.0f;

        m_RcPos[4].set(fCenterX, fTopOut);
        m_RcPos[5].set(fCenterX, fBottomOut);
        m_RcPos[6].set(fLeftOut, fCenterY);
        m_RcPos[7].set(fRightOut, fCenterY);
    }

    /**
     * Turns a view-space drag into image pixels and moves the edges the selected handle controls.
     * At scale 0.5 a 10-pixel drag moves an edge by 20 image pixels. Corners move two edges and
     * midpoints move one.
     */
    protected void OffsetRectPos(float cx, float cy) {
        if (v_PosSelectIndex < 0) {
            return;
        }

        float fNewX, fNewY;
        float fMaxX, fMaxY;
        float fDrawX, fDrawY;

        fMaxX = m_ImageRect.width();
        fMaxY = m_ImageRect.height();
        fDrawX = 1.0f / m_DrawScale;
        fDrawY = 1.0f / m_DrawScale;

        CDLog._td("OffsetRectPos: (%f, %f)", cx, cy);

        cx = cx * fDrawX;
        cy = cy * fDrawY;
        fNewX = cx;
        fNewY = cy;

        switch (v_PosSelectIndex) {
            case 0:
                m_ClipRect.left += fNewX;
                m_ClipRect.top += fNewY;
                break;
            case 1:
                m_ClipRect.right += fNewX;
                m_ClipRect.top += fNewY;
                break;
            case 2:
                m_ClipRect.left += fNewX;
                m_ClipRect.bottom += fNewY;
                break;
            case 3:
                m_ClipRect.right += fNewX;
                m_ClipRect.bottom += fNewY;
                break;
            case 4:
                m_ClipRect.top += fNewY;
                break;
            case 5:
                m_ClipRect.bottom += fNewY;
                break;
            case 6:
                m_ClipRect.left += fNewX;
                break;
            case 7:
                m_ClipRect.right += fNewX;
                break;
        }

        // POS and RECT mode get their own bounds; other edit types are left unclamped.
        switch (m_EditType) {
            case TIMAGE_EDIT_POS:
                CheckPosMin(fNewX, fNewY, fMaxX, fMaxY);
                break;
            case TIMAGE_EDIT_RECT:
                CheckRectMin(fNewX, fNewY, fMaxX, fMaxY);
                break;
        }
    }

    /**
     * Clamps the point into the image and collapses the clip to a 1x1 rect at it, so in POS mode
     * the clip's top-left is the chosen point.
     */
    private void CheckPosMin(float cx, float cy, float w, float h) {
        if (m_ClipRect.left < 0) {
            m_ClipRect.left = 0;
        }

        if (m_ClipRect.left > w) {
            m_ClipRect.left = w;
        }

        if (m_ClipRect.top < 0) {
            m_ClipRect.top = 0;
        }

        if (m_ClipRect.top > h) {
            m_ClipRect.top = h;
        }

        m_ClipRect.right = m_ClipRect.left + 1.0f;
        m_ClipRect.bottom = m_ClipRect.top + 1.0f;
    }

    /**
     * Clamps the edges into the image, then keeps each side at least fMinForce image pixels. The
     * drag direction picks which edge yields. Dragging the right edge left with left=0 moves right
     * to 100 (cx<0); since right is not above 160 it is pushed back to 0+160=160.
     */
    private void CheckRectMin(float cx, float cy, float w, float h) {
        if (m_ClipRect.left < 0) {
            m_ClipRect.left = 0;
        }

        if (m_ClipRect.right > w) {
            m_ClipRect.right = w;
        }

        if (m_ClipRect.top < 0) {
            m_ClipRect.top = 0;
        }

        if (m_ClipRect.bottom > h) {
            m_ClipRect.bottom = h;
        }

        float fMinForce = v_PosSize * 2.0f;

        if (cx < 0) {
            if (m_ClipRect.left > m_ClipRect.right - fMinForce) {
                if (m_ClipRect.right > fMinForce) {
                    m_ClipRect.left = m_ClipRect.right - fMinForce;
                } else {
                    m_ClipRect.right = m_ClipRect.left + fMinForce;
                }
            }
        } else if (cx > 0) {
            if (m_ClipRect.right < m_ClipRect.left + fMinForce) {
                if (m_ClipRect.left < w - fMinForce) {
                    m_ClipRect.right = m_ClipRect.left + fMinForce;
                } else {
                    m_ClipRect.left = m_ClipRect.right - fMinForce;
                }
            }
        }

        if (cy < 0) {
            if (m_ClipRect.top > m_ClipRect.bottom - fMinForce) {
                if (m_ClipRect.bottom > fMinForce) {
                    m_ClipRect.top = m_ClipRect.bottom - fMinForce;
                } else {
                    m_ClipRect.bottom = m_ClipRect.top + fMinForce;
                }
            }
        } else if (cy > 0) {
            if (m_ClipRect.bottom < m_ClipRect.top + fMinForce) {
                if (m_ClipRect.top < h - fMinForce) {
                    m_ClipRect.bottom = m_ClipRect.top + fMinForce;
                } else {
                    m_ClipRect.top = m_ClipRect.bottom - fMinForce;
                }
            }
        }
    }

    /**
     * Pans by the negated scroll distance, then clamps so the image stays touching the view: it
     * may slide up to the far edge but no further. In a 1080-wide view, a left of 1200 is reset to
     * 1080 with the width kept.
     */
    protected void ScrollDrawRect(float dx, float dy) {
        m_DrawRect.offset(-dx, -dy);

        float fWidth = m_DrawRect.width();
        float fHeight = m_DrawRect.height();
        float fMaxWidth = v_Info.v_Rect.width();
        float fMaxHeight = v_Info.v_Rect.height();

        if (m_DrawRect.left > fMaxWidth) {
            m_DrawRect.left = fMaxWidth;
            m_DrawRect.right = fMaxWidth + fWidth;
        }

        if (m_DrawRect.top > fMaxHeight) {
            m_DrawRect.top = fMaxHeight;
            m_DrawRect.bottom = fMaxHeight + fHeight;
        }

        if (m_DrawRect.right < 0) {
            m_DrawRect.right = 0;
            m_DrawRect.left = -fWidth;
        }

        if (m_DrawRect.bottom < 0) {
            m_DrawRect.bottom = 0;
            m_DrawRect.top = -fHeight;
        }
    }

    /**
     * Does nothing here; the down position is kept only for subclasses that override it.
     */
    protected void vOnImageScrollBegin(float x, float y) {
    }

    protected void vOnImageScroll(float distanceX, float distanceY) {
        ScrollDrawRect(distanceX, distanceY);

        invalidate();
    }

    protected void vOnImageScaleBegin() {
        m_ScaleRect.set(m_DrawRect);
    }

    /**
     * Scales the pinch-start rect around the focus point by the accumulated factor. With snapshot
     * left 100, focus x 300 and s 2, left becomes 300-(200*2) = -100. The scale is then clamped
     * and the rect rebuilt around the unclamped rect's centre, so its size always matches
     * m_DrawScale.
     */
    protected void vOnImageScale(float x, float y, float s) {
        float fLeft = m_ScaleRect.left;
        float fTop = m_ScaleRect.top;
        float fRight = m_ScaleRect.right;
        float fBottom = m_ScaleRect.bottom;

        fLeft = x - ((x - fLeft) * s);
        fTop = y - ((y - fTop) * s);
        fRight = x + ((fRight - x) * s);
        fBottom = y + ((fBottom - y) * s);

        float fScaleW = m_ImageRect.width();
        float fScaleH = m_ImageRect.height();
        fScaleW = (fRight - fLeft) / fScaleW;
        fScaleH = (fBottom - fTop) / fScaleH;
        m_DrawScale = (fScaleW + fScaleH) / 2.0f;

        if (m_DrawScale < v_ScaleMin)
            m_DrawScale = v_ScaleMin;
        if (m_DrawScale > v_ScaleMax)
            m_DrawScale = v_ScaleMax;

        float fCenterX = (fLeft + fRight) / 2.0f;
        float fCenterY = (fTop + fBottom) / 2.0f;

        float lWidth = m_ImageRect.width() * m_DrawScale / 2.0f;
        float lHeight = m_ImageRect.height() * m_DrawScale / 2.0f;

        m_DrawRect.set(fCenterX - lWidth, fCenterY - lHeight, fCenterX + lWidth, fCenterY + lHeight);

        invalidate();
    }

    /**
     * Hit-tests square boxes around the handles; the first match in index order wins, so corners
     * beat overlapping midpoints. In POS mode only handle 0 is tested. m_RcPos must already be
     * filled by a draw.
     */
    protected boolean CheckPosSelect(float fX, float fY) {
        RectF rcHit = new RectF();
        v_PosSelectIndex = -1;
        int nCount = POS_COUNT;

        if (m_EditType == TIMAGE_EDIT_POS) {
            nCount = 1;
        }

        for (int i = 0; i < nCount; i++) {
            rcHit.set(m_RcPos[i].x - v_PosSize, m_RcPos[i].y - v_PosSize,
                    m_RcPos[i].x + v_PosSize, m_RcPos[i].y + v_PosSize);
            if (rcHit.contains(fX, fY)) {
                v_PosSelectIndex = i;
                break;
            }
        }

        return v_PosSelectIndex >= 0;
    }

    /**
     * Returns true only when a handle press or drag was consumed, and false for up, cancel and any
     * other action, so those still reach the gesture detectors. A down always records the last
     * position, even when it misses every handle.
     */
    protected boolean CheckPosSelect(MotionEvent event) {
        if (m_EditType == TIMAGE_EDIT_NONE) {
            return false;
        }

        int nAction = event.getAction();
        float fX = event.getX();
        float fY = event.getY();

        if (nAction == MotionEvent.ACTION_DOWN) {
            m_LastX = fX;
            m_LastY = fY;

            if (!CheckPosSelect(fX, fY)) {
                return false;
            }

            // 选中，并重绘界面
            invalidate();
        } else if (nAction == MotionEvent.ACTION_MOVE) {
            if (v_PosSelectIndex < 0) {
                return false;
            }

            OffsetRectPos(fX - m_LastX, fY - m_LastY);

            m_LastX = fX;
            m_LastY = fY;

            invalidate();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Crosshair with a small square at the clip's top-left, the point chosen in POS mode.
     */
    protected void DrawTouchPos(Canvas canvas) {
        RectF rcDraw = new RectF();
        float nSize = v_PosDrawSize;
        float nSize2 = v_PosDrawSize * 0.3f;
        rcDraw.set(m_RcPos[0].x - nSize2, m_RcPos[0].y - nSize2, m_RcPos[0].x + nSize2, m_RcPos[0].y + nSize2);
        canvas.drawLine(m_RcPos[0].x - nSize, m_RcPos[0].y, m_RcPos[0].x + nSize, m_RcPos[0].y, m_PaintPosLine1);
        canvas.drawLine(m_RcPos[0].x, m_RcPos[0].y - nSize, m_RcPos[0].x, m_RcPos[0].y + nSize, m_PaintPosLine1);
        canvas.drawRect(rcDraw, m_PaintPosLine2);
    }

    /**
     * Draws all eight handles, using the highlight fill for the selected one. It then dims the
     * image outside the clip with eight rectangles: three above, two beside and three below, taken
     * from handles 0, 1 and 2.
     */
    protected void DrawTouchRect(Canvas canvas) {
        RectF rcDraw = new RectF();
        float nSize = v_PosDrawSize;
        float nSize2 = v_PosDrawSize * 0.6f;
        Paint oPaint;

        for (int i = 0; i < POS_COUNT; i++) {
            oPaint = m_PaintPos;

            if (i == v_PosSelectIndex) {
                oPaint = m_PaintPos0;
            }

            rcDraw.set(m_RcPos[i].x - nSize2, m_RcPos[i].y - nSize2, m_RcPos[i].x + nSize2, m_RcPos[i].y + nSize2);
            canvas.drawLine(m_RcPos[i].x - nSize, m_RcPos[i].y, m_RcPos[i].x + nSize, m_RcPos[i].y, m_PaintPosLine);
            canvas.drawLine(m_RcPos[i].x, m_RcPos[i].y - nSize, m_RcPos[i].x, m_RcPos[i].y + nSize, m_PaintPosLine);
            canvas.drawRect(rcDraw, oPaint);
        }

        float fLeft = m_DrawRect.left;
        float fLeftP = m_RcPos[0].x;
        float fRightP = m_RcPos[1].x;
        float fRight = m_DrawRect.right;
        float fTop = m_DrawRect.top;
        float fTopP = m_RcPos[0].y;
        float fBottomP = m_RcPos[2].y;
        float fBottom = m_DrawRect.bottom;

        rcDraw.set(fLeft, fTop, fLeftP, fTopP);
        canvas.drawRect(rcDraw, m_PaintMask);
        rcDraw.set(fLeftP, fTop, fRightP, fTopP);
        canvas.drawRect(rcDraw, m_PaintMask);
        rcDraw.set(fRightP, fTop, fRight, fTopP);
        canvas.drawRect(rcDraw, m_PaintMask);

        rcDraw.set(fLeft, fTopP, fLeftP, fBottomP);
        canvas.drawRect(rcDraw, m_PaintMask);
        rcDraw.set(fRightP, fTopP, fRight, fBottomP);
        canvas.drawRect(rcDraw, m_PaintMask);

        rcDraw.set(fLeft, fBottomP, fLeftP, fBottom);
        canvas.drawRect(rcDraw, m_PaintMask);
        rcDraw.set(fLeftP, fBottomP, fRightP, fBottom);
        canvas.drawRect(rcDraw, m_PaintMask);
        rcDraw.set(fRightP, fBottomP, fRight, fBottom);
        canvas.drawRect(rcDraw, m_PaintMask);
    }

    // public function
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (v_Image == null) {
            return;
        }

        // Refreshes handle positions for the current pan and zoom before drawing; later hit tests
        // use these values.
        SetTouchRect();
        canvas.drawBitmap(v_Image, m_ImageRect, m_DrawRect, null);

        switch (m_EditType) {
            case TIMAGE_EDIT_POS:
                DrawTouchPos(canvas);
                break;
            case TIMAGE_EDIT_RECT:
                DrawTouchRect(canvas);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A held or newly grabbed handle takes the event away from pan and zoom. Otherwise both
        // detectors see every event, and true is always returned so the rest of the gesture keeps
        // arriving.
        if (CheckPosSelect(event)) {
            return true;
        }

        m_GTouchScale.onTouchEvent(event);
        m_GTouchScroll.onTouchEvent(event);

        return true;
    }
}
