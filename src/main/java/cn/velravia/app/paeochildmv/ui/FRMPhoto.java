/*
 * Lets the user pick photos from the device gallery, grouped by album, and hand the selection to a
 * caller. ShowPhoto slides the frame in and loads the album list from MediaStore. Selecting an
 * album fills m_ListImageURL and rebuilds the photo list. Each rendered photo cell starts a
 * background thumbnail load tracked in m_ListTaskInfo and cancels any older load for the same
 * image view. The OK button passes this frame to the caller's handler, which can then read the
 * checked photos through GetSelectImageURL.
 */
package cn.velravia.app.paeochildmv.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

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
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMAlbumURL;
import cn.velravia.app.paeochildmv.data.CMImageURL;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMTaskLoadBitmap;

import java.util.ArrayList;
import java.util.Locale;

// 照片选择框
public class FRMPhoto extends CVFrame
{
    // ==============================
    // 变量
    // ==============================
    private CVPListV    m_VListPhoto;                    // 列表框
    /**
     * Single-select album list; its select callback is what triggers LoadPhotoList for the chosen
     * album.
     */
    private CVListV     m_VListAlbum;                    // 相册框
    /**
     * Photos of the current album, in query order; each element's m_Index equals its position,
     * which is the position the photo list renders.
     */
    private ArrayList<CMImageURL> m_ListImageURL = new ArrayList<>();     // Url图像列表
    /**
     * Filled only by AddAlbumList, so every element is a CMAlbumURL even though the list is typed
     * Object; reads cast it back.
     */
    private ArrayList<Object>   m_ListAlbum = new ArrayList<>();           // 相册列表

    /**
     * Thumbnail loads still in flight; AddLoadBitmapTask drops any earlier entry for the same
     * CVImage before adding, so each image view has at most one entry.
     */
    private ArrayList<CMTaskLoadBitmap> m_ListTaskInfo = new ArrayList<>();

    /**
     * Receives the OK event; cleared in vOnUnLoad so a later OK click skips the callback.
     */
    private IDFrameEventHandler m_EventPhoto;            // 事件代理
    /**
     * Shows the count of checked photos, or a prompt after an album loads.
     */
    private CVLabel     m_VLabelInfo;                    // 信息

