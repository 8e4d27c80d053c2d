/*
 * Drives a photo-picker screen that reads on-device image albums and their photos from the
 * MediaStore and hands the chosen photo to an edit page. When shown, it reads the album list;
 * selecting an album runs LoadPhotoList through the album list's select delegate, which fills
 * m_ListImageURL newest first, rebuilds the photo list and loads the first photo. Photo items are
 * rendered on demand, and each visible image view gets an AsyncTask that fetches its thumbnail.
 * These tasks are tracked in m_ListTaskInfo so that reused or deleted views and album switches can
 * cancel stale loads. Clicking a photo decodes the full file with LoadPhoto and passes it to the
 * edit page; RemovePhoto deletes the file and moves the selection to the photo that takes its
 * place.
 */
package cn.velravia.app.paeochildmv.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.frame.list.CVListV;
import cn.velravia.app.frame.list.CVPListPanel;
import cn.velravia.app.frame.list.CVPListV;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMAlbumURL;
import cn.velravia.app.paeochildmv.data.CMImageURL;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMTaskLoadBitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择
 */
public class FRMImages extends CVFrame {
    /* Frame Parent */
    private final CVPanel m_VPanelBorder;
    private final CVLabel m_VLabelAlbum;
    /* Frame Child */
    public ArrayList<CMImageURL> m_ListImageURL = new ArrayList<>();
    /**
     * Created in vOnBeShow, after the album list has been read.
     */
    public FRMWaiting m_FRMWaiting;
    /**
     * Created in vOnBeShow; vOnUnLoad and RemovePhoto use it, so both rely on the screen having
     * been shown first.
     */
    public FRMTips m_FrameTips;
    public CVPListV m_VListPhoto;
    public CTImagesCamera m_TCamera;
    public CTImagesEdit m_TEdit;
    /**
     * Path of the photo last handed to the edit page; LoadPhoto(null) decodes this path again.
     */
    public String m_Path;
    /* ListData */
    private ArrayList<Object> m_ListAlbum = new ArrayList<>();
    /**
     * Position in m_ListAlbum of the album last passed to LoadPhotoList, or -1 before any album is
     * loaded.
     */
    private int m_AlbumIndex = -1;
    /**
     * Name of the album whose photos are listed; LoadPhotoList compares against it to skip
     * reloading the same album.
     */
    private String m_AlbumName = "";
    private CVListV m_VListAlbum;
    /* Load Bitmap */
    private ArrayList<CMTaskLoadBitmap> m_ListTaskInfo = new ArrayList<>();

    /**
     * Frame Resource
     */
    public static final String IMAGE_PIC_SEL = "frmimages_image_pic_item_sel_border9";
    /**
     * Size of the nine-slice selection border built in vOnCreate and drawn over the selected photo
     * item.
     */
    public static final int IMAGE_WIDTH = 310;
    public static final int IMAGE_HEIGHT = 174;

