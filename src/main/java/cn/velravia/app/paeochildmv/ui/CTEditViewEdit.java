/*
 * Drives the editing controls of an FRMEdit screen: it binds buttons and check boxes found by name
 * in the owner's container and turns their events into edits on the current project's layers and
 * pictures. Each picture handler reads the owner's m_LayerID and m_PicIndex, changes the
 * CMLayerInfo for that layer in m_PrjInfo, mirrors the change in the owner's list view, then
 * refreshes and either writes to the database through CMMainData or only sets m_DBSaveFlag.
 * Copying and adding pictures are split into a click handler that shows the waiting frame and a
 * timer callback that does the work and hides it. The constructor runs first, and CreateUI must
 * run before any handler or ShowCheckInfo, since the labels and check boxes are only assigned
 * there.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import cn.velravia.app.frame.CRImageLoader;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMImageURL;
import cn.velravia.app.paeochildmv.data.CMLayerInfo;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.util.ArrayList;
import java.util.Locale;

public class CTEditViewEdit
{
    /**
     * Picture picker frame, built on the first add click and reused afterwards, so its close
     * callback is bound only once.
     */
    private FRMPhoto m_FRMPhoto;
    /**
     * Waiting frame, created lazily by whichever of ShowWaiting, OnClick_Button_PicCopy or
     * OnClose_FramePhoto runs first; OnDo_PicCopy and OnDo_FramePhoto rely on it having been
     * created by their click handlers.
     */
    private FRMWaiting m_FRMWaiting;
    private FRMEdit m_FRMEdit;

    /**
     * Project read once in the constructor; every handler edits this reference rather than looking
     * up the current project again.
     */
    private CMPrjInfo m_PrjInfo;

    /**
     * Last touch coordinates seen by OnTouch_VSurfaceView, so each move event applies only the
     * delta since the previous event.
     */
    private float m_ViewMouseX;
    private float m_ViewMouseY;

    private CVLabel m_VLabelSelectCount;    //图片选择数量
    private CVLabel m_VLabelLayer;          //当前图层
    /**
     * Read by every picture handler through GetSelectList: checked means act on all checked list
     * rows, unchecked means act on the single selected row.
     */
    public CVCheck m_VCheckMultSel;         //多选模式

    public CVLabel  m_VLabelPos;      //图片位置
    /**
     * Toggling it relabels LB_VIEW_MODE and redraws the current picture through
     * OnClick_Check_ViewMode.
     */
    public CVCheck  m_VCheckViewMode; //视窗模式
    /*      视窗模式
     * true  图像显示合成效果
     * false 图像显示当前图片效果
     */
    //==============================================================================
    CTEditViewEdit(FRMEdit owner)
    {
        super();

        m_FRMEdit = owner;
        m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
    }
    //--------------------------------------------------------------------------------
    public void PostCreateUI()
    {

    }
    //--------------------------------------------------------------------------------
    public void CreateUI()
    {
        // Each control is looked up by its name in the owner's container and cast, so every name
        // used here must exist with the matching control type.
        m_VLabelSelectCount = (CVLabel) m_FRMEdit.v_Container.vFindChild("LB_INFO_SEL");

        //多选模式
        m_VCheckMultSel = (CVCheck) m_FRMEdit.v_Container.vFindChild("CHK_MULT_SEL");
        m_VCheckMultSel.vSetAutoCheck(true);
        m_VCheckMultSel.vSetChangeListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Check_MultSelect(event, sender, param);
            }
        });

        // CreateUI_Layer also writes the first layer label, so the owner's m_LayerID must already
        // hold a valid layer when CreateUI runs.
        CreateUI_PicList();
        CreateUI_PicPos();
        CreateUI_Layer();
    }
    //--------------------------------------------------------------------------------
    private void CreateUI_PicList()
    {
        CVButton vBtn;

        //上移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_PIC_UP");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicUp(event, sender, param);
            }
        });

        //下移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_PIC_DOWN");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicDown(event, sender, param);
            }
        });

        //删除
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_PIC_DEL");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicDel(event, sender, param);
            }
        });

        //复制
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_PIC_COPY");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicCopy(event, sender, param);
            }
        });

        //添加
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_PIC_ADD");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicAdd(event, sender, param);
            }
        });
    }
    //--------------------------------------------------------------------------------
    private void CreateUI_PicPos()
    {
        CVButton vBtn;

        //向左
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_POS_LEFT");
        // Each arrow button gets two listeners: a long press nudges the selection by 1 in memory
        // through SetPicPosOffset, and a click runs OnClick_Button_PicPos, which writes the
        // positions to the database and redraws.
        vBtn.vSetLongPressListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicLeft(event, sender, param);
            }
        });
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicPos(event, sender, param);
            }
        });

        //向右
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_POS_RIGHT");
        vBtn.vSetLongPressListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicRight(event, sender, param);
            }
        });
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicPos(event, sender, param);
            }
        });

        //上移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_POS_TOP");
        vBtn.vSetLongPressListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicTop(event, sender, param);
            }
        });
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicPos(event, sender, param);
            }
        });

        //下移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_POS_BOTTOM");
        vBtn.vSetLongPressListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicBottom(event, sender, param);
            }
        });
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_PicPos(event, sender, param);
            }
        });

        m_VLabelPos = (CVLabel) m_FRMEdit.v_Container.vFindChild("LB_POS");
    }
    //--------------------------------------------------------------------------------
    private void CreateUI_Layer()
    {
        CVButton vBtn;

        //图层选择
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_LAYER_SEL");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_LayerSel(event, sender, param);
            }
        });

        //图层上移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_LAYER_UP");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_LayerUp(event, sender, param);
            }
        });

        //图层下移
        vBtn = (CVButton) m_FRMEdit.v_Container.vFindChild("BT_LAYER_DOWN");
        vBtn.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Button_LayerDown(event, sender, param);
            }
        });

        m_VCheckViewMode = (CVCheck) m_FRMEdit.v_Container.vFindChild("CHK_VIEW_MODE");
        m_VCheckViewMode.vSetChangeListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnClick_Check_ViewMode(event, sender, param);
            }
        });

        m_VLabelLayer = (CVLabel) m_FRMEdit.v_Container.vFindChild("LB_LAYER");
        // Layer ids are zero-based and the label is one-based, so layer 0 shows as 图层 1.
        m_VLabelLayer.vSetText(String.format(Locale.CHINA,"图层 %d",(m_FRMEdit.m_LayerID + 1)));
    }
    //--------------------------------------------------------------------------------
    public void DestoryUI()
    {

    }
    //--------------------------------------------------------------------------------

    ///////////////////////////////////////////////////////////////////////////////////

    //以下是公共函数
    //--------------------------------------------------------------------------------
    public void ShowFrame(boolean isShow)
    {

    }

    //--------------------------------------------------------------------------------
    private void ShowPicImage()
    {
        // Every redraw in this class goes through here and passes the owner's m_PicIndex, whatever
        // rows a handler just changed.
        m_FRMEdit.m_TEditPicList.ShowPicImage(m_FRMEdit.m_PicIndex);
    }

    //--------------------------------------------------------------------------------
    public void ShowCheckInfo()
    {
        // Counts checked rows only, so after SetMultSelect clears the checks this label reads 0.
        ArrayList<Integer> arrSel = m_FRMEdit.m_TEditPicList.m_VListPicInfo.vGetCheckList();

        m_VLabelSelectCount.vSetText(String.valueOf(arrSel.size()));
    }

    //--------------------------------------------------------------------------------
    public void ShowWaiting(boolean isShow)
    {
        // Showing creates the frame on first use; hiding before it exists does nothing.
        if(isShow)
        {
            if(m_FRMWaiting == null)
            {
                m_FRMWaiting = new FRMWaiting(m_FRMEdit);
            }

            m_FRMWaiting.ShowWaiting(true);
        }
        else
        {
            if(m_FRMWaiting != null)
            {
                m_FRMWaiting.ShowWaiting(false);
            }
        }
    }

    //--------------------------------------------------------------------------------
    private ArrayList<Number> GetSelectList(boolean isMultMode)
    {
        // Holds list indices of the current layer's pictures as Integers typed as Number; callers
        // take intValue of each.
        ArrayList<Number> arrSel = new ArrayList<>();

        // With no pictures in the project the selection is empty whatever the list view reports,
        // so every caller returns early.
        if(m_PrjInfo.m_PicCount <= 0)
        {
            return arrSel;
        }

        if(isMultMode) //获得多项选择
        {
            // Order follows vGetCheckList; the move, copy and delete handlers treat element 0 as
            // the topmost selected row and the last element as the bottommost.
            arrSel.addAll(m_FRMEdit.m_TEditPicList.m_VListPicInfo.vGetCheckList());
        }
        else   //获得单项选择
        {
            int index = m_FRMEdit.m_TEditPicList.m_VListPicInfo.vGetSelectIndex();

            // A negative index means no row is selected, which yields an empty list.
            if(index >= 0)
            {
                arrSel.add(index);
            }
        }

        return arrSel;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    //以下是图片事件处理

    //----------------------------------------------
    //上移图片
    //----------------------------------------------
    private void OnClick_Button_PicUp(String event, Object sender, Object param)
    {
        // Moves the selected pictures of the current layer one row up as a block; only that
        // layer's m_ListPic and the list view change, other layers keep their order.
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            return;
        }

        ArrayList<CMPicInfo> arrTemp = new ArrayList<>();

        int index = arrSel.get(0).intValue();

        // If the first selected row is already row 0, nothing moves.
        if(index <= 0)  //已经到顶了
        {
            return ;
        }

        int dstIndex;

        // The block lands starting one row above the first selected picture.
        dstIndex = index - 1;

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        // Removal runs from the last selected index back to the first, so each removal leaves the
        // indices still to be removed in place; adding at position 0 of arrTemp keeps the pictures
        // in their original order.
        int countTemp = count - 1;

        //暂存图片对象
        for(int i = countTemp; i >= 0; i--)
        {
            index = arrSel.get(i).intValue();

            arrTemp.add(0, layerInfo.m_ListPic.get(index));

            layerInfo.m_ListPic.remove(index);
            m_FRMEdit.m_TEditPicList.m_VListPicInfo.vRemove(index,false);
        }

        //插入图片数据
        for(int i = countTemp; i >= 0; i--)
        {
            CMPicInfo picInfo = arrTemp.get(i);

            // Inserting from last to first at the same dstIndex pushes earlier inserts down, so
            // the block comes out in order; a selection with gaps ends up as one contiguous run.
            // Example: A B C D E with [2,3] selected gives dstIndex 1, arrTemp C D and list A B E;
            // inserting D then C at 1 gives A C D B E.
            layerInfo.m_ListPic.add(dstIndex, picInfo);

            m_FRMEdit.m_TEditPicList.m_VListPicInfo.vInsert(dstIndex,false);

            // In batch mode the check of the row just inserted at dstIndex is toggled, once per
            // moved picture.
            if(isMultMode)
            {
                //设置整理项选择
                m_FRMEdit.m_TEditPicList.m_VListPicInfo.vSwitchCheck(dstIndex,false);
            }
        }

        // Sets the picture edit bit and recomputes the duration; nothing is written to the
        // database here, only m_DBSaveFlag is raised.
        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
        m_PrjInfo.UpdateDuration();
        m_PrjInfo.m_DBSaveFlag = true;

        m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);

        m_FRMEdit.m_TEditParam.ShowPrjInfo();

        // Selects the first picture of the moved block.
        m_FRMEdit.SelectPicInfo(dstIndex);
    }

    //---------------------------------------------------
    //下移图片
    //---------------------------------------------------
    private void OnClick_Button_PicDown(String event, Object sender, Object param)
    {
        // Mirror of OnClick_Button_PicUp: the block moves one row down, bounded by the last
        // selected row instead of the first.
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            return;
        }

        ArrayList<CMPicInfo> arrTemp = new ArrayList<>();

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        int index = arrSel.get(count - 1).intValue();

        // Stops when the last selected row is already the last picture of this layer.
        if(index >= (layerInfo.m_ListPic.size() - 1))  //已经到底了
        {
            return ;
        }

        int dstIndex;

        // dstIndex counts in the list after the block is removed. Example: A B C D E with [1,2]
        // selected gives dstIndex 2; removal leaves A D E, and inserting C then B at 2 gives A D B
        // C E.
        dstIndex = arrSel.get(0).intValue() + 1;

        int countTemp = count - 1;

        //暂存图片对象
        for(int i = countTemp; i >= 0; i--)
        {
            index = arrSel.get(i).intValue();

            arrTemp.add(0, layerInfo.m_ListPic.get(index));

            layerInfo.m_ListPic.remove(index);
            m_FRMEdit.m_TEditPicList.m_VListPicInfo.vRemove(index,false);
        }

        //插入图片数据
        for(int i = countTemp; i >= 0; i--)
        {
            CMPicInfo picInfo = arrTemp.get(i);

            layerInfo.m_ListPic.add(dstIndex, picInfo);

            m_FRMEdit.m_TEditPicList.m_VListPicInfo.vInsert(dstIndex,false);

            if(isMultMode)
            {
                //设置整理项选择
                m_FRMEdit.m_TEditPicList.m_VListPicInfo.vSwitchCheck(dstIndex,false);
            }
        }

        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
        m_PrjInfo.UpdateDuration();
        m_PrjInfo.m_DBSaveFlag = true;

        m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);

        m_FRMEdit.m_TEditParam.ShowPrjInfo();

        m_FRMEdit.SelectPicInfo(dstIndex);
    }

    //---------------------------------------------------
    //复制图片
    //---------------------------------------------------
    private void OnClick_Button_PicCopy(String event, Object sender, Object param)
    {
        // The copy runs from a timer callback after this handler returns, while the waiting frame
        // shown below stays up; OnDo_PicCopy hides it on both of its exits.
        CRMainTimer.vCreateTimer(100, new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnDo_PicCopy(event, sender, param);
            }
        },null);

        if(m_FRMWaiting == null)
        {
            m_FRMWaiting = new FRMWaiting(m_FRMEdit);
        }

        m_FRMWaiting.ShowWaiting(true);
    }

    //--------------------------------------------------------------------------------
    private void OnDo_PicCopy(String event, Object sender, Object param)
    {
        //选择图片
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            // An empty selection still has to close the waiting frame opened by the click handler.
            m_FRMWaiting.ShowWaiting(false);
            return;
        }

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        // Copies go after the last selected row, counting on from it.
        int index = arrSel.get(count - 1).intValue();
        int index2ID;

        if(m_FRMEdit.m_LayerID == 0) //第一层图片，需要判断新位置
        {
            // On layer 0 copies are inserted, so the list grows. Example: selection [1,3] puts the
            // copy of row 1 at 4 and the copy of row 3 at 5; the sources never shift because every
            // insert lands past the last selected row.
            for(int i = 0; i < count; i++)
            {
                index2ID = arrSel.get(i).intValue();

                index++;

                //复制图片
                CMPicInfo pci = CMMainData.GHandle().CopyPicInfo(m_PrjInfo,m_FRMEdit.m_LayerID,index2ID);

                // The same index then goes to m_PrjInfo.AddPicBlank and to the list view, so all
                // three stay aligned at that row.
                layerInfo.m_ListPic.add(index, pci);

                //追加图片空白位置
                m_PrjInfo.AddPicBlank(index);

                //图片列表增加一个成员
                m_FRMEdit.m_TEditPicList.m_VListPicInfo.vInsert(index,false);
            }

        } //覆盖已有的
        else
        {
            // On the other layers nothing is inserted: each copy overwrites the next slot after
            // the last selected one, and copying stops at the end of the list. Example: in a 3-row
            // layer with [0,1] selected, row 2 becomes a copy of row 0 and the copy of row 1 is
            // dropped.
            for(int i = 0; i < count; i++)
            {
                index2ID = arrSel.get(i).intValue();
                index++;

                if(index >= layerInfo.m_ListPic.size())  //已经到最后一项了
                {
                    break;
                }
                else  //开始设置为目标图片
                {
                    // A slot whose m_PicID is above 0 has its database record deleted before the
                    // slot is replaced.
                    if(layerInfo.m_ListPic.get(index).m_PicID > 0) //删除原有图片
                    {
                        CMMainData.GHandle().DBDeletePicInfo(m_PrjInfo,layerInfo.m_LayerID,index);
                    }

                    CMPicInfo pci = CMMainData.GHandle().CopyPicInfo(m_PrjInfo,m_FRMEdit.m_LayerID,index2ID);

                    layerInfo.m_ListPic.set(index, pci);
                }
            }
        }

        // Unlike the move handlers, copy writes the edit flag, picture order and duration to the
        // database right away.
        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
        CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);
        m_PrjInfo.UpdateDuration();
        CMMainData.GHandle().DBUpdatePicOrderIndex(m_PrjInfo);
        CMMainData.GHandle().DBUpdatePrjDuration(m_PrjInfo);

        m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);

        m_FRMEdit.m_TEditParam.ShowPrjInfo();

        m_FRMWaiting.ShowWaiting(false);
    }

    //---------------------------------------------------
    //删除图片
    //---------------------------------------------------
    private void OnClick_Button_PicDel(String event, Object sender, Object param)
    {
        // Deleting on layer 0 removes that position from every layer; deleting on any other layer
        // only blanks the selected slots, so all layers keep the same length.
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            return;
        }

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        int index;
        int foldCount;
        int selTemp = -1;   //当前图片删除位置
        int pos = 0;
        if(m_FRMEdit.m_LayerID == 0)//第一层图片
        {
            pos = 0;
            foldCount = 0;

            for(int i = 0; i < count; i++)
            {
                index = arrSel.get(i).intValue();

                // foldCount is the number of rows already removed, so each later selected index
                // shifts up by it. Example: selection [1,3] removes row 1, then row 3 is found at
                // 2.
                index -= foldCount;

                if(index < 0)
                {
                    continue;
                }
                else
                {
                    //列表项删除
                    m_FRMEdit.m_TEditPicList.m_VListPicInfo.vRemove(index,false);

                    //删除数据对象
                    for(CMLayerInfo layerInfo2 : m_PrjInfo.m_ListLayer)
                    {
                        // Each layer's database record at this position is deleted before its
                        // in-memory entry is removed.
                        CMMainData.GHandle().DBDeletePicInfo(m_PrjInfo,layerInfo2.m_LayerID,index);
                        layerInfo2.m_ListPic.remove(index);
                    }

                    // m_PicIndex follows its picture when an earlier row goes; if the current row
                    // itself goes, selTemp records it. Example: selection [1,3] with m_PicIndex 3:
                    // removing 1 makes it 2, then the adjusted index 2 matches and selTemp becomes
                    // 2.
                    if(index < m_FRMEdit.m_PicIndex) //当前标准项前被删除了一项
                    {
                        m_FRMEdit.m_PicIndex--;
                    }
                    else if(index == m_FRMEdit.m_PicIndex)//当前项被删除了
                    {
                        selTemp = m_FRMEdit.m_PicIndex;
                    }

                    foldCount++;
                }
            }
        } //覆盖已有的
        else
        {
            pos = 0;

            for(int i = 0; i < count; i++)
            {
                index = arrSel.get(i).intValue();

                // pos stays 0, so indices are used as given; nothing is removed on these layers,
                // so none shift.
                index -= pos;

                if(index < 0)
                {
                    continue;
                }
                else  //开始删除图片
                {
                    CMMainData.GHandle().DBDeletePicInfo(m_PrjInfo,m_FRMEdit.m_LayerID,index);

                    // The slot gets a fresh CMPicInfo created for this layer in place of the
                    // deleted one.
                    CMPicInfo pci = new CMPicInfo();

                    pci.Create(m_PrjInfo, m_FRMEdit.m_LayerID);

                    layerInfo.m_ListPic.set(index, pci);
                }
            }

            // On these layers the current row always counts as affected.
            selTemp = m_FRMEdit.m_PicIndex;
        }

        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
        CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);
        m_PrjInfo.UpdateDuration();
        m_PrjInfo.m_DBSaveFlag = true;

        m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);
        m_FRMEdit.m_TEditParam.ShowPrjInfo();

        // When the project has no pictures left the editor returns to layer 0 and reloads its
        // list; if already on layer 0 nothing is reloaded here.
        if(m_PrjInfo.m_PicCount <= 0)  //所有图片都被删除了，开始选择第一层
        {
            if(m_FRMEdit.m_LayerID != 0)
            {
                m_FRMEdit.m_LayerID = 0;
                m_FRMEdit.LoadLayerPicList();
            }
        }
        else
        {
            // When the current row was affected, the first selected index is selected instead;
            // otherwise SelectPicInfo receives -1.
            if(selTemp != -1)
            {
                selTemp = arrSel.get(0).intValue();
            }

            m_FRMEdit.SelectPicInfo(selTemp);
        }
    }

    //------------------------------------
    //添加图片
    //------------------------------------
    private void OnClick_Button_PicAdd(String event, Object sender, Object param)
    {
        // The picker is built once with OnClose_FramePhoto as its close handler and reused for
        // later adds.
        if(m_FRMPhoto == null)
        {
            m_FRMPhoto = new FRMPhoto(m_FRMEdit, new IDFrameEventHandler()
            {
                @Override
                public void onCallback(String event, Object sender, Object param)
                {
                    OnClose_FramePhoto(event, sender, param);
                }
            },null);
        }

        m_FRMPhoto.ShowPhoto();

        ShowFrame(false);
    }

    /**
     * Relabels the mode; leaving batch mode also clears every check and refreshes the count, so
     * the count label reads 0.
     */
    private void SetMultSelect(boolean isMult)
    {
        CVLabel vLabel;

        vLabel = (CVLabel) m_FRMEdit.v_Container.vFindChild("LB_MULT_SEL");

        if(isMult)
        {
            vLabel.vSetText("批量处理");
        }
        else
        {
            vLabel.vSetText("单项选择");

            m_FRMEdit.m_TEditPicList.m_VListPicInfo.vClearCheck();

            ShowCheckInfo();
        }
    }

    //------------------------------------------------
    //点击多选模式按钮
    //------------------------------------------------
    private void OnClick_Check_MultSelect(String event, Object sender, Object param)
    {
        SetMultSelect(m_VCheckMultSel.vGetCheck());
    }
    //------------------------------------------------
    //点击便览模式按钮
    //------------------------------------------------
    private void OnClick_Check_ViewMode(String event, Object sender, Object param)
    {
        CVLabel vLabel;

        vLabel = (CVLabel) m_FRMEdit.v_Container.vFindChild("LB_VIEW_MODE");

        if(m_VCheckViewMode.vGetCheck())
        {
            vLabel.vSetText("合成效果");
        }
        else
        {
            vLabel.vSetText("显示当前");
        }

        ShowPicImage();
    }

    //------------------------------------------------
    //点击屏幕进行拖动
    //------------------------------------------------
    public boolean OnTouch_VSurfaceView(View view, MotionEvent event)
    {
        // Returning false leaves the touch unconsumed on layer 0, where pictures are not dragged.
        if(m_FRMEdit.m_LayerID == 0) //第一层不需要啊
        {
            return false;
        }

        int eventAction = event.getAction();

        float curMouseX = event.getX();
        float curMouseY = event.getY();

        int difMouseX;
        int difMouseY;

        // Only move and up events change positions; any other action, such as the initial down,
        // just records the coordinates below and is consumed.
        if (eventAction == MotionEvent.ACTION_MOVE)
        {
            // The delta since the previous event is cast to int, dropping the fraction; since
            // m_ViewMouseX and m_ViewMouseY then take the exact coordinates, that fraction is not
            // carried over. Example: from (100, 50) to (103.7, 48.2) gives (3, -1).
            difMouseX = (int)(curMouseX - m_ViewMouseX);
            difMouseY = (int)(curMouseY - m_ViewMouseY);

            if((difMouseX != 0) || (difMouseY != 0))
            {
                SetPicPosOffset(difMouseX,difMouseY);
            }

            // Moves change only memory and redraw; nothing reaches the database until the finger
            // lifts.
            ShowPicImage();
        }
        else if (eventAction == MotionEvent.ACTION_UP)
        {
            difMouseX = (int)(curMouseX - m_ViewMouseX);
            difMouseY = (int)(curMouseY - m_ViewMouseY);

            if((difMouseX != 0) || (difMouseY != 0))
            {
                SetPicPosOffset(difMouseX,difMouseY);
            }

            // On release the final delta is applied and every selected picture's position is
            // written to the database.
            UpdatePicPos();

            ShowPicImage();
        }

        m_ViewMouseX = curMouseX;
        m_ViewMouseY = curMouseY;

        return true;
    }

    //--------------------------------------------------------------------------------
    //设置图片的位置偏移
    private void SetPicPosOffset(int offsetX, int offsetY)
    {
        // Layer 0 is refused with a tip; the touch path returns before reaching this on layer 0,
        // but the arrow buttons can get here.
        if(m_FRMEdit.m_LayerID == 0)
        {
            m_FRMEdit.m_FrameTips.ShowTips("FRAME_EDIT_INFO5");
            return ;
        }

        //选择图片
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            return;
        }

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        // All selected pictures of the current layer shift by the same offset, in memory only;
        // UpdatePicPos persists them.
        for(Number n:arrSel)
        {
            int index = n.intValue();

            CMPicInfo curPicInfo = layerInfo.m_ListPic.get(index);

            curPicInfo.m_PosX += offsetX;
            curPicInfo.m_PosY += offsetY;
        }

        // The label shows the owner's current picture at m_PicIndex, which need not be one of the
        // moved rows.
        CMPicInfo pci = layerInfo.m_ListPic.get(m_FRMEdit.m_PicIndex);

        // Flags: a space in place of the sign for positive values, comma grouping, left-justified
        // in 5 columns; 12 prints as " 12  " and -1234 as "-1,234".
        m_VLabelPos.vSetText(String.format(Locale.CHINA,"横: % ,-5d  竖: % ,-5d",pci.m_PosX,pci.m_PosY));

        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
    }

    //--------------------------------------------------------------------------------
    //更新图片位置到数据库中
    private void UpdatePicPos()
    {
        // Writes the current in-memory position of each selected picture, so every nudge applied
        // since the last save is stored in one pass.
        boolean isMultMode = m_VCheckMultSel.vGetCheck();

        //选择图片
        ArrayList<Number> arrSel = GetSelectList(isMultMode);

        int count = arrSel.size();

        if(count <= 0)
        {
            return;
        }

        //开始处理
        CMLayerInfo layerInfo = m_PrjInfo.m_ListLayer[m_FRMEdit.m_LayerID];

        for(Number n:arrSel)
        {
            int index = n.intValue();

            CMPicInfo curPicInfo = layerInfo.m_ListPic.get(index);

            //更新图片位置
            CMMainData.GHandle().DBUpdatePicPos(curPicInfo);
        }
    }

    //------------------------------------
    //点击位置确认按钮
    private void OnClick_Button_PicPos(String event, Object sender, Object param)
    {
        // The click of each arrow button stores whatever nudges came before it and redraws.
        UpdatePicPos();

        ShowPicImage();
    }

    //------------------------------------
    //点击向左移
    //------------------------------------
    private void OnClick_Button_PicLeft(String event, Object sender, Object param)
    {
        SetPicPosOffset(-1,0);
    }

    //------------------------------------
    //点击向右移
    //------------------------------------
    private void OnClick_Button_PicRight(String event, Object sender, Object param)
    {
        SetPicPosOffset(1,0);
    }

    //------------------------------------
    //点击向上移动
    //------------------------------------
    private void OnClick_Button_PicTop(String event, Object sender, Object param)
    {
        SetPicPosOffset(0,-1);
    }

    //------------------------------------
    //点击向下移动
    //------------------------------------
    private void OnClick_Button_PicBottom(String event, Object sender, Object param)
    {
        SetPicPosOffset(0,1);
    }

    //----------------------------------------------------------
    //选择图层
    //----------------------------------------------------------
    private void OnClick_Button_LayerSel(String event, Object sender, Object param)
    {
        m_FRMEdit.m_LayerID++;
        // Layers cycle 0 to 3 and wrap. The bound MAX_LAYER here and 3 in LayerDown assume m_ListLayer has
        // four entries.
        if(m_FRMEdit.m_LayerID >= CMPicInfo.MAX_LAYER)
        {
            m_FRMEdit.m_LayerID = 0;
        }

        m_VLabelLayer.vSetText(String.format(Locale.CHINA,"图层 %d",(m_FRMEdit.m_LayerID + 1)));

        // Reloads the list view from the newly selected layer before the tip is shown.
        m_FRMEdit.LoadLayerPicList();

        m_FRMEdit.m_FrameTips.ShowTips("FRAME_EDIT_LAYER_UP");
    }

    //----------------------------------------------------------
    //交换图层
    private void ChangeLayerIndex(int layerID1,int layerID2)
    {
        // Swaps two layer slots of the project, pictures included. Example: swapping 2 and 1 tags
        // layer 2's pictures as 1 and layer 1's as 2, then exchanges the array entries, so each
        // layer object sits in the slot matching its new id.
        CMLayerInfo layerInfo1 = m_PrjInfo.m_ListLayer[layerID1];
        CMLayerInfo layerInfo2 = m_PrjInfo.m_ListLayer[layerID2];

        // Each picture and layer is re-tagged with the id of the slot it moves to, and then the
        // array entries are swapped.
        for (CMPicInfo picInfo : layerInfo1.m_ListPic)
        {
            picInfo.m_LayerID = layerID2;
        }

        for (CMPicInfo picInfo : layerInfo2.m_ListPic)
        {
            picInfo.m_LayerID = layerID1;
        }

        layerInfo1.m_LayerID = layerID2;
        layerInfo2.m_LayerID = layerID1;
        m_PrjInfo.m_ListLayer[layerID1] = layerInfo2;
        m_PrjInfo.m_ListLayer[layerID2] = layerInfo1;

        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;

        // Both layers are written with their new ids after the swap; neither handler below ever
        // passes layer 0.
        CMMainData.GHandle().DBUpdateLayerIndex(layerInfo1);
        CMMainData.GHandle().DBUpdateLayerIndex(layerInfo2);
    }

    //----------------------------------------------------------
    //向上移动图层
    //----------------------------------------------------------
    private void OnClick_Button_LayerUp(String event, Object sender, Object param)
    {
        // Layer 0 cannot be moved, and layer 1 cannot move up into it; the other layers swap with
        // the one below.
        if(m_FRMEdit.m_LayerID == 0)
        {
            m_FRMEdit.m_FrameTips.ShowTips("FRAME_EDIT_INFO4");
            return ;
        }

        //最底层无法移动
        if(m_FRMEdit.m_LayerID == 1)
        {
            return ;
        }

        //移动图层位置
        ChangeLayerIndex(m_FRMEdit.m_LayerID, m_FRMEdit.m_LayerID - 1);

        // m_LayerID follows the moved layer, so the list keeps showing the same pictures and is
        // not reloaded.
        m_FRMEdit.m_LayerID--;

        m_VLabelLayer.vSetText(String.format(Locale.CHINA,"图层 %d",(m_FRMEdit.m_LayerID + 1)));

        ShowPicImage();
    }

    //----------------------------------------------------------
    //向下移动图层
    //----------------------------------------------------------
    private void OnClick_Button_LayerDown(String event, Object sender, Object param)
    {
        // Same as OnClick_Button_LayerUp in the other direction; layer 3 is the highest a layer
        // can reach here.
        if(m_FRMEdit.m_LayerID == 0)
        {
            m_FRMEdit.m_FrameTips.ShowTips("FRAME_EDIT_INFO4");
            return ;
        }

        //最顶层无法移动
        if(m_FRMEdit.m_LayerID == 3)
        {
            return ;
        }

        //移动图层位置
        ChangeLayerIndex(m_FRMEdit.m_LayerID, m_FRMEdit.m_LayerID + 1);

        m_FRMEdit.m_LayerID++;

        m_VLabelLayer.vSetText(String.format(Locale.CHINA,"图层 %d",(m_FRMEdit.m_LayerID + 1)));

        ShowPicImage();
    }

    //----------------------------------------------------------------------------
    //关闭插入图框界面的事件
    private void OnClose_FramePhoto(String event, Object sender, Object param)
    {
        // Same deferral as the copy: the work runs in OnDo_FramePhoto from a timer callback while
        // the waiting frame is shown.
        CRMainTimer.vCreateTimer(100, new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String event, Object sender, Object param)
            {
                OnDo_FramePhoto(event, sender, param);
            }
        },null);

        if(m_FRMWaiting == null)
        {
            m_FRMWaiting = new FRMWaiting(m_FRMEdit);
        }

        m_FRMWaiting.ShowWaiting(true);
    }
    //----------------------------------------------------------------------------
    //关闭插入图框界面的事件
    private void OnDo_FramePhoto(String event, Object sender, Object param)
    {
        // Reads the images picked in the photo frame; with none, the waiting frame is simply
        // closed.
        ArrayList<CMImageURL> arrImage = m_FRMPhoto.GetSelectImageURL();

        if(arrImage.size() <= 0)
        {
            m_FRMWaiting.ShowWaiting(false);
            return ;
        }

        // AddPicInfo returns the row it used, so each next image goes right after the previous
        // one; the first call passes -1. Example: if the first image lands at 4, addPos becomes 5
        // and the next image lands there.
        int addPos = -1;
        for(CMImageURL imgURL:arrImage)
        {
            Bitmap tempBitmap =  GetPhotoBitmap(imgURL.m_Path,imgURL.m_Width,imgURL.m_Height);

            addPos = m_FRMEdit.m_TEditPicList.AddPicInfo(tempBitmap,addPos) + 1;
        }

        // Duration, picture order and edit flag are saved to the database once after all images
        // are added, not per image.
        m_PrjInfo.UpdateDuration();

        CMMainData.GHandle().DBUpdatePicOrderIndex(m_PrjInfo);
        CMMainData.GHandle().DBUpdatePrjDuration(m_PrjInfo);

        m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_PIC;
        CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

        m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);

        m_FRMEdit.m_TEditParam.ShowPrjInfo();

        // addPos - 1 is the row of the last added image, which becomes the selection.
        if(addPos > 0)
        {
            m_FRMEdit.SelectPicInfo(addPos - 1);
        }

        m_FRMWaiting.ShowWaiting(false);
    }

    //-------------------------------------------------------------------------------
    //得到图片数据
    private Bitmap GetPhotoBitmap(String path,int pathW,int pathH)
    {
        // Decodes the file scaled down by a sample size taken from the source width divided by the
        // width of the rectangle vGetMinAspectRectF returns for the source and camera sizes.
        BitmapFactory.Options opt = new BitmapFactory.Options();

        //按最大缩放比例计算，需要适合即可
        opt.inSampleSize = pathW / (int)CRImageLoader.vGetMinAspectRectF(pathW, pathH,CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT).width();

        // BitmapFactory treats a sample size below 1 as 1 and rounds others down to a power of 2.
        // Example: width 4000 over a fitted width of 1280 gives 3, decoded as 2, so the bitmap
        // comes out 2000 wide. decodeFile returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path,opt);
    }

    //-------------------------------------------------------------------------------
}
