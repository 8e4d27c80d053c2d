/*
 * Camera screen for the current project, with a live camera view, a list of the project's
 * pictures, and labels for movie duration and picture count. vOnBeShow loads the project's
 * pictures into the list, opens the camera at 854x480 and builds an RGB-to-YUV converter of the
 * same size, and vOnBeHide releases all of these and closes the project; capture and saving depend
 * on that window. A still capture, from either capture button or the volume-up key, arrives in
 * OnCamera_Capture. That method scales it, inserts it after the selected picture in both
 * m_PrjInfo.m_ListPic and the list view, and writes three image files. The list and tool buttons
 * select, reorder, delete and open pictures, and tips appear once the list holds four or more
 * pictures.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRKeyEvent;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.camera2.CVCamera2;
import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.frame.delegate.IRItemRenderDelegate;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.frame.list.CVListV;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.util.CDRgbToYuvRs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FRMCamera extends CVFrame implements CRKeyEvent.IRKeyDelegate
{
	private CMPrjInfo 		m_PrjInfo;
	private CVListV			m_VListPicInfo;
	/**
	 * Set to true only while UpdateListPicInfo rebinds the list data, then set back to false.
	 */
	private boolean			m_UpdateListFlag = false;
	private CVCamera2		m_CameraView;
	private CVLabel			m_VLabelDuration;
	private CVLabel			m_VLabelPicCount;
	private CVPanel			m_VPanelBorder;
	private FRMPicView		m_FramePicView;
	/**
	 * Created in vOnBeShow and nulled in vOnBeHide, so SaveImageBufferYuv only works while the
	 * frame is shown.
	 */
	private CDRgbToYuvRs	m_CDRgbToYuv;
	private FRMTips			m_FrameTips;
	/**
	 * Watermark drawn at low opacity onto each full-size capture before it is saved as YUV.
	 */
	private Bitmap 			m_BitmapMark = CRImageAssets.GHandle().vCreateBitmap("logo_mark", 4, null);
	/**
	 * Scratch buffers for SaveImageBufferRgb, kept between calls and replaced only when an image
	 * needs more room than they hold.
	 */
	private int [] 			m_BitmapDataBuffer;
	private ByteBuffer	 	m_BitmapByteBuffer;


	public FRMCamera( ViewGroup pParent)
	{
		super( pParent, "ui/ui_frm_camera.txt");
		m_VPanelBorder = (CVPanel)v_Container.vFindChild( "PN_BORDER");
		// The item-render delegate is installed by CreateUI_List_PicInfo before vOnBeShow binds
		// data, so every bound item gets its tag, listeners and thumbnail.
		m_VPanelBorder.v_Info.vAlignView( m_VPanelBorder, null, 514, 0, 0);
		m_CameraView = (CVCamera2)v_Container.vFindChild( "CAM_CAPTURE");
		m_CameraView.vSetCameraCaptureListener( new IRCameraDelegate() {
			@Override
			public void vOnCamera_Init( Object Sender) {
				OnCamera_Init( Sender);
			}
			@Override
			public void vOnCamera_Frame( Object Sender, Object camera, Object data, int length,
										int width, int height, int stride, Object type, Object tag) {
				OnCamera_Capture( Sender, camera, data, length, width, height, stride, type, tag);
			}
		});
		m_VLabelDuration = (CVLabel)v_Container.vFindChild( "LB_DURATION");
		m_VLabelPicCount = (CVLabel)v_Container.vFindChild( "LB_PIC_COUNT");
		CVButton cvButton = (CVButton)v_Container.vFindChild( "BT_BACK");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_Back( event, pSender, pTag);
			}
		});
		cvButton = (CVButton)v_Container.vFindChild( "BT_MV_EDIT");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_EditMovie( event, pSender, pTag);
			}
		});
		cvButton = (CVButton)v_Container.vFindChild( "BT_CAPTURE");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_CameraCapture( event, pSender, pTag);
			}
		});
		// Both capture buttons share one handler, so each asks the camera for a still image and
		// the result comes back through OnCamera_Capture.
		cvButton = (CVButton)v_Container.vFindChild( "BT_CAPTURE_ALL");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_CameraCapture( event, pSender, pTag);
			}
		});
		CreateUI_List_PicInfo();
		CreateUI_Tool_PrjItem();
		m_FrameTips = new FRMTips( m_VPanelBorder);
		m_FramePicView = new FRMPicView( this);
		// The viewer passes a Boolean tag on close, and OnClose_PicView refreshes only when that
		// tag is true.
		m_FramePicView.SetEventCloseDelegate( new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClose_PicView( event, pSender, pTag);
			}
		});
	}

	@Override
	public void vOnCreate() {
		// Registers the two nine-slice borders (360x280, 8 px edges) under the names that
		// vOnItem_Select2 later looks up.
		CRImageAssets.GHandle().vCreateBitmapSlice9("frmcamera_image_pic_item_border9",
				"image_border_item", 360, 280, 8, 8, 8, 8);
		CRImageAssets.GHandle().vCreateBitmapSlice9("frmcamera_image_pic_item_sel_border9",
				"image_border_red_s", 360, 280, 8, 8, 8, 8);
	}

	@Override
	public void vOnBeShow( Object data) {
		// The current project must be set before this frame is shown, because every later handler
		// reads m_PrjInfo.
		m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
		CMMainData.GHandle().LoadPicList( m_PrjInfo);
		m_PrjInfo.m_Duration = m_PrjInfo.GetDuration();
		m_VLabelDuration.vSetText( CMMainData.GetMovieTime( m_PrjInfo.m_Duration, true));
		m_VLabelPicCount.vSetText( String.valueOf( m_PrjInfo.m_PicCount));
		ArrayList<Object> lstPrjItem = m_PrjInfo.m_ListPic;
		m_VListPicInfo.vSetData( lstPrjItem, true);
		// Selecting the last picture means a new capture goes to the end of the list, because
		// OnCamera_Capture inserts at the selected index + 1.
		m_VListPicInfo.vSetSelectLast();
		m_VListPicInfo.vScrollSelect();
		m_CameraView.vOpenCamera( -1, 854, 480, 256);
		// The converter uses the same 854x480 size that OnCamera_Capture scales each capture to.
		m_CDRgbToYuv = new CDRgbToYuvRs( getContext(), 854, 480);
		m_FrameTips.ShowTips( "FRAME_CAMERA_CAPTURE");
		CRKeyEvent.GHandle().vAddKeyEvent( this, null);
	}

	@Override
	public void vOnBeHide( Object data){
		// The key listener is removed first, so a volume-key press can no longer start a capture
		// whose save step needs the converter released on the next line.
		CRKeyEvent.GHandle().vRemoveKeyEvent( this);
		m_CDRgbToYuv.RefRelease();
		m_CDRgbToYuv = null;
		m_CameraView.vCloseCamera();
		m_VListPicInfo.vClear();
		m_PrjInfo.ClosePrj();
		m_FrameTips.HideTips();
	}

	public void CreateUI_Tool_PrjItem()
	{
		CVButton cvButton = (CVButton)v_Container.vFindChild( "BT_PIC_UP");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_PicUp( event, pSender, pTag);
			}
		});
		cvButton = (CVButton)v_Container.vFindChild( "BT_PIC_DOWN");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_PicDown( event, pSender, pTag);
			}
		});
		cvButton = (CVButton)v_Container.vFindChild( "BT_PIC_DELETE");
		cvButton.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String event, Object pSender, Object pTag) {
				OnClick_Button_PicDel( event, pSender, pTag);
			}
		});
	}

	public void CreateUI_List_PicInfo()
	{
		m_VListPicInfo = (CVListV)v_Container.vFindChild( "LS_LIST_PIC");
		m_VListPicInfo.vSetItemJsonUIFile(  "ui/ui_list_pic_view.txt");
		m_VListPicInfo.vSetItemRenderDelegate( new IRItemRenderDelegate() {
			@Override
			public float vGetItemHeight( int nViewWidth) {
				return 0;
			}

			@Override
			public float vGetItemWidth( int nViewHeight) {
				return 0;
			}

			@Override
			public View vOnItem_Render( int ItemType, ViewGroup Parent) {
				return Parent;
			}

			@Override
			public void vOnItem_Data( int Position, View ItemView, Object Data) {
				// The data is the CMPicInfo itself; storing it in the button's v_Tag lets the
				// click handlers find its current position with indexOf even after swaps.
				CVPanel cvPanelItem = (CVPanel)ItemView;
				CMPicInfo picInfo = (CMPicInfo)Data;
				CVButton cvButton = (CVButton)cvPanelItem.vFindChild( "BT_PIC_INFO");
				cvButton.v_Tag = Data;
				cvButton.vSetClickListener( new IDFrameEventHandler() {
					@Override
					public void onCallback(String event, Object pSender, Object pTag) {
						OnClick_Button_PicInfo( event, pSender, pTag);
					}
				});
				cvButton.vSetLongPressListener( new IDFrameEventHandler() {
					@Override
					public void onCallback(String event, Object pSender, Object pTag) {
						OnLongPress_Button_PicInfo( event, pSender, pTag);
					}
				});
				CVImage cvImage = (CVImage)cvPanelItem.vFindChild( "IMG_PIC");
				Bitmap bmp = picInfo.LoadThumb( m_PrjInfo);
				// A missing thumbnail falls back to a grey placeholder image, so an item is never
				// left blank.
				if( bmp == null)
					cvImage.vSetImage( "splash_grey", 4);
				else
					cvImage.vSetImage( bmp);
				CVLabel cvLabel = (CVLabel)cvPanelItem.vFindChild( "LB_INDEX");
				cvLabel.vSetText( String.valueOf( picInfo.m_OrderIndex));
			}

			@Override
			public void vOnItem_Exchange( int FromId, Object FromTag, int ToId, Object ToTag) {
				// Swaps the two pictures in the project model and renumbers m_OrderIndex so the
				// labels and stored order match the new positions.
				m_PrjInfo.ExchagePicInfoIndex( FromId, ToId);
				CMMainData.GHandle().UpdatePicOrderIndex( m_PrjInfo);
				m_VListPicInfo.vScrollSelect();
			}

			@Override
			public void vOnEdit_Complete( int EditType) {
				UpdateListPicInfo();
			}
			@Override
			public void vOnItem_Select2( int Position, View ItemView, boolean bSel){
				CVListItem cvListItem = (CVListItem)ItemView;
				CVImage cvImage = (CVImage)cvListItem.vFindChild( "IMG_BORDER");
				// The border follows the item's own v_Select state, not the bSel argument.
				if( cvListItem.v_Select)
					cvImage.vSetImage( "frmcamera_image_pic_item_sel_border9", 11);
				else
					cvImage.vSetImage( "frmcamera_image_pic_item_border9", 11);
			}
		});
	}

	private void	UpdateListPicInfo()
	{
		m_UpdateListFlag = true;
		ArrayList<Object> lstPrjItem = m_PrjInfo.m_ListPic;
		m_VListPicInfo.vSetData( lstPrjItem, true);
		m_UpdateListFlag = false;
	}

	private void	UpdatePrjInfo()
	{
		// Recomputes the duration from the model but shows m_PicCount as it stands; callers update
		// the model first.
		m_PrjInfo.m_Duration = m_PrjInfo.GetDuration();
		m_VLabelDuration.vSetText( CMMainData.GetMovieTime( m_PrjInfo.m_Duration, true));
		m_VLabelPicCount.vSetText( String.valueOf( m_PrjInfo.m_PicCount));
	}

	public void OnClose_PicView( String event, Object pSender, Object pTag)
	{
		// The tag is unboxed directly, so the viewer must always pass a Boolean here.
		boolean bChange = ((Boolean)pTag).booleanValue();
		if( bChange) {
			UpdateListPicInfo();
			UpdatePrjInfo();
		}
	}

	public void OnClick_Button_Back( String event, Object pSender, Object pTag)
	{
		FRMMain.GHandle().ShowLastFrame( 1);
	}

	public void OnClick_Button_PicInfo( String event, Object pSender, Object pTag)
	{
		CVButton cvButton = (CVButton)pSender;
		CMPicInfo picInfo = (CMPicInfo)cvButton.v_Tag;
		ArrayList<Object> lstPrj = m_PrjInfo.m_ListPic;
		// Gives -1 if the picture is no longer in m_ListPic.
		int nIndex = lstPrj.indexOf( picInfo);
		m_VListPicInfo.vSwitchSelect( nIndex);
		m_FrameTips.ShowTips( "FRAME_CAMERA_PIC_UP");
	}

	public void OnLongPress_Button_PicInfo( String event, Object pSender, Object pTag)
	{
		CVButton cvButton = (CVButton)pSender;
		CMPicInfo picInfo = (CMPicInfo)cvButton.v_Tag;
		ArrayList<Object> lstPrj = m_PrjInfo.m_ListPic;
		int nIndex = lstPrj.indexOf( picInfo);
		// Selects the picture before opening the viewer on it, so the list highlight matches the
		// opened picture.
		m_VListPicInfo.vSetSelect( nIndex, true);
		m_FramePicView.ShowPic( m_PrjInfo, nIndex);
	}

	public void OnClick_Button_CameraCapture( String event, Object pSender, Object pTag)
	{
		m_CameraView.vCaptureStillImage();
	}

	public void OnClick_Button_PicUp( String event, Object pSender, Object pTag)
	{
		int nIndex = m_VListPicInfo.vGetFirstSelectIndex();
		if( nIndex >= 0) {
			int nToIndex = nIndex - 1;
			// Wraps around: moving the first picture up swaps it with the last one. With 5 items,
			// index 0 goes to 4.
			if( nToIndex < 0)
				nToIndex = m_VListPicInfo.vGetItemCount() - 1;
			m_VListPicInfo.vExchange( nIndex, nToIndex);
			int cnt = m_VListPicInfo.vGetItemCount();
			// The int count is widened to float, so this is the same as cnt >= 4. The editing tip
			// appears from four pictures on.
			if( cnt >= 4.0f)
				m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE");
		}
	}

	public void OnClick_Button_PicDown( String event, Object pSender, Object pTag)
	{
		int nIndex = m_VListPicInfo.vGetFirstSelectIndex();
		if( nIndex >= 0) {
			int nToIndex = nIndex + 1;
			// Wraps around: moving the last picture down swaps it with the first one. With 5
			// items, index 4 goes to 0; with 1 item, index 0 swaps with itself.
			if( nToIndex >= m_VListPicInfo.vGetItemCount())
				nToIndex = 0;
			m_VListPicInfo.vExchange( nIndex, nToIndex);
			int cnt = m_VListPicInfo.vGetItemCount();
			if( cnt >= 4.0f)
				m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE");
		}
	}

	public void OnClick_Button_PicCopy( String event, Object pSender, Object pTag)
	{
		int nIndex = m_VListPicInfo.vGetFirstSelectIndex();
		if( nIndex >= 0) {
			CMPicInfo picInfo = CMMainData.GHandle().CopyPicInfo( m_PrjInfo, nIndex);
			// The copy goes right after the original, in the model first and then in the list
			// view. Order indices and duration are refreshed in between, so the list binds the new
			// numbers.
			m_PrjInfo.m_ListPic.add( nIndex + 1, picInfo);
			CMMainData.GHandle().UpdatePicOrderIndex( m_PrjInfo);
			CMMainData.GHandle().UpdatePrjDuration( m_PrjInfo);
			m_VListPicInfo.vInsert( nIndex + 1, picInfo);
			int cnt = m_VListPicInfo.vGetItemCount();
			if( cnt >= 4.0f)
				m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE");
			UpdatePrjInfo();
		}
	}

	public void OnClick_Button_PicDel( String event, Object pSender, Object pTag)
	{
		int nIndex = m_VListPicInfo.vGetFirstSelectIndex();
		if( nIndex >= 0) {
			// The model is changed and renumbered before the list view drops its item.
			CMMainData.GHandle().DeletePicInfo( m_PrjInfo, nIndex);
			CMMainData.GHandle().UpdatePicOrderIndex( m_PrjInfo);
			CMMainData.GHandle().UpdatePrjDuration( m_PrjInfo);
			m_VListPicInfo.vRemoveAt( nIndex);
			// The next selection is chosen from the count after removal. With 5 items, deleting
			// index 2 leaves 4 and selects 3; deleting index 4 leaves 4 and selects 3; deleting
			// the only item selects -1.
			if( nIndex >= m_VListPicInfo.vGetItemCount() - 1)
				nIndex--;
			else
				nIndex++;
			m_VListPicInfo.vSetSelect( nIndex, true);
			int cnt = m_VListPicInfo.vGetItemCount();
			if( cnt >= 4.0f)
				m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE");
			UpdatePrjInfo();
		}
	}

	public void OnClick_Button_EditMovie( String event, Object pSender, Object pTag)
	{
		int cnt = m_VListPicInfo.vGetItemCount();
		// Fewer than four pictures only shows an info tip instead of opening the movie editor.
		if( cnt < 4.0f)
			m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE_INFO1");
		else
			FRMMain.GHandle().ShowFrame( 3, 2);
	}

	public void OnCamera_Init( Object Sender)
	{
	}

	public void OnCamera_Capture( Object Sender, Object camera, Object data, int length,
								int width, int height, int stride, Object type, Object tag)
	{
		String sPath;
		// The data is decoded as an encoded image byte array, using the first length bytes.
		byte [] bytes = (byte [])data;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap bmp = BitmapFactory.decodeByteArray( bytes, 0, length, opts);
		float fw = bmp.getWidth(), fh = bmp.getHeight();
		float sx, sy;
		// Scales each axis separately to exactly 854x480, so the aspect ratio is not kept. A
		// 1920x1080 frame gives sx ≈ 0.4448 and sy ≈ 0.4444; a frame already 854x480 is not
		// scaled.
		sx = 854.0f / fw;
		sy = 480.0f / fh;
		if( sx != 1.0f || sy != 1.0f) {
			Matrix mt = new Matrix();
			mt.postScale( sx, sy);
			bmp = Bitmap.createBitmap( bmp, 0, 0, (int)fw, (int)fh, mt, true);
		}
		// The size is read again after scaling, so the thumbnail is sized from the actual bitmap.
		// From 854x480 this gives sx ≈ 0.3747 and sy = 0.375, for about 320x180.
		int nWidth = bmp.getWidth(), nHeight = bmp.getHeight();
		sx = 320.0f / (float)nWidth;
		sy = 180.0f / (float)nHeight;
		Matrix mt = new Matrix();
		mt.postScale( sx, sy);
		Bitmap bmpSmall = Bitmap.createBitmap( bmp, 0, 0, nWidth, nHeight, mt, true);

		// If vGetFirstSelectIndex returns -1, the insert position is 0. The append branch below
		// runs only when that method returns less than -1.
		int nIndex = m_VListPicInfo.vGetFirstSelectIndex() + 1;
		CMPicInfo picInfo = CMMainData.GHandle().CreatePicInfo( null, m_PrjInfo);
		picInfo.SetThumb( bmpSmall);
		if( nIndex < 0)
			m_PrjInfo.m_ListPic.add( picInfo);
		else
			m_PrjInfo.m_ListPic.add( nIndex, picInfo);
		// The picture is added to the model before renumbering and updating the duration, so both
		// include it.
		CMMainData.GHandle().UpdatePicOrderIndex( m_PrjInfo);
		CMMainData.GHandle().UpdatePrjDuration( m_PrjInfo);
		// Makes sure the project directory exists before any of the three files is written.
		CMMainData.CheckDir( m_PrjInfo.GetPrjPath(), true);
		sPath = CMMainData.GetExternalStoragePath( picInfo.GetImagePath( m_PrjInfo));
		// Three files are written: the watermarked full image as planar YUV, the 320x180
		// thumbnail, and the unwatermarked 854x480 image as the view copy.
		SaveImageBufferYuv( bmp, sPath);

		sPath = CMMainData.GetExternalStoragePath( picInfo.GetThumbPath( m_PrjInfo));
		CMMainData.SaveImage( bmpSmall, sPath);

		sPath = CMMainData.GetExternalStoragePath( picInfo.GetViewPath( m_PrjInfo));
		CMMainData.SaveImage( bmp, sPath);

		// The first picture of a project also becomes its splash image, using the thumbnail path
		// as given, not the external-storage path.
		if( m_PrjInfo.m_ListPic.size() == 1) {
			sPath = picInfo.GetThumbPath( m_PrjInfo);
			m_PrjInfo.SetSplash( bmpSmall, sPath);
		}
		// The list view is inserted at the same index as the model, keeping the two lists in step.
		m_VListPicInfo.vInsert( nIndex, picInfo);
		if( nIndex < 0)
			m_VListPicInfo.vSetSelectLast();
		else
			m_VListPicInfo.vSetSelect( nIndex, true);
		m_VListPicInfo.vScrollSelect();
		int cnt = m_VListPicInfo.vGetItemCount();
		if( cnt >= 4.0f)
			m_FrameTips.ShowTips( "FRAME_CAMERA_EDIT_MOVIE");
		UpdatePrjInfo();
	}

	private Bitmap CreateMarkBitmap( Bitmap src, Bitmap mark, int px, int py)
	{
		// Draws on a mutable ARGB_8888 copy, so the source bitmap, which is saved again as the
		// view image, stays without the mark.
		Bitmap bmp = src.copy( Bitmap.Config.ARGB_8888, true);
		Paint pt = new Paint();
		// An alpha of 60 out of 255 draws the mark at about 24% opacity, at offset (px, py).
		pt.setAlpha( 60);
		Canvas canvas = new Canvas( bmp);
		canvas.drawBitmap( mark, px, py, pt);
		canvas.save( Canvas.ALL_SAVE_FLAG);
		return bmp;
	}

	public void SaveImageBufferYuv( Bitmap bmp, String sPath)
	{
		Bitmap bitmap = CreateMarkBitmap( bmp, m_BitmapMark, 10, 10);
		// The converter was built for 854x480, which is the size OnCamera_Capture passes in.
		byte[] buf = m_CDRgbToYuv.GetYUV420Planar( bitmap);
		int len = buf.length;
		File fd = new File( sPath);
		try {
			if( !fd.exists())
				fd.createNewFile();
			// FileOutputStream replaces any existing content, so re-saving to the same path
			// overwrites the old file. An IOException is only printed, and the capture flow
			// continues.
			FileOutputStream fos = new FileOutputStream( fd);
			fos.write( buf, 0, len);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void SaveImageBufferRgb( Bitmap bmp, String sPath)
	{
		int w = bmp.getWidth(), h = bmp.getHeight();
		int nSize = w* h;
		if( m_BitmapDataBuffer != null) {
			if( m_BitmapDataBuffer.length < nSize)
				m_BitmapDataBuffer = new int[nSize];
		}
		else
			m_BitmapDataBuffer = new int[nSize];
		// Each int holds one ARGB pixel. w*h ints are needed, and the byte buffer needs four times
		// as many bytes.
		bmp.getPixels( m_BitmapDataBuffer, 0, w, 0, 0, w, h);
		nSize *= 4;
		if( m_BitmapByteBuffer != null) {
			if( m_BitmapByteBuffer.limit() < nSize)
				m_BitmapByteBuffer = ByteBuffer.allocate( nSize);
		}
		else
			m_BitmapByteBuffer = ByteBuffer.allocate( nSize);
		// The int view of a ByteBuffer is big-endian by default, so each pixel is written as its
		// A, R, G, B bytes in that order. Writing through the view leaves the byte buffer's own
		// position unchanged.
		m_BitmapByteBuffer.asIntBuffer().put( m_BitmapDataBuffer);
		File fd = new File( sPath);
		try {
			if( !fd.exists())
				fd.createNewFile();
			FileOutputStream fos = new FileOutputStream( fd);
			fos.write( m_BitmapByteBuffer.array());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// clear() resets position and limit to the full capacity, so the next call's limit check
		// compares against the whole allocation.
		m_BitmapByteBuffer.clear();
	}

	@Override
	public boolean vOnKeyEvent(String event, int keyCode, Object pTag) {
		boolean rc = false;
		if( "key_down".equals( event)) {
			// 24 is Android's volume-up key code. Pressing it takes a still image, just like the
			// capture buttons, and only that key is consumed.
			if( keyCode == 24) {
				rc = true;
				m_CameraView.vCaptureStillImage();
			}
		}
		return rc;
	}
}
