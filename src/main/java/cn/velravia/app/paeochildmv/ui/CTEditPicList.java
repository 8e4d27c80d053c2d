/*
 * Drives the edit screen's picture strip and preview surface. It fills a horizontal list with one
 * item per picture of the current layer and draws the chosen picture on a surface; in view mode it
 * draws the picture at the same position in every layer. It also imports new bitmaps into the
 * project. The list calls back into the vOnItem_* methods to render each item, and item buttons
 * route clicks to FRMEdit.SelectPicInfo unless EnableSelectClick has turned clicks off. CreateUI
 * looks up the surface and the list, so it must run before any drawing or list callback.
 */
package cn.velravia.app.paeochildmv.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVSurface;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.frame.list.CVPListH;
import cn.velravia.app.frame.list.CVPListPanel;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMLayerInfo;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicBitmap;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * @description 编辑框图片运行器
 */
@SuppressWarnings("WeakerAccess")
public class CTEditPicList implements IRListItemDelegate {

    /**
     * Its items match m_ListPic of the layer at FRMEdit.m_LayerID. It is public because CTEditPlay
     * reads its selection to choose where playback starts.
     */
    public CVPListH m_VListPicInfo;

    private FRMEdit m_FRMEdit;
    private CVSurface m_VSurfaceView;
    private CMPrjInfo m_PrjInfo;

    /**
     * Saves the full-size view image of each picture and loads it back for drawing.
     */
    private CMPicBitmap m_PicBitmap;
    /**
     * One scratch bitmap of CAMERA_WIDTH × CAMERA_HEIGHT is reused by every draw. Each call to
     * DrawPicImage overwrites it, and its size serves as the source rectangle.
     */
    private Bitmap m_BitmapView;

    /*! 编辑项目时点击选项生效标记 */
    private boolean m_EnableSelectClick;