    // ==============================
    // 创建/退出
    // ==============================
    // 构造函数
    public FRMPhoto(ViewGroup v_Parent, IDFrameEventHandler v_EventPhoto, Object v_Tag)
    {
        // 初始化类
        super(v_Parent, "ui/ui_frm_photo.txt");

        // 设置边界
        CVPanel v_Panel = (CVPanel)v_Container.vFindChild("PN_BORDER");
        // Centres the border panel horizontally and vertically with zero offsets.
        v_Panel.v_Info.vAlignView(v_Panel, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0.0f, 0.0f);

        // 记录事件
        m_EventPhoto = v_EventPhoto;
        // Kept so the caller can tell which request this frame serves when it receives the OK
        // callback.
        this.v_Tag = v_Tag;

        // 按钮 - 确认
        CVButton v_Button = (CVButton)(v_Container.vFindChild("BT_OK"));
        // OK forwards the event with this frame as sender, so the handler can call
        // GetSelectImageURL, then hides the frame.
        v_Button.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String v_Event, Object v_Sender, Object v_Info)
            {
                // 回调
                if (m_EventPhoto != null)
                {
                    m_EventPhoto.onCallback(v_Event, FRMPhoto.this, v_Info);
                }
                vShow(false);
            }
        });

        // 按钮 - 取消
        v_Button = (CVButton)(v_Container.vFindChild("BT_CANCEL"));
        // Cancel only hides the frame; the caller gets no callback and the checked state is left
        // as it is.
        v_Button.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String v_Event, Object v_Sender, Object v_Info)
            {
                vShow(false);
            }
        });

        // 标签信息
        m_VLabelInfo = (CVLabel)(v_Container.vFindChild("LB_INFO"));

        // 创建列表
        CreateUI_List_Album();
        // Both lists must exist before any load, since LoadAlbumList and LoadPhotoList write
        // straight into them.
        CreateUI_List_Photo();

        // 默认隐藏
        vShow(false);
    }

    // 加载
    @Override
    public void vOnLoad()
    {
        // 调用父函数
        super.vOnLoad();
    }

    // 退出
    @Override
    public void vOnUnLoad()
    {
        // 删除引用
        m_EventPhoto = null;

        // 调用父函数
        super.vOnUnLoad();
    }

    // ==============================
    // 相册 - 列表框
    // ==============================
    // 创建界面 - 列表_相册
    public void CreateUI_List_Album()
    {
        // 列表框
        m_VListAlbum = (CVListV) v_Container.vFindChild("LS_LIST_ALBUM");

        // 初始化
        m_VListAlbum.vSetItemJsonUIFile("ui/ui_list_album.txt");
        // Only one album may be selected at a time, so one album's photos are shown at once.
        m_VListAlbum.vSetMultSelect(false);

        // 渲染处理事件
        m_VListAlbum.vSetListItemRenderDelegate(new IRListItemRenderDelegate()
        {
            // 数据绑定
            @Override
            public void vOnItem_Data(int position, View v_Item, Object v_Data)
            {
                // 基础
                CVListItem v_ItemParent = (CVListItem) v_Item;
                CMAlbumURL v_Info = (CMAlbumURL) v_Data;

                // 按钮控件
                CVButton v_Button = (CVButton) (v_ItemParent.vFindChild("BT_ALBUM"));
                // The row's current position is stored on the button each time data is bound, so a
                // reused row reports its new index when clicked.
                v_Button.v_Tag = position;
                v_Button.vSetClickListener(new IDFrameEventHandler()
                {
                    @Override
                    public void onCallback(String v_Event, Object v_Sender, Object v_Info)
                    {
                        OnClick_Button_Album(v_Event, v_Sender, v_Info);
                    }
                });

                // 标签控件
                CVLabel v_Label = (CVLabel) (v_ItemParent.vFindChild("LB_ALBUM"));
                v_Label.vSetText(v_Info.m_Name);
            }

            // 选中状态
            @Override
            public void vOnItem_Select2(int position, View v_Item, boolean v_Select)
            {
                // 基础
                CVListItem v_ItemParent = (CVListItem) v_Item;
                CVImage v_Image = (CVImage) (v_ItemParent.vFindChild("IMG_SEL"));
                CVLabel v_Label = (CVLabel) (v_ItemParent.vFindChild("LB_ALBUM"));

                if (v_Select)
                {
                    // A selected album gets orange text and an arrow, and its photos are loaded
                    // here; selection, not the click itself, drives loading.
                    v_Label.vSetTextColor(0xffff6633);
                    v_Image.vSetImage("image_arrow", CDInc.IMAGE_ID);
                    LoadPhotoList(position);
                }
                else
                {
                    // A deselected album returns to black text with no arrow.
                    v_Label.vSetTextColor(0xff000000);
                    v_Image.vSetImage(null);
                }
            }

            // 渲染完毕
            @Override
            public void vOnItem_Render2(int position, View v_Item, int v_Status)
            {
            }
        });
    }

    // 按钮点击 - 相册
    public void OnClick_Button_Album(String v_Event, Object v_Sender, Object v_Info)
    {
        // 基础
        CVButton v_Button = (CVButton)v_Sender;
        // The tag holds the position set when the row was bound; unboxing assumes it is an
        // Integer.
        int v_Index = (Integer)(v_Button.v_Tag);

        // 操作
        m_VListAlbum.vSwitchSelect(v_Index);
    }

    // ==============================
    // 图片 - 列表框
    // ==============================
    // 创建界面 - 列表_照片
    public void CreateUI_List_Photo()
    {
        // 列表框
        m_VListPhoto = (CVPListV) v_Container.vFindChild("LS_LIST_PHOTO");

        // 初始化
        m_VListPhoto.vSetItemJsonUIFile("ui/ui_list_photo.txt");

        // 渲染数据
        m_VListPhoto.vSetListItemDelegate(new IRListItemDelegate()
        {
            // 渲染完毕
            @Override
            public void vOnItem_Render2(int position, View v_Item, int v_Status)
            {
                // 基础
                CVListItem v_ItemParent = (CVListItem) v_Item;
                // Photo cells are recycled, so the image, button tag and check icon are all reset
                // on every render.
                CVImage v_ImageA = (CVImage) (v_ItemParent.vFindChild("IMG_PHOTO"));

                // 释放旧图片
                if ((v_Status == CVPListPanel.LIST_ITEM_CREATE_DEL) || (v_Status == CVPListPanel.LIST_ITEM_CREATE_REUSE))
                {
                    // On removal or reuse the old thumbnail is released and a grey placeholder is
                    // shown until a new load finishes.
                    v_ImageA.vDisposeImage();
                    v_ImageA.vSetImage("splash_grey", CDInc.IMAGE_ID);
                }

                // 状态3移除读取, 否则读取新图片
                if (v_Status == CVPListPanel.LIST_ITEM_CREATE_DEL)
                {
                    // A removed cell cancels its pending load, so a late result cannot land in a
                    // recycled view.
                    RemoveLoadBitmapTask(v_ImageA);
                }
                else
                {
                    // 取出URL
                    CMImageURL v_URL = m_ListImageURL.get(position);

                    // 添加读取
                    AddLoadBitmapTask(v_URL, v_ImageA);
                }

                // 按钮控件
                CVButton v_Button = (CVButton) (v_ItemParent.vFindChild("BT_PHOTO"));
                // Same position-tag scheme as the album buttons, refreshed on every render because
                // cells are reused.
                v_Button.v_Tag = position;
                v_Button.vSetClickListener(new IDFrameEventHandler()
                {
                    @Override
                    public void onCallback(String v_Event, Object v_Sender, Object v_Info)
                    {
                        OnClick_Button_Photo(v_Event, v_Sender, v_Info);
                    }
                });

                // 选择图标
                CVImage v_ImageB = (CVImage) (v_ItemParent.vFindChild("IMG_CHECK"));
                // The check icon follows the item's v_Check flag, so a reused cell shows the state
                // of its new position.
                if (v_ItemParent.v_Check == true)
                {
                    v_ImageB.vSetImage("image_check_black2", CDInc.IMAGE_ID);
                }
                else
                {
                    v_ImageB.vSetImage("image_check_black1", CDInc.IMAGE_ID);
                }

            }

            // Only vOnItem_Render2 does work for this list; the remaining callbacks are empty or
            // return the parent and zero sizes.
            @Override
            public View vOnItem_Render(int position, ViewGroup v_Parent)
            {
                return v_Parent;
            }
            @Override
            public void vOnItem_Data(int position, View v_Item, Object v_Data)
            {
            }
            @Override
            public void vOnItem_Select2(int position, View v_Item, boolean v_Select)
            {
            }
            @Override
            public void vOnItem_Exchange(int v_IndexA, Object v_InfoA, int v_IndexB, Object v_InfoB)
            {
            }
            @Override
            public void vOnEdit_Complete(int position)
            {
            }
            @Override
            public float vGetItemHeight(int position)
            {
                return 0.0f;
            }
            @Override
            public float vGetItemWidth(int position)
            {
                return 0.0f;
            }
        });
    }

    // 按钮点击 - 照片
    public void OnClick_Button_Photo(String v_Event, Object v_Sender, Object v_Info)
    {
        // 基础
        CVButton v_Button = (CVButton) v_Sender;
        // Position stored on the button during render; unboxed as an Integer.
        int v_Index = (Integer) (v_Button.v_Tag);

        // 操作
        m_VListPhoto.vSwitchCheck(v_Index, true);

        // 更新
        // For example, three checked photos show "已选中 3 张".
        m_VLabelInfo.vSetText(String.format(Locale.CHINA, "已选中 %d 张", m_VListPhoto.vGetCheckList().size()));
    }

    // 从路径获取相册名字
    public String GetAlbumName(String v_Path)
    {
        // Takes the folder between the last two slashes. For "/sdcard/DCIM/Camera/a.jpg", v_PosA
        // points at the slash before "a.jpg" and v_PosB at the slash before "Camera", giving
        // "/Camera" with its leading slash.
        int v_Len = v_Path.length();
        int v_PosA = v_Path.lastIndexOf('/');
        int v_PosB = v_Path.lastIndexOf('/', v_PosA - 1);

        // 判断是否有效
        if (v_PosA < v_PosB || v_PosA < 0 || v_PosB < 0 || v_PosA >= v_Len || v_PosB >= v_Len)
        {
            // A path with fewer than two slashes, such as "a.jpg" or "/a.jpg", leaves v_PosB at -1
            // and falls back to this label; a null path would throw.
            return "其他";
        }

        // 返回相册
        return v_Path.substring(v_PosB, v_PosA);
    }

    // 添加相册, 跳过重名
    public void AddAlbumList(CMAlbumURL v_Info)
    {
        // 查找重复
        for (CMAlbumURL v_Temp : (ArrayList<CMAlbumURL>) (ArrayList) m_ListAlbum)
        {
            // Names match case-insensitively, so two buckets named "Camera" and "camera" become
            // one entry, and the first one read is kept.
            if (v_Info.m_Name.equalsIgnoreCase(v_Temp.m_Name) == true)
            {
                return;
            }
        }

        // 添加
        v_Info.m_Index = m_ListAlbum.size();
        // m_Index records the album's position in m_ListAlbum before it is added.
        m_ListAlbum.add(v_Info);
    }

    // 加载相册列表
    public void LoadAlbumList()
    {
        // 基础
        m_ListAlbum.clear();

        // 筛选
        String[] v_Project = new String[] {"DISTINCT bucket_id", "bucket_display_name"};
        // Only images at least CAMERA_WIDTH wide and CAMERA_HEIGHT tall are counted, so albums
        // with nothing but smaller images do not appear.
        String[] v_Where = new String[] {String.valueOf(CMPicInfo.CAMERA_WIDTH), String.valueOf(CMPicInfo.CAMERA_HEIGHT)};

        // 获取对象
        ContentResolver v_Obj = getContext().getContentResolver();
        // DISTINCT on the first projected column asks for one row per bucket id and name pair, and
        // the rows are sorted by album name.
        Cursor v_Cursor = v_Obj.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v_Project, MediaStore.Images.Media.WIDTH + ">=? AND " + MediaStore.Images.Media.HEIGHT + ">=?", v_Where, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if (v_Cursor == null)
        {
            // With no cursor the album list stays cleared and the list view is not refreshed.
            return;
        }

        // 遍历
        while (v_Cursor.moveToNext() == true)
        {
            // 构造URL
            CMAlbumURL v_URL = new CMAlbumURL();

            // 解析
            v_URL.m_ID = v_Cursor.getLong(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
            // Bucket id and name are read by column name, so a missing column throws instead of
            // returning a wrong value.
            v_URL.m_Name = v_Cursor.getString(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

            // 添加
            AddAlbumList(v_URL);
        }

        // 关闭
        v_Cursor.close();

        // 设置
        m_VListAlbum.vSetData(m_ListAlbum, true);
        // Selects the first album; its select callback then loads that album's photos.
        m_VListAlbum.vSetSelect(0, true);
    }

    // 加载缩略图列表
    public void LoadThumbList()
    {
        // 获取对象
        ContentResolver v_Obj = getContext().getContentResolver();
        // Reads every thumbnail row with all columns, ordered by the id of the source image.
        Cursor v_Cursor = v_Obj.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Thumbnails.IMAGE_ID + " ASC");
        if (v_Cursor == null)
        {
            return;
        }

        // 计数
        int v_Count = 0;

        // 遍历
        while (v_Cursor.moveToNext() == true)
        {
            // 构造URL
            CMImageURL v_URL = new CMImageURL();
            // Index and fields are filled only to write one debug log line per row; nothing is
            // added to any list.
            v_URL.m_Index = v_Count;

            // 解析
            v_URL.m_ID = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
            v_URL.m_Path = v_Cursor.getString(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            int v_ImageID = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
            int v_Kind = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.KIND));
            v_URL.m_Width = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.WIDTH));
            v_URL.m_Height = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.HEIGHT));

            // 显示
            CDLog._td("[%d, %d, %d] (%d, %d), %s", v_URL.m_ID, v_ImageID, v_Kind, v_URL.m_Width, v_URL.m_Height, v_URL.m_Path);

            // 计数
            v_Count++;
        }

        // 关闭
        v_Cursor.close();
    }

    // 加载相册中的照片列表
    public void LoadPhotoList(int v_Index)
    {
        // 选择相册
        CMAlbumURL v_Info = (CMAlbumURL)m_ListAlbum.get(v_Index);

        // 筛选
        String[] v_Project = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        // Argument order follows the placeholders: bucket id, then minimum width, then minimum
        // height, the same size limits used for albums.
        String[] v_Where = new String[]{String.valueOf(v_Info.m_ID), String.valueOf(CMPicInfo.CAMERA_WIDTH), String.valueOf(CMPicInfo.CAMERA_HEIGHT)};

        // 获取对象
        ContentResolver v_Obj = getContext().getContentResolver();
        // Newest files come first because rows are ordered by modification date, descending.
        Cursor v_Cursor = v_Obj.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v_Project, MediaStore.Images.Media.BUCKET_ID + "=? AND " + MediaStore.Images.Media.WIDTH + ">"
                + "=? AND " + MediaStore.Images.Media.HEIGHT + ">=?", v_Where, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (v_Cursor == null)
        {
            // 设置
            m_VListPhoto.vCreateList(0);
            return;
        }

        // 计数
        int v_Count = 0;

        // 清空
        m_ListImageURL.clear();

        // 遍历
        while (v_Cursor.moveToNext() == true)
        {
            // 构造URL
            CMImageURL v_URL = new CMImageURL();
            // m_Index equals the photo list position, which lets render code and GetSelectImageURL
            // map positions back to URLs.
            v_URL.m_Index = v_Count;

            // 解析
            v_URL.m_ID = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            v_URL.m_Path = v_Cursor.getString(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            v_URL.m_Width = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
            v_URL.m_Height = v_Cursor.getInt(v_Cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

            // 添加
            m_ListImageURL.add(v_URL);

            // 计数
            v_Count++;
        }

        // 关闭
        v_Cursor.close();

        // 清空任务
        ClearLoadBitmapTask();

        // 设置列表
        m_VListPhoto.vCreateList(v_Count);

        // 更新信息
        m_VLabelInfo.vSetText("请选择");
    }

    // 获取图片数据
    public final Bitmap GetPhotoBitmap(String v_Path, int v_BoxWidth, int v_BoxHeight)
    {
        BitmapFactory.Options v_Options = new BitmapFactory.Options();
        // 160 only serves as the divisor for the sample size. A 480-wide box gives inSampleSize 3,
        // and a box narrower than 160 gives 0.
        v_Options.outWidth = 160;
        v_Options.outHeight = 90;
        v_Options.inSampleSize = v_BoxWidth / v_Options.outWidth;

        // 返回数据
        return BitmapFactory.decodeFile(v_Path, v_Options);
    }

    // 添加读取图标任务
    @SuppressLint("StaticFieldLeak")
    public final void AddLoadBitmapTask(CMImageURL v_URL , final CVImage v_Tag)
    {
        // 设置读取位图
        final CMTaskLoadBitmap v_Task = new CMTaskLoadBitmap();
        // The task copies the photo's fields and keeps the target view in m_Tag so the result
        // knows which cell to fill.
        v_Task.m_ID = v_URL.m_ID;
        v_Task.m_Path = v_URL.m_Path;
        v_Task.m_Width = v_URL.m_Width;
        v_Task.m_Height = v_URL.m_Height;
        v_Task.m_Tag = v_Tag;

        // 移除旧任务
        RemoveLoadBitmapTask(v_Tag);

        // 添加任务
        m_ListTaskInfo.add(v_Task);

        // 设置并执行任务
        v_Task.m_Task = new AsyncTask<CMTaskLoadBitmap, Integer, CMTaskLoadBitmap>()
        {
            // 正在运行
            @Override
            protected CMTaskLoadBitmap doInBackground(CMTaskLoadBitmap... v_Params)
            {
                // 操作
                CMTaskLoadBitmap v_Task = v_Params[0];
                // Runs on a worker thread; m_ID came from the Media _ID column, so it is the image
                // id the thumbnail lookup expects.
                v_Task.m_Bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), v_Task.m_ID, MediaStore.Images.Thumbnails.MINI_KIND, null);

                // 返回
                return v_Task;
            }

            // 运行结束
            @Override
            protected void onPostExecute(CMTaskLoadBitmap v_Result)
            {
                // 判断是否存在
                if (v_Result == null)
                {
                    // A null result has nothing to show.
                    return;
                }

                // 获取图片
                CVImage v_Image = (CVImage) (v_Result.m_Tag);

                // 设置新图片
                v_Image.vSetImage(v_Result.m_Bitmap);
                // Runs on the UI thread after a load that was not cancelled. The bitmap is handed
                // to the view and the task's references are dropped.
                v_Result.m_Bitmap = null;
                // m_Task is cleared first so the following removal only takes the entry out of the
                // list and does not cancel the task that just finished.
                v_Result.m_Task = null;

                // 移除任务
                RemoveLoadBitmapTask(v_Result);
            }
        };
        // The task is already in m_ListTaskInfo before it starts, so a removal or clear can cancel
        // it even before it runs.
        v_Task.m_Task.execute(v_Task);
    }

    // 移除读取图标任务
    public final void RemoveLoadBitmapTask(CMTaskLoadBitmap v_Task)
    {
        // 结束任务
        if (v_Task.m_Task != null)
        {
            // A cancelled AsyncTask skips onPostExecute, so its bitmap never reaches the view.
            v_Task.m_Task.cancel(true);
        }

        // 移除任务
        m_ListTaskInfo.remove(v_Task);
    }

    // 移除读取图标任务
    public final void RemoveLoadBitmapTask(CVImage v_Tag)
    {
        CMTaskLoadBitmap v_Info;
        int v_Count = m_ListTaskInfo.size();

        // 遍历匹配
        for (int i = 0; i < v_Count; i++)
        {
            // 判断是否存在
            v_Info = m_ListTaskInfo.get(i);
            // Views are compared by reference, matching the exact CVImage instance stored in
            // AddLoadBitmapTask.
            if (v_Info.m_Tag != v_Tag)
            {
                continue;
            }

            // 删除任务
            if (v_Info.m_Task != null)
            {
                v_Info.m_Task.cancel(true);
            }

            // 移除任务
            m_ListTaskInfo.remove(i);
            break;
        }
    }

    // 清空读取图标任务
    public final void ClearLoadBitmapTask()
    {
        // 遍历
        for (CMTaskLoadBitmap v_Info : m_ListTaskInfo)
        {
            // 删除任务
            if (v_Info.m_Task != null)
            {
                // Cancels every pending load before the list is emptied, leaving affected cells on
                // their placeholder.
                v_Info.m_Task.cancel(true);
            }
        }

        // 移除任务
        m_ListTaskInfo.clear();
    }

    // 获取选中的图像列表
    public ArrayList<CMImageURL> GetSelectImageURL()
    {
        // 创建选中列表
        ArrayList<CMImageURL> v_ListImage = new ArrayList<>();

        // 遍历查找
        int v_Len = m_ListImageURL.size();
        // Follows the order of vGetCheckList and drops indices outside the current list; with
        // checks {0, 5} and three URLs only the first photo is returned.
        for (int v_Index : m_VListPhoto.vGetCheckList())
        {
            // 添加图片
            if (v_Index >= 0 && v_Index < v_Len)
            {
                v_ListImage.add(m_ListImageURL.get(v_Index));
            }
        }

        // 返回
        return v_ListImage;
    }

    // ==============================
    // 开关效果
    // ==============================
    // 打开相册
    public void ShowPhoto()
    {
        // 添加动画
        ObjectAnimator v_Animator = ObjectAnimator.ofFloat(this, "Y", -(float) v_Info.vGetScreenHeight(), 0.0f);
        // Slides the frame from one screen height above its place down to Y 0 over 200 ms; with a
        // 1920-pixel screen it starts at Y -1920.
        v_Animator.setTarget(this);
        v_Animator.setDuration(200);
        v_Animator.start();

        // 加载并显示
        LoadAlbumList();
        // Albums are reloaded on every open, so the lists reflect the gallery at the time the
        // frame is shown.
        vShow(true);
    }
}
