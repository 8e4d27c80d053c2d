/*
 * Fades one or more views between two alpha values at the same time, using a single AnimatorSet
 * whose duration is the constructor's delay. vStart either plays the set or, when the duration is
 * zero or no targets were added, reports "end" at once. m_IsStop tracks the run state. vStop
 * cancels the set and marks it stopped, so the end listener skips the callback. The "end" callback
 * is sent through IDEventHandler with the name and the tag given to vStart.
 */
package cn.velravia.app.frame.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import cn.velravia.app.inc.IDEventHandler;

import java.util.ArrayList;
import java.util.Collection;

// alpha animation
public class CRAniAlpha {
    public Object v_Tag;
    public String v_Name;

    /**
     * Used as the duration of every animation in the set, not as a start delay.
     */
    private long m_Delay = 0;
    private IDEventHandler m_Callback;

    private Collection<Animator> m_ListAni = new ArrayList<Animator>();
    private AnimatorSet m_AniSet = new AnimatorSet();
    /**
     * True whenever no fade is in progress; vStart refuses to run while it is false.
     */
    private boolean m_IsStop = true;


    public CRAniAlpha(String name,long delay) {
        v_Name = name;
        m_Delay = delay;
        m_AniSet.setDuration(m_Delay);
    }

    public final void vSetCallback(IDEventHandler pvCallback) {
        m_Callback = pvCallback;
    }

    public final void vAddTarget(View pvView,float p1,float p2) {
        // The "Alpha" property animates the view's alpha from p1 to p2, for example 0 to 1 for a
        // fade-in, played once.
        ObjectAnimator lvAni = ObjectAnimator.ofFloat(pvView,"Alpha", p1, p2);
        lvAni.setRepeatCount(0);
        m_ListAni.add(lvAni);
    }

    public final boolean vIsStop() {
        return m_IsStop;
    }

    public final boolean vIsRunning() {
        return m_AniSet.isRunning();
    }

    public boolean vStart(IDEventHandler pvCallback,Object pvTag) {
        if(!m_IsStop) {
            return false;
        }
        if(m_AniSet.isRunning()) {
            return false;
        }
        // Clears any leftover state of the set before it is rebuilt and replayed.
        m_AniSet.cancel();
        // A null argument keeps the callback from vSetCallback or from an earlier start.
        if(pvCallback!=null) {
            m_Callback = pvCallback;
        }
        v_Tag = pvTag;
        if(m_Delay>0 && m_ListAni.size()>0) {
            m_AniSet.playTogether(m_ListAni);
            // Drops the previous run's listener so a replay does not report "end" twice.
            m_AniSet.removeAllListeners();
            m_AniSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // After vStop, cancel() also triggers onAnimationEnd; the flag suppresses the
                    // "end" callback in that case.
                    if(m_IsStop) {
                        return;
                    }
                    if(m_Callback!=null) {
                        m_Callback.onCallback(CRAniAlpha.this,v_Name,"end",0,v_Tag,null);
                    }
                    m_IsStop = true;
                }

                @Override
                public void onAnimationCancel(Animator a) {
                    m_IsStop = true;
                }

                @Override
                public void onAnimationRepeat(Animator a) {
                }

                @Override
                public void onAnimationStart(Animator a) {
                }
            });
            try {
                m_AniSet.start();
                // Marked as running only after start() succeeds; if it throws, the flag stays true
                // and vStart returns false.
                m_IsStop = false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // With zero duration or no targets the "end" callback fires synchronously, before
            // vStart returns true.
            if(m_Callback!=null) {
                m_Callback.onCallback(this,v_Name,"end",0,v_Tag,null);
            }
            m_IsStop = true;
            return true;
        }
    }

    public void vStop() {
        // Set before cancel so the end listener, which runs during cancel, sees the stop and stays
        // silent.
        m_IsStop = true;
        m_AniSet.cancel();
    }

}
