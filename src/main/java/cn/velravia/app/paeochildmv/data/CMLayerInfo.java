/*
 * Holds the ordered pictures of one layer and lays them out on a timeline. UpdateDuration gives
 * each picture a 1-based order index and a start time equal to the sum of the spans before it, and
 * it returns the total.
 */
package cn.velravia.app.paeochildmv.data;

import java.util.ArrayList;

/**
 *
 * CMLayerInfo
 */

public class CMLayerInfo {

    public int m_LayerID;
    public ArrayList<CMPicInfo> m_ListPic;

    public CMLayerInfo() {
        m_ListPic = new ArrayList<>();
    }

    // -- 更新时间轴
    public int UpdateDuration( int _defaultSpan ) {
        // Example with a default of 1000 and spans 0, 500, 0: the start times are 0, 1000 and
        // 1500, and the result is 2500, because a span of 0 or less uses the default.
        int _OrderIndex = 0, _OrderTimer = 0;
        for (CMPicInfo pic:m_ListPic ) {
            _OrderIndex ++;
            pic.m_OrderIndex = _OrderIndex;

            pic.m_OrderTime = _OrderTimer;
            if( pic.m_TimeSpan <= 0 ) {
                _OrderTimer += _defaultSpan; // 使用默认值
            }
            else {
                _OrderTimer += pic.m_TimeSpan;
            }
        }
        return _OrderTimer;
    }

    // -- 查询图片位置
    public final int GetPicIndex( CMPicInfo pic ) {
        return m_ListPic.indexOf(pic);
    }

    // -- 随机索引图片
    public final CMPicInfo GetPicInfo( int index ) {
        return m_ListPic.get(index);
    }

    // -- 交换图片
    public final void ExchagePicInfoIndex(int oldIndex, int newIndex) {
        // Both get calls run before either set, so an out-of-range index throws with the list
        // unchanged; equal indexes leave it as it was.
        CMPicInfo _old_pic = m_ListPic.get(oldIndex);
        CMPicInfo _new_pic = m_ListPic.get(newIndex);

        m_ListPic.set(oldIndex, _new_pic);
        m_ListPic.set(newIndex, _old_pic);
    }

}
