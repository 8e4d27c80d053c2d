/*
 * Dialog that lists the device's audio files from MediaStore and lets the user pick one, then
 * close with confirm, cancel or reset. Each of the three buttons sets v_DialogID, calls
 * m_EventDialog with this dialog as sender, and then closes the frame. The caller reads the choice
 * from m_MusicURL on that sender. The list is filled once, at construction, through a row delegate
 * that binds each item's button, labels and check mark.
 */
package cn.velravia.app.paeochildmv.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.frame.list.CVListV;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMMusicURL;

// 音乐列表对话框
public class FRMMusicList extends FRMDialog
{
    //region 定义属性
    // 音乐列表对应的列表
    protected CVListV m_VListMusic;
    /**
     * Sent by the reset button, alongside the inherited DIALOG_ID_OK and DIALOG_ID_CANCEL.
     */
    public static final int DIALOG_ID_RESET        = 2;     // 重置音乐对话框

    /**
     * Set by clicking a row; it stays null when the dialog is closed without picking, or still
     * holds the earlier pick.
     */
    public CMMusicURL m_MusicURL = null;
    //endregion


    public FRMMusicList(ViewGroup aContent,IDFrameEventHandler aEventDialog)
    {
        super(aContent, "ui/ui_frm_music_list.txt");

        // May be null; every button checks it before calling back.
        this.m_EventDialog = aEventDialog; // 用于处理返回信息

        // 根据编号取组件
        this.m_VLabelMessage = (CVLabel) this.v_Container.vFindChild("LB_MESSAGE");
        // 处理确认按钮事件
        this.m_VButtonConfirmOk = (CVButton) this.v_Container.vFindChild("BT_CONFIRM_OK");
        this.m_VButtonConfirmOk.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String aEvent, Object aSender, Object aData)
            {
                // The id is set before the callback so the handler can tell which button closed
                // the dialog.
                v_DialogID = DIALOG_ID_OK; // 设置返回命令
                if(FRMMusicList.this.m_EventDialog != null) FRMMusicList.this.m_EventDialog.onCallback(aEvent,
                        FRMMusicList.this, aData);
                // The frame is closed only after the handler has run.
                FRMMusicList.this.vCloseFrame();
            }
        }); // 确认处理

        // 处理取消按钮事件
        this.m_VButtonConfirmCancel = (CVButton) this.v_Container.vFindChild("BT_CONFIRM_CANCEL");
        this.m_VButtonConfirmCancel.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String aEvent, Object aSender, Object aData)
            {
                v_DialogID = DIALOG_ID_CANCEL; // 设置返回命令
                if(FRMMusicList.this.m_EventDialog != null) FRMMusicList.this.m_EventDialog.onCallback(aEvent,
                        FRMMusicList.this, aData);
                FRMMusicList.this.vCloseFrame();
            }
        }); // 取消处理

        // The reset button is found by id like the others but kept in a local, as nothing else
        // uses it.
        CVButton aBT_MUSIC_RESET = (CVButton) this.v_Container.vFindChild("BT_MUSIC_RESET");
        aBT_MUSIC_RESET.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String aEvent, Object aSender, Object aData)
            {
                v_DialogID = FRMMusicList.DIALOG_ID_RESET; // 设置返回命令
                if(FRMMusicList.this.m_EventDialog != null) FRMMusicList.this.m_EventDialog.onCallback(aEvent,
                        FRMMusicList.this, aData);
                FRMMusicList.this.vCloseFrame();
            }
        }); // 重置处理

        this.m_VListMusic = (CVListV) this.v_Container.vFindChild("LS_MUSIC");

        // 设定列表ItemUI的JSON文件
        this.m_VListMusic.vSetItemJsonUIFile("ui/ui_list_music.txt");
        this.m_VListMusic.vSetListItemDelegate(new IRListItemDelegate() {

            @Override
            public View vOnItem_Render(int aPosition, ViewGroup aListItemUI) { return aListItemUI; }

            @Override
            public void vOnItem_Render2(int aPosition, View aListItemUI, int aItemType)
            {

            }

            @Override
            public void vOnEdit_Complete(int aPosition)
            {

            }

            @Override
            public void vOnItem_Data(int aPosition, View aListItemUI, Object aData)
            {
                // 取组件
                CVPanel aPN_MUSIC_LIST = (CVPanel) aListItemUI;
                CMMusicURL aItem = (CMMusicURL) aData;
                CVButton aBT_MUSIC = (CVButton) aPN_MUSIC_LIST.vFindChild("BT_MUSIC");
                // The row's data is stored on its button so the shared click handler can recover
                // the item from the sender.
                aBT_MUSIC.v_Tag = aData;
                aBT_MUSIC.vSetClickListener(new IDFrameEventHandler() {
                    @Override
                    public void onCallback(String aEvent, Object aSender, Object aData)
                    {
                        OnClick_Button_MusicURL(aEvent, aSender, aData);
                    }
                });
                CVImage aIMG_MUSIC = (CVImage)aPN_MUSIC_LIST.vFindChild("IMG_MUSIC");
                // The check image starts hidden; vOnItem_Select2 shows it for the selected row.
                aIMG_MUSIC.vSetVisible(false);
                CVLabel aLB_NAME = (CVLabel)aPN_MUSIC_LIST.vFindChild("LB_NAME");
                // String.valueOf turns a null name into the text "null" rather than throwing.
                aLB_NAME.vSetText(String.valueOf(aItem.m_Name));
                CVLabel aLB_DURATION = (CVLabel)aPN_MUSIC_LIST.vFindChild("LB_DURATION");
                // MediaStore durations are in milliseconds.
                aLB_DURATION.vSetText(CMMainData.GetMovieTime(aItem.m_Duration, false));
                CVLabel aLB_INFO = (CVLabel)aPN_MUSIC_LIST.vFindChild("LB_INFO");
                aLB_INFO.vSetText(String.valueOf(aItem.m_Artist));
            }

            @Override
            public void vOnItem_Select2(int aPosition, View aListItemUI, boolean aIsSelected)
            {
                CVListItem aPN_MUSIC_LIST = (CVListItem) aListItemUI;
                CVImage aIMG_MUSIC = (CVImage) aPN_MUSIC_LIST.vFindChild("IMG_MUSIC");
                CVLabel aLB_NAME = (CVLabel) aPN_MUSIC_LIST.vFindChild("LB_NAME");
                // The row's v_Check state decides both the check image and the name color.
                if (aPN_MUSIC_LIST.v_Check) {
                    aIMG_MUSIC.vSetVisible(true);
                    aLB_NAME.vSetTextColor(0xFFFF6600);
                } else {
                    aIMG_MUSIC.vSetVisible(false);
                    aLB_NAME.vSetTextColor(Color.BLACK);
                }
            }

            @Override
            public float vGetItemHeight(int aPosition)
            {
                return 0f;
            }

            @Override
            public float vGetItemWidth(int aPosition)
            {
                return 0f;
            }

            @Override
            public void vOnItem_Exchange(int aPosition1, Object aData1, int aPosition2, Object aData2)
            {

            }
        });
        // The list is loaded during construction, so the dialog holds a snapshot of the media
        // store at that moment.
        LoadMusicList();
    }

    //region 响应事件
    public void OnClick_Button_MusicURL(String aEvent, Object aSender, Object aData)
    {
        // The item comes from the button tag set in vOnItem_Data, and its m_Index selects the
        // matching row.
        this.m_MusicURL = (CMMusicURL)((CVButton)aSender).v_Tag;
        this.m_VListMusic.vSetSelect(this.m_MusicURL.m_Index, true);
    }
    //endregion


    //region 加载音乐列表
    public void LoadMusicList()
    {
        // All columns are requested, with no filter, sorted by TITLE_KEY.
        Cursor aCursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        int aIndex = 0;
        while (aCursor.moveToNext())
        {
            CMMusicURL aItem = new CMMusicURL();
            // Indices run 0, 1, 2, … in cursor order, matching the order of insertion into the
            // list.
            aItem.m_Index = aIndex ++ ;
            aItem.m_Path = aCursor.getString(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));//音乐路径
            aItem.m_Name = aCursor.getString(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));//音乐标题
            aItem.m_Album = aCursor.getString(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));//专辑
            aItem.m_Artist = aCursor.getString(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));//艺术家
            aItem.m_FileSize = aCursor.getLong(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));//音乐大小
            aItem.m_Duration = aCursor.getInt(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));//音乐时长
            this.m_VListMusic.vInsertBatch(-1, aItem);
        }
        // The cursor is closed only after every row has been copied into a CMMusicURL.
        aCursor.close();
        this.m_VListMusic.vUpdatePos();

        // The empty message is shown only when no audio file was found.
        this.m_VLabelMessage.vSetVisible(this.m_VListMusic.vGetItemCount() <= 0);
    }
    //endregion
}
