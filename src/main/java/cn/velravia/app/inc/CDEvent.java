/*
 * A registry of callbacks keyed by a (name, type) pair, searched linearly in registration order.
 * addEvent inserts or overwrites an entry, and removeEvent and clear drop entries. dispatchEvent
 * calls either every registered handler or the one matching a pair, passing along the stored ID
 * and tag together with the sender and data given at dispatch.
 */
package cn.velravia.app.inc;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 功能描述：事件管理
 */
public class CDEvent
{
    // 事件定义
    public class CDEventObject
    {
        // 事件名称
        public String m_Name;
        // 事件类型
        public String m_Type;
        // 事件参数
        public int m_EventID;
        // 事件参数
        public Object m_Tag;
        // 事件回调处理
        public IDEventHandler m_Handler;
    }

    // 注册的事件
    public ArrayList<CDEventObject> m_ListEvent = new ArrayList<CDEventObject>();

    public CDEventObject getEventObject(String vName, String vType)
    {
        for (CDEventObject tEvent : m_ListEvent)
        {
            // TextUtils.equals matches two nulls, so a null name or type is a valid key.
            if (TextUtils.equals(tEvent.m_Name, vName) && TextUtils.equals(tEvent.m_Type, vType))
            {
                return tEvent;
            }
        }
        return null;
    }

    /**
     * Returns true when an entry for the pair already existed and its ID, tag and handler were
     * replaced in place, keeping its position in the dispatch order, and false when a new entry
     * was appended.
     */
    public boolean addEvent(String vName, String vType, int vEventID, Object vTag, IDEventHandler vHandler)
    {
        boolean tExit = false;

        CDEventObject tEvent = getEventObject(vName, vType);
        if (tEvent != null)
        {
            tExit = true;
        }

        if (tExit == false)
        {
            tEvent = new CDEventObject();
            tEvent.m_Name = vName;
            tEvent.m_Type = vType;

            m_ListEvent.add(tEvent);
        }

        tEvent.m_EventID = vEventID;
        tEvent.m_Tag = vTag;
        tEvent.m_Handler = vHandler;

        return tExit;
    }

    public boolean removeEvent(String vName, String vType)
    {
        CDEventObject tEvent = getEventObject(vName, vType);
        if (tEvent == null)
        {
            return false;
        }
        return m_ListEvent.remove(tEvent);
    }

    public void clear()
    {
        m_ListEvent.clear();
    }

    // 事件派发，针对所有注册
    public void dispatchEvent(Object vSender, Object vData)
    {
        // Handlers are called in registration order; each receives its own stored name, type, ID
        // and tag.
        for (CDEventObject tEvent : m_ListEvent)
        {
            tEvent.m_Handler.onCallback(vSender, tEvent.m_Name, tEvent.m_Type, tEvent.m_EventID, tEvent.m_Tag, vData);
        }
    }

    // 事件派发，针对一个注册
    public boolean dispatchEvent(Object vSender, String vName, String vType, Object vData)
    {
        // Returns false and calls nothing when no entry matches the pair.
        boolean tResult = false;
        CDEventObject tEvent = getEventObject(vName, vType);
        if (tEvent != null)
        {
            tResult = true;
        }
        if (tResult)
        {
            tEvent.m_Handler.onCallback(vSender, tEvent.m_Name, tEvent.m_Type, tEvent.m_EventID, tEvent.m_Tag, vData);
        }
        return tResult;
    }
}