    /**
     * FRMImages
     */
    public FRMImages(ViewGroup parent) {
        /* SuperClass Header */
        super(parent, "ui/ui_frm_images.txt");
        /* Find */
        m_VPanelBorder = (CVPanel) v_Container.vFindChild("PN_BORDER");
        /* Full Screen */
        m_VPanelBorder.v_Info.vAlignView(m_VPanelBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);
        /* Top Button */
        CVButton btBack = (CVButton) v_Container.vFindChild("BT_BACK");
        // Back returns to the previous frame with a left-slide animation.
        btBack.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String EventID, Object sender, Object lParam) {
                OnClick_Button_Back(EventID, sender, lParam);
            }
        });
        CVButton btHelp = (CVButton) v_Container.vFindChild("BT_HELP");
        btHelp.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String EventID, Object sender, Object lParam) {
                FRMMain.GHandle().ShowHelp();
            }
        });
        /* Photo Album List */
        CVButton btListAlbum = (CVButton) v_Container.vFindChild("BT_LIST_ALBUM");
        // Toggles the album dropdown; it starts hidden and LoadPhotoList hides it again once an
        // album is picked.
        btListAlbum.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String EventID, Object sender, Object lParam) {
                OnClick_Button_ListAlbum(EventID, sender, lParam);
            }
        });
        m_VLabelAlbum = (CVLabel) v_Container.vFindChild("LB_ALBUM");
        // Both lists are set up before the camera and edit pages are created.
        CreateUI_List_Album();
        /* Photo List */
        CreateUI_List_Photo();
        /* Camera Page */
        m_TCamera = new CTImagesCamera(this);
        m_TCamera.CreateUI();
        /* Edit Page */
        m_TEdit = new CTImagesEdit(this);
        m_TEdit.CreateUI();
    }

    /**
     * vOnCreate
     */
    @Override
    public void vOnCreate() {
        /* Create Slice9 Image */
        CRImageAssets.GHandle().vCreateBitmapSlice9(IMAGE_PIC_SEL, "image_border_red48", IMAGE_WIDTH, IMAGE_HEIGHT, 16, 16, 16, 16);
    }

    /**
     * vOnLoad
     */
    @Override
    public void vOnLoad() {
    }

    /**
     * vOnUnLoad
     */
    @Override
    public void vOnUnLoad() {
        // Cancels every pending thumbnail task before the camera and edit pages are torn down.
        m_FrameTips.CloseTips();
        ClearLoadBitmapTask();
        m_TCamera.DestoryUI();
        m_TEdit.DestoryUI();
    }

    /**
     * vOnBeShow
     */
    @Override
    public void vOnBeShow(Object lParam) {
        // The camera and edit pages finish set-up before the album list is read, because loading a
        // photo hands its bitmap to the edit page.
        m_TCamera.PostCreateUI();
        m_TEdit.PostCreateUI();
        m_FrameTips = new FRMTips(m_VPanelBorder);
        m_FrameTips.ShowTips("FRAME_IMAGES_EDIT_MARK");
        // Reads albums again on every show, so photos added or removed since the last visit are
        // picked up.
        LoadAlbumList();
        m_FRMWaiting = new FRMWaiting(this);
    }

    /**
     * ShowImages
     */
    public void ShowImages(IDFrameEventHandler handler, Object data) {
        // Slides the frame down from one full screen height above its place to Y = 0 over 200 ms
        // while it is shown.
        ObjectAnimator animatorMove = ObjectAnimator.ofFloat(FRMImages.this, "Y", -(float) v_Info.vGetScreenHeight(), 0);
        animatorMove.setTarget(FRMImages.this);
        animatorMove.setDuration(200);
        animatorMove.start();
        vShow(true);
    }

    /**
     * Top Button
     */
    private void OnClick_Button_Back(String EventID, Object sender, Object lParam) {
        // The tips panel is not closed here; vOnUnLoad closes it.
        FRMMain.GHandle().ShowLastFrame(FRMMain.FRAME_ANI_LEFT);
    }

    /**
     * CreateUI_List_Album
     */
    private void CreateUI_List_Album() {
        /* Find */
        m_VListAlbum = (CVListV) v_Container.vFindChild("LS_LIST_ALBUM");
        /* Item */
        m_VListAlbum.vSetItemJsonUIFile("ui/ui_list_album2.txt");
        /* Select */
        m_VListAlbum.vSetMultSelect(false);
        /* Hide */
        m_VListAlbum.vSetVisible(false);
        /* Delegate */
        m_VListAlbum.vSetListItemRenderDelegate(new IRListItemRenderDelegate() {
            @Override
            public void vOnItem_Render2(int Index, View item, int ItemState) {

            }

            @Override
            public void vOnItem_Data(int Index, View item, Object lParam) {
                CVListItem cvItem = (CVListItem) item;
                CMAlbumURL cmInfo = (CMAlbumURL) lParam;
                /* Button */
                CVButton BT_ALBUM = (CVButton) cvItem.vFindChild("BT_ALBUM");
                // The row index is stored on the button, so the click handler can select the
                // matching album row without searching.
                BT_ALBUM.v_Tag = Index;
                BT_ALBUM.vSetClickListener(new IDFrameEventHandler() {
                    @Override
                    public void onCallback(String EventID, Object sender, Object lParam) {
                        OnClick_Button_Album(EventID, sender, lParam);
                    }
                });
                /* Label */
                CVLabel LB_ALBUM = (CVLabel) cvItem.vFindChild("LB_ALBUM");
                LB_ALBUM.vSetText(cmInfo.m_Name);
            }

            @Override
            public void vOnItem_Select2(int ItemIndex, View item, boolean bSelect) {
                CVListItem cvItem = (CVListItem) item;
                /* Item Color */
                CVLabel LB_ALBUM = (CVLabel) cvItem.vFindChild("LB_ALBUM");
                if (bSelect) {
                    // Selected album names turn orange and open that album; LoadPhotoList returns
                    // early if it is already the open album, so re-picking it only closes the
                    // dropdown.
                    LB_ALBUM.vSetTextColor(0xFFFF6633);
                    /* Load Page */
                    LoadPhotoList(ItemIndex, false);
                } else {
                    LB_ALBUM.vSetTextColor(0xFFFFFFFF);
                }
            }
        });
    }

    /**
     * OnClick_Button_Album
     */
    public void OnClick_Button_Album(String EventID, Object sender, Object lParam) {
        // v_Tag holds the row index set in vOnItem_Data.
        CVButton cvButton = (CVButton) sender;
        m_VListAlbum.vSetSelect((int) cvButton.v_Tag, true);
    }

    /**
     * CreateUI_List_Photo
     */
    public void CreateUI_List_Photo() {
        /* Find */
        m_VListPhoto = (CVPListV) v_Container.vFindChild("LS_LIST_PHOTO");
        /* Item */
        m_VListPhoto.vSetItemJsonUIFile("ui/ui_list_photo2.txt");
        /* Delegate */
        m_VListPhoto.vSetListItemDelegate(new IRListItemDelegate() {
            @Override
            public void vOnItem_Render2(int Index, View item, int ItemState) {
                // Rendering also queues thumbnail loads, so only items that are actually rendered
                // fetch thumbnails.
                CreateUI_List_Photo_Render(Index, item, ItemState);
            }

            @Override
            public void vOnItem_Data(int Index, View item, Object lParam) {

            }

            @Override
            public void vOnItem_Select2(int ItemIndex, View item, boolean bSelect) {
                CVListItem cvItem = (CVListItem) item;
                CVImage IMG_SEL = (CVImage) cvItem.vFindChild("IMG_SEL");
                if (bSelect) {
                    // The selected item shows the nine-slice border registered under IMAGE_PIC_SEL
                    // in vOnCreate.
                    IMG_SEL.vSetImage(IMAGE_PIC_SEL, CDInc.IMAGE_CREATE);
                } else {
                    IMG_SEL.vSetImage(null);
                }
            }

            @Override
            public void vOnItem_Exchange(int index1, Object lParam1, int index2, Object lParam2) {

            }

            @Override
            public View vOnItem_Render(int ItemIndex, ViewGroup parent) {

                return parent;
            }

            @Override
            public void vOnEdit_Complete(int Index) {

            }

            @Override
            public float vGetItemWidth(int Index) {

                return 0;
            }

            @Override
            public float vGetItemHeight(int Index) {

                return 0;
            }
        });
    }

    /**
     * CreateUI_List_Photo_Render
     */
    private void CreateUI_List_Photo_Render(int Index, View item, int ItemState) {
        CVListItem cvItem = (CVListItem) item;
        CVImage IMG_PHOTO = (CVImage) cvItem.vFindChild("IMG_PHOTO");
        /* Set Default Image */
        if (ItemState == CVPListPanel.LIST_ITEM_CREATE_DEL || ItemState == CVPListPanel.LIST_ITEM_CREATE_REUSE) {
            // Deleted and reused item views first drop their old bitmap and show a grey
            // placeholder, so a recycled view never briefly shows another photo's thumbnail.
            IMG_PHOTO.vDisposeImage();
            IMG_PHOTO.vSetImage("splash_grey", CDInc.IMAGE_ID);
        }
        /* Load Image */
        if (ItemState == CVPListPanel.LIST_ITEM_CREATE_DEL) {
            // A deleted view only cancels its pending load; any other state queues a thumbnail for
            // the row's current index.
            RemoveLoadBitmapTask(IMG_PHOTO);
        } else {
            try {
                // The index is checked because the list view can render an index that
                // m_ListImageURL no longer holds.
                if (Index >= 0 && Index < m_ListImageURL.size()) {
                    AddLoadBitmapTask(m_ListImageURL.get(Index), IMG_PHOTO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /* Button */
        CVButton BT_PHOTO = (CVButton) cvItem.vFindChild("BT_PHOTO");
        // Tagging the button with the row index lets OnClick_Button_Photo find the photo in
        // m_ListImageURL.
        BT_PHOTO.v_Tag = Index;
        BT_PHOTO.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String EventID, Object sender, Object lParam) {
                OnClick_Button_Photo(EventID, sender, lParam);
            }
        });
    }

    /**
     * OnClick_Button_Photo
     */
    private void OnClick_Button_Photo(String EventID, Object sender, Object lParam) {
        // The tag is the index written while the item was rendered.
        int position = (int) ((CVButton) sender).v_Tag;
        m_VListPhoto.vSetSelectIndex(position);
        if (position >= 0 && position < m_ListImageURL.size()) {
            // Only an index still inside m_ListImageURL loads a photo and hides the camera page.
            LoadPhoto(m_ListImageURL.get(position).m_Path);
            m_TCamera.ShowCamera(false);
        }
    }

    /**
     * OnClick_Button_ListAlbum
     */
    private void OnClick_Button_ListAlbum(String EventID, Object sender, Object lParam) {
        // A plain visibility toggle; the list keeps its data and selection while hidden.
        m_VListAlbum.vSetVisible(!m_VListAlbum.vGetVisible());
    }

    /**
     * AddAlbumList
     */
    private void AddAlbumList(CMAlbumURL albumInfo) {
        // Albums are kept unique by display name regardless of case, so two buckets named "Camera"
        // and "camera" give one entry, the first one the query returns.
        boolean bFind = false;
        for (Object object : m_ListAlbum) {
            CMAlbumURL album = (CMAlbumURL) object;
            if (albumInfo.m_Name.equalsIgnoreCase(album.m_Name)) {
                bFind = true;
                break;
            }
        }
        if (!bFind) {
            // m_Index is the album's position in m_ListAlbum, counted before it is added; the
            // first album gets 0.
            albumInfo.m_Index = m_ListAlbum.size();
            m_ListAlbum.add(albumInfo);
        }
    }

    /**
     * LoadAlbumList
     */
    private void LoadAlbumList() {
        /* Is Empty */
        m_ListAlbum.clear();
        /* Read System Data */
        String[] projection = new String[]{
                "DISTINCT " + MediaStore.Images.Media.BUCKET_ID,    // 专辑ID
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME          // 专辑名称
        };
        // Only images at least CAMERA_WIDTH by CAMERA_HEIGHT count, so an album made only of
        // smaller images does not appear.
        String selection1 = MediaStore.Images.Media.WIDTH + ">=? AND " + MediaStore.Images.Media.HEIGHT + ">=?";
        String[] selectArgs1 = new String[]{String.valueOf(CMPicInfo.CAMERA_WIDTH), String.valueOf(CMPicInfo.CAMERA_HEIGHT)};
        String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        /* Cursor */
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection1, selectArgs1,
                orderBy);
        // Without a cursor the album list keeps its earlier data and no album is selected.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            CMAlbumURL albumInfo = new CMAlbumURL();
            /* ID */
            albumInfo.m_ID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
            /* Name */
            albumInfo.m_Name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            /* Filter */
            AddAlbumList(albumInfo);
        }
        // The list view is filled and the first album selected only when at least one album
        // qualifies.
        cursor.close();
        /* Select First */
        if (m_ListAlbum.size() > 0) {
            m_VListAlbum.vSetData(m_ListAlbum, true);
            // Selecting row 0 goes through the same select path as a tap, which opens that album's
            // photos.
            m_VListAlbum.vSetSelect(0, true);
        }
    }

    /**
     * LoadEditPhotoList
     */
    public void LoadEditPhotoList() {
        /* Album */
        int index = m_AlbumIndex;
        // Scans every album and keeps the index of the last one whose name matches the fixed name,
        // case-insensitively; with no match, the index stays the current album.
        int i = -1;
        for (Object object : m_ListAlbum) {
            i += 1;
            CMAlbumURL albumInfo = (CMAlbumURL) object;
            if (albumInfo.m_Name.equalsIgnoreCase("动图动画")) {
                index = i;
            }
        }
        /* Load */
        // With no album listed when the screen was shown (index -1), the albums are read again,
        // which lists the album the photo was just saved to.
        if (index < 0) {
            LoadAlbumList();
            return;
        }
        // ForceReload re-reads the album even though its name matches m_AlbumName.
        LoadPhotoList(index, true);
    }

    /**
     * LoadPhotoList
     */
    private void LoadPhotoList(int albumIndex, boolean ForceReload) {
        // The index is stored, and the dropdown hidden, before the same-album check, so both
        // happen even when nothing is reloaded.
        m_AlbumIndex = albumIndex;
        /* Hide */
        m_VListAlbum.vSetVisible(false);
        /* Album Info */
        CMAlbumURL albumInfo = (CMAlbumURL) m_ListAlbum.get(albumIndex);
        // Re-selecting the open album does nothing unless a reload is forced; the names compare
        // regardless of case.
        if (ForceReload == false && m_AlbumName.equalsIgnoreCase(albumInfo.m_Name)) {
            return;
        }
        /* Title */
        m_AlbumName = albumInfo.m_Name;
        m_VLabelAlbum.vSetText(m_AlbumName);
        /* Load */
        int index = 0;
        /* Read System Data */
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,    // 图片ID
                MediaStore.Images.Media.DATA,    // 图片全路径
                MediaStore.Images.Media.WIDTH,    // 图片宽度
                MediaStore.Images.Media.HEIGHT    // 图片高度
        };
        // Photos are limited to the album's bucket and to the same minimum size as the album
        // query, newest modified first.
        String selection1 = MediaStore.Images.Media.BUCKET_ID + "=? AND ";
        selection1 += MediaStore.Images.Media.WIDTH + ">=? AND " + MediaStore.Images.Media.HEIGHT + ">=?";
        String[] selectArgs1 = new String[]{String.valueOf(albumInfo.m_ID), String.valueOf(CMPicInfo.CAMERA_WIDTH), String.valueOf(CMPicInfo.CAMERA_HEIGHT)};
        String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        /* Cursor */
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection1, selectArgs1,
                orderBy);
        // A failed query shows an empty photo list.
        if (cursor == null) {
            m_VListPhoto.vCreateList(0);
            return;
        }
        m_ListImageURL.clear();
        while (cursor.moveToNext()) {
            CMImageURL imageInfo = new CMImageURL();
            // m_Index follows the cursor order, so it equals the photo's position in
            // m_ListImageURL and in the list view.
            imageInfo.m_Index = index;
            /* ID */
            imageInfo.m_ID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            /* Path */
            imageInfo.m_Path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            /* Width */
            imageInfo.m_Width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
            /* Height */
            imageInfo.m_Height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
            /* Add List */
            m_ListImageURL.add(imageInfo);
            /* Index */
            index += 1;
        }
        cursor.close();
        /* Create List */
        ClearLoadBitmapTask();
        // Pending thumbnails for the old album are cancelled before the list is rebuilt, so none
        // lands in a recreated item view.
        m_VListPhoto.vCreateList(index);
        if (m_ListImageURL.size() > 0) {
            // The newest photo is scrolled to, selected and sent to the edit page; an empty album
            // leaves the edit page showing its previous photo.
            m_VListPhoto.vScrollToItem(0);
            m_VListPhoto.vSetSelectIndex(0);
            LoadPhoto(m_ListImageURL.get(0).m_Path);
        }
    }

    /**
     * AddLoadBitmapTask
     */
    @SuppressLint("StaticFieldLeak")
    public final void AddLoadBitmapTask(CMImageURL imageInfo, CVImage VImage) {
        // Cancels any earlier load for the same view first, so each view has at most one entry in
        // m_ListTaskInfo and shows only its latest request.
        RemoveLoadBitmapTask(VImage);
        /* Create */
        CMTaskLoadBitmap taskInfo = new CMTaskLoadBitmap();
        {
            taskInfo.m_ID = imageInfo.m_ID;
            taskInfo.m_Path = imageInfo.m_Path;
            taskInfo.m_Width = imageInfo.m_Width;
            taskInfo.m_Height = imageInfo.m_Height;
        }
        // The view is the key used to find this task again when its item is reused or deleted.
        taskInfo.m_Tag = VImage;
        /* Add */
        m_ListTaskInfo.add(taskInfo);
        /* Create AsyncTask */
        taskInfo.m_Task = new AsyncTask<CMTaskLoadBitmap, Integer, CMTaskLoadBitmap>() {
            @Override
            protected CMTaskLoadBitmap doInBackground(CMTaskLoadBitmap... taskParams) {
                // Fetches the MediaStore mini thumbnail by image ID rather than decoding the full
                // file.
                taskParams[0].m_Bitmap = MediaStore.Images.Thumbnails.getThumbnail(FRMImages.this.getContext().getContentResolver(),
                        taskParams[0].m_ID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                /* Return */
                return taskParams[0];
            }

            // A task cancelled through AsyncTask.cancel never reaches onPostExecute, so a stale
            // load cannot overwrite a reused view.
            @Override
            protected void onPostExecute(CMTaskLoadBitmap taskInfoResult) {
                if (taskInfoResult == null) {
                    return;
                }
                ((CVImage) taskInfoResult.m_Tag).vSetImage(taskInfoResult.m_Bitmap);
                // The bitmap and task references are cleared before the entry is removed from the
                // pending list.
                taskInfoResult.m_Bitmap = null;
                taskInfoResult.m_Task = null;
                RemoveLoadBitmapTask(taskInfoResult);
            }
        };
        /* Execute */
        taskInfo.m_Task.execute(taskInfo);
    }

    /**
     * RemoveLoadBitmapTask
     */
    public final void RemoveLoadBitmapTask(CMTaskLoadBitmap taskInfo) {
        // Unlike the view-based overload, this removes by entry identity and is called once the
        // task has finished.
        if (taskInfo.m_Task != null) {
            taskInfo.m_Task.cancel(true);
        }
        /* Remove */
        m_ListTaskInfo.remove(taskInfo);
    }

    /**
     * RemoveLoadBitmapTask
     */
    public final void RemoveLoadBitmapTask(CVImage VImage) {
        /* Find */
        CMTaskLoadBitmap taskInfo = null;
        // Stops at the first match, which is enough because AddLoadBitmapTask keeps at most one
        // entry per view.
        int index = m_ListTaskInfo.size();
        for (int i = 0; i < index; i++) {
            taskInfo = m_ListTaskInfo.get(i);
            if (taskInfo.m_Tag == VImage) {
                if (taskInfo.m_Task != null) {
                    taskInfo.m_Task.cancel(true);
                }
                /* Remove */
                m_ListTaskInfo.remove(i);
                break;
            }
        }
    }

    /**
     * ClearLoadBitmapTask
     */
    public final void ClearLoadBitmapTask() {
        // Cancels every pending thumbnail load and empties the tracking list; used on album switch
        // and unload.
        for (CMTaskLoadBitmap taskInfo : m_ListTaskInfo) {
            if (taskInfo.m_Task != null) {
                taskInfo.m_Task.cancel(true);
            }
        }
        m_ListTaskInfo.clear();
    }

    /**
     * LoadPhoto
     */
    public void LoadPhoto(String filePath) {
        // A null path keeps the previous m_Path, so LoadPhoto(null) reloads the current photo.
        if (filePath != null) {
            m_Path = filePath;
        }
        Bitmap bitmap = null;
        /* Decode */
        try {
            bitmap = BitmapFactory.decodeFile(m_Path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the file cannot be decoded, the edit page keeps whatever it showed before.
        if (bitmap == null) {
            return;
        }
        /* Load */
        m_TEdit.m_TOpenCV.LoadPhoto(bitmap);
        /* Image View */
        m_TEdit.ShowImageView(false);
        {
            // Recycle
            bitmap.recycle();
        }
    }

    /**
     * RemovePhoto
     */
    public void RemovePhoto(int position) {
        if (position >= 0 && position < m_ListImageURL.size()) {
            CMImageURL imageInfo = m_ListImageURL.get(position);
            File file = new File(imageInfo.m_Path);
            // A file that is already gone is still dropped from the list; only a failed delete
            // stops removal, showing a tip and leaving list and file as they were.
            if (file.exists()) {
                if (!file.delete()) {
                    m_FrameTips.ShowTips("FRAME_IMAGES_INFO2");
                    return;
                }
            }
            m_ListImageURL.remove(position);
            // m_ListImageURL and the list view shrink together, so later indices shift down by one
            // in both.
            m_VListPhoto.vRemove(position, true);

            //通知系统图库刷新
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            // The same position now holds the next photo; for example, removing index 0 of three
            // selects and loads the former index 1.
            m_VListPhoto.vSetSelectIndex(position);
            // Removing the last photo leaves position equal to the new size, for example 2 of 2,
            // so no photo is loaded.
            if (position >= m_ListImageURL.size()) {
                return;
            } else {
                LoadPhoto(m_ListImageURL.get(position).m_Path);
            }
        }
    }

}