    CTEditPicList(FRMEdit cFRMEdit) {
        m_FRMEdit = cFRMEdit;
        // The current project is captured once here. Every later lookup of layers, paths and the
        // splash goes through this reference.
        m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
        m_PicBitmap = new CMPicBitmap(m_FRMEdit.getContext());
        m_BitmapView = Bitmap.createBitmap(CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
        m_EnableSelectClick = true;
    }

    /**
     * 创建UI
     */
    @SuppressLint("ClickableViewAccessibility")
    public void CreateUI() {
        /* surfaceview */
        m_VSurfaceView = (CVSurface)m_FRMEdit.v_Container.vFindChild("SUR_VIEW");
        /* 编辑项目列表 */
        m_VListPicInfo = (CVPListH)m_FRMEdit.v_Container.vFindChild("LS_LIST_PIC");
        // vOnItem_Render2 looks up BT_PIC_INFO, IMG_PIC, LB_TIME, LB_INDEX and IMG_CHECK in this
        // item layout, and vOnItem_Select2 looks up IMG_BORDER.
        m_VListPicInfo.vSetItemJsonUIFile("ui/ui_list_pic_edit.txt");
        m_VListPicInfo.vSetListItemRenderDelegate(this);
        /* 添加触摸事件 */
        m_VSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the preview are handled by the view editor, whose return value
                // decides whether the event is consumed.
                return m_FRMEdit.m_TEditViewEdit.OnTouch_VSurfaceView(view, motionEvent);
            }
        });
    }
    public void PostCreateUI() {
    }

    /**
     * 隐藏UI
     */
    public void HideUI() {
        // Only the preview surface is hidden; the list is left as it is.
        m_VSurfaceView.vSetVisible(false);
    }

    /**
     * 释放UI资源
     */
    public void DestoryUI() {
        /* 释放缓存 */
        m_PicBitmap.ReleaseBuffer();
    }

    /**
     * @brief	绘制图片图像
     * @param canvas surface画布
     * @param rect 画布矩形框
     * @param cPicInfo 图片图像
     */
    private void DrawPicImage(Canvas canvas, Rect rect, CMPicInfo cPicInfo) {
        /* 检测图片ID */
        if (cPicInfo.m_PicID <= 0)
            return;
        /* 载入视图图片 */
        String strFilePath = CMMainData.GetExternalStoragePath(cPicInfo.GetViewPath(m_PrjInfo));
        // The picture's view file is decoded into the shared m_BitmapView, replacing whatever an
        // earlier draw left there.
        m_PicBitmap.LoadImageBufferRgb(m_BitmapView, strFilePath);
        /* 绘制图片 */
        int nPicWidth = m_BitmapView.getWidth();
        int nPicHeight = m_BitmapView.getHeight();
        // The stored position is scaled from bitmap pixels to canvas pixels. Multiplying before
        // dividing keeps integer precision. For example, if the bitmap is 640 wide and the canvas
        // 1280, an m_PosX of 32 places the left edge at 32 × 1280 / 640 = 64.
        int nPicLeft = cPicInfo.m_PosX * rect.width() / nPicWidth;
        int nPicTop = cPicInfo.m_PosY * rect.height() / nPicHeight;
        Rect rectSrc = new Rect(0, 0, nPicWidth, nPicHeight);
        // The destination keeps the full canvas size and is only shifted. An offset picture is
        // therefore cut off at the far edge and leaves the black background showing on the near
        // side.
        Rect rectDst = new Rect(nPicLeft, nPicTop, nPicLeft + rect.width(), nPicTop + rect.height());
        canvas.drawBitmap(m_BitmapView, rectSrc, rectDst, null);
    }

    /**
     * @brief 显示图片图像
     * @param nIndex 显示图片索引
     */
    public void ShowPicImage(int nIndex) {
        CMPicInfo cPicInfo = null;
        // A negative or out-of-range index leaves cPicInfo null, which clears the surface to black
        // without drawing any picture.
        if (nIndex >= 0) {
            ArrayList<CMPicInfo> ListPicInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID].m_ListPic;
            if (nIndex < ListPicInfo.size())
                cPicInfo = ListPicInfo.get(nIndex);
        }
        // Whether all layers are overlaid comes from the view-mode checkbox of the view editor.
        ShowPicImage(cPicInfo, m_FRMEdit.m_TEditViewEdit.m_VCheckViewMode.vGetCheck());
    }

    /**
     * @brief 显示图片图像
     * @param cPicInfo 图片图像
     */
    public void ShowPicImage(CMPicInfo cPicInfo) {
        ShowPicImage(cPicInfo, m_FRMEdit.m_TEditViewEdit.m_VCheckViewMode.vGetCheck());
    }

    /**
     * @brief 设置编辑项目时点击生效
     * @param bEnable 是否生效
     */
    public void EnableSelectClick(boolean bEnable) {
        // While this is false, list item clicks are ignored; CTEditPlay turns it off for the
        // length of playback.
        m_EnableSelectClick = bEnable;
    }

    /**
     * @brief 显示图片图像
     * @param cPicInfo 图片图像
     * @param bViewMode 是否叠加显示所有图层
     */
    private void ShowPicImage(CMPicInfo cPicInfo, boolean bViewMode) {
        Canvas canvas = m_VSurfaceView.vDrawImageBegin();
        // If the surface gives no canvas, nothing is drawn and vDrawImageEnd is not called.
        if (null == canvas)
            return;
        /* 设置背景颜色 */
        Rect rect = canvas.getClipBounds();
        canvas.drawColor(Color.BLACK);
        if (null != cPicInfo) {
            if (bViewMode) {
                // m_OrderIndex is treated as 1-based, and the same position is drawn from every
                // layer in array order, so later layers paint over earlier ones. For example,
                // m_OrderIndex 3 draws m_ListPic.get(2) of each layer that holds at least three
                // pictures. An m_OrderIndex of 0 or less draws nothing.
                int nIndexPic = cPicInfo.m_OrderIndex - 1;
                if (nIndexPic >= 0) {
                    for (CMLayerInfo Layer : m_PrjInfo.m_ListLayer) {
                        // Layers with fewer pictures are skipped, and DrawPicImage also skips
                        // entries whose m_PicID is not positive.
                        if (nIndexPic < Layer.m_ListPic.size())
                            DrawPicImage(canvas, rect, Layer.m_ListPic.get(nIndexPic));
                    }
                }
            }
            else
                DrawPicImage(canvas, rect, cPicInfo);
        }
        /* 结束绘制 */
        m_VSurfaceView.vDrawImageEnd(canvas);
    }

    /**
     * @brief 选项操作事件回调
     * @param strID 控件ID
     * @param cWhoSend 消息发送者
     * @param cEventData 事件数据
     */
    private void OnClick_Button_PicInfo(String strID, Object cWhoSend, Object cEventData) {
        // Clicks are dropped while playback has disabled them.
        if (!m_EnableSelectClick)
            return;
        // The tag holds the item index that vOnItem_Render2 set on its latest render.
        int nIndex = (int)((CVButton)cWhoSend).v_Tag;
        // In multi-select mode, the item's check is switched and the check summary refreshed
        // before the selection moves to it.
        if (m_FRMEdit.m_TEditViewEdit.m_VCheckMultSel.vGetCheck()) {
            m_VListPicInfo.vSwitchCheck(nIndex, true);
            m_FRMEdit.m_TEditViewEdit.ShowCheckInfo();
        }
        /* 选择项目 */
        m_FRMEdit.SelectPicInfo(nIndex);
    }

    /**
     * @brief	加载图片
     * @param bmpSrc 加载图片资源
     * @param nIndex 加载图片插入位置
     * @return 插入图片位置
     */
    public int AddPicInfo(Bitmap bmpSrc, int nIndex) {
        /* 处理大小 */
        bmpSrc = m_PicBitmap.CreatePicBitmap(bmpSrc);
        // After CreatePicBitmap processes the source, the thumbnail is scaled to exactly
        // THUMBNAIL_WIDTH × THUMBNAIL_HEIGHT on each axis separately, so the aspect ratio is not
        // kept.
        int nWidth = bmpSrc.getWidth();
        int nHeight = bmpSrc.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float)CMPicInfo.THUMBNAIL_WIDTH / nWidth, (float)CMPicInfo.THUMBNAIL_HEIGHT / nHeight);
        Bitmap bmpThumb = Bitmap.createBitmap(bmpSrc, 0, 0, nWidth, nHeight, matrix, true);
        /* 处理底片数据 */
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];
        CMPicInfo cPicInfo;
        // On layer 0 a new picture record is created and inserted. On any other layer, only the
        // picture at an existing position is filled or replaced.
        if (m_FRMEdit.m_LayerID == 0) {
            cPicInfo = CMMainData.GHandle().DBCreatePicInfo(null, m_PrjInfo, m_FRMEdit.m_LayerID);
            // A negative index means "just after the current selection"; with selection 4, the new
            // picture goes to position 5.
            if (nIndex < 0)
                nIndex = m_VListPicInfo.vGetSelectIndex() + 1;
            // An index past the end, or one still negative, appends the picture and sets nIndex to
            // -1. That -1 is then passed to AddPicBlank and vInsert and returned.
            if (nIndex < 0 || nIndex > layerInfo.m_ListPic.size()) {
                layerInfo.m_ListPic.add(cPicInfo);
                nIndex = -1;
            } else
                layerInfo.m_ListPic.add(nIndex, cPicInfo);
            /* 添加 */
            m_PrjInfo.AddPicBlank(nIndex);
        }
        else {
            // On other layers, a negative index targets the selected position itself rather than
            // the slot after it.
            if (nIndex < 0)
                nIndex = m_VListPicInfo.vGetSelectIndex();
            // Without a matching position nothing is created or saved and -1 is returned.
            if (nIndex < 0 || nIndex >= layerInfo.m_ListPic.size())
                return -1;
            cPicInfo = layerInfo.m_ListPic.get(nIndex);
            // A picture with a positive m_PicID keeps its record and has its files overwritten
            // below; an empty slot gets a new record.
            if (cPicInfo.m_PicID <= 0)
                cPicInfo = CMMainData.GHandle().DBCreatePicInfo(null, m_PrjInfo, m_FRMEdit.m_LayerID);
            layerInfo.m_ListPic.set(nIndex, cPicInfo);
        }
        // The project directory is checked before two files are written: a JPEG thumbnail for the
        // list, and the RGB view buffer that DrawPicImage reads back.
        CMMainData.CheckDir(m_PrjInfo.GetPrjPath(), true);
        String strFilePath = CMMainData.GetExternalStoragePath(cPicInfo.GetThumbPath(m_PrjInfo));
        CMMainData.SaveImageJpeg(bmpThumb, strFilePath);
        strFilePath = CMMainData.GetExternalStoragePath(cPicInfo.GetViewPath(m_PrjInfo));
        m_PicBitmap.SaveImageBufferRgb(bmpSrc, strFilePath);
        /* 更新状态 */
        if (m_FRMEdit.m_LayerID == 0) {
            // The first picture of the base layer also becomes the project's splash image.
            if (layerInfo.m_ListPic.size() == 1) {
                String strPicImage = cPicInfo.GetThumbPath(m_PrjInfo);
                m_PrjInfo.SetSplash(bmpThumb, strPicImage);
            }
            /* 更新控件 */
            m_VListPicInfo.vInsert(nIndex, false);
        }
        else
            m_VListPicInfo.vUpdateView(true);
        // Returns the position inserted or replaced, or -1 when the picture was appended or
        // rejected.
        return nIndex;
    }

    /**
     * @brief 其他
     * @param nIndex 所在位序号
     * @return 子项高度
     */
    @Override
    public float vGetItemHeight(int nIndex) {
        return 0.0f;
    }

    /**
     * @brief 其他
     * @param nIndex 所在行序号
     * @return 子项宽度
     */
    @Override
    public float vGetItemWidth(int nIndex) {
        return 0.0f;
    }

    /**
     * @brief 其他
     * @param nItemIndex 选项编号
     * @return 选项布局
     */
    @Override
    public View vOnItem_Render(int nItemIndex, ViewGroup cListView) {
        return null;
    }

    /**
     * @brief 渲染类型2
     * @param nItemIndex 选项编号
     * @param cItemView 选项布局
     * @param nRenderStyle 渲染类型
     */
    @Override
    public void vOnItem_Render2(int nItemIndex, View cItemView, int nRenderStyle) {
        // nItemIndex is a position in the current layer's m_ListPic; get throws if the list widget
        // and the model disagree on the count.
        CVListItem cListItem = (CVListItem)cItemView;
        /* 获取项目数据 */
        CMPicInfo cPicInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID].m_ListPic.get(nItemIndex);
        /* 按钮事件 */
        CVButton cButton = (CVButton) cListItem.vFindChild("BT_PIC_INFO");
        // The tag is refreshed on every render, so a reused item view reports its current index
        // when clicked.
        cButton.v_Tag = nItemIndex;
        // An update-only render leaves the button without a new click listener.
        if (nRenderStyle != CVPListPanel.LIST_ITEM_CREATE_UPDATE) {
            cButton.vSetClickListener(new IDFrameEventHandler() {
                @Override
                public void onCallback(String strID, Object cWhoSend, Object cEventData) {
                    OnClick_Button_PicInfo(strID, cWhoSend, cEventData);
                }
            });
        }
        /* 图标 */
        CVImage cImage = (CVImage) cListItem.vFindChild("IMG_PIC");
        // If the thumbnail is missing or cannot be decoded, the item shows image_blank.
        String strFilePath = CMMainData.GetExternalStoragePath(cPicInfo.GetThumbPath(m_PrjInfo));
        Bitmap bitmap = null;
        File file = new File(strFilePath);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(strFilePath);
        }
        if (null == bitmap) {
            cImage.vSetImage("image_blank", CDInc.IMAGE_ID);
        }
        else {
            cImage.vSetImage(bitmap);
        }
        /* 时间 */
        CVLabel cTimeLabel = (CVLabel)cListItem.vFindChild("LB_TIME");
        // Without its own span, the label shows the picture's start time in grey. With a span, it
        // shows the span in seconds with one decimal in yellow; for example, 2500 ms shows as
        // "2.5".
        if (cPicInfo.m_TimeSpan <= 0) {
            cTimeLabel.vSetText(CMMainData.GetMovieTime(cPicInfo.m_OrderTime, false));
            cTimeLabel.vSetTextColor(0xff666666);
        }
        else {
            float v = (float)cPicInfo.m_TimeSpan / 1000.0f;
            cTimeLabel.vSetText(String.format(Locale.CHINA, "%.1f", v));
            cTimeLabel.vSetTextColor(0xffffff00);
        }
        /* 索引 */
        CVLabel cIndexLabel = (CVLabel)cListItem.vFindChild("LB_INDEX");
        cIndexLabel.vSetText(String.valueOf(cPicInfo.m_OrderIndex));
        /* 选择 */
        CVImage cCheckImage = (CVImage) cListItem.vFindChild("IMG_CHECK");
        // The check mark follows the list item's v_Check state, which vSwitchCheck changes in
        // multi-select mode.
        if (cListItem.v_Check)
            cCheckImage.vSetImage("image_check2", CDInc.IMAGE_ID);
        else
            cCheckImage.vSetImage(null);
    }

    /**
     * @brief 渲染Item值
     * @param nItemIndex 选项编号
     * @param cItemWindow 选项布局
     * @param bSelect 是否选择
     */
    @Override
    public void vOnItem_Select2(int nItemIndex, View cItemWindow, boolean bSelect) {
        CVListItem cListItem = (CVListItem) cItemWindow;
        CVImage cImage = (CVImage) cListItem.vFindChild("IMG_BORDER");
        // Only the selected item shows the nine-patch border; deselecting clears it.
        if (bSelect)
            cImage.vSetImage("frmedit_image_pic_item_sel_border9", CDInc.IMAGE_CREATE);
        else
            cImage.vSetImage(null);
    }

    /**
     * @brief 渲染Item值
     * @param nItemIndex 选项编号
     * @param cItemWindow 选项布局
     * @param cData 绑定数据
     */
    @Override
    public void vOnItem_Data(int nItemIndex, View cItemWindow, Object cData) {
    }

    /**
     * @brief 其他
     * @param nItemIndex 选项编号
     */
    @Override
    public void vOnEdit_Complete(int nItemIndex) {

    }

    /**
     * @brief 其他
     * @param nOldIndex 旧选项编号
     * @param cOldData 旧绑定数据
     * @param nIndex 新选项编号
     * @param cData 新绑定数据
     */
    @Override
    public void vOnItem_Exchange(int nOldIndex, Object cOldData, int nIndex, Object cData) {

    }
}
