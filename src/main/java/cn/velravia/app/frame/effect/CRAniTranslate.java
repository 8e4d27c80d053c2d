/*
 * Moves one or more views by fixed pixel offsets, animating their X and Y through a single
 * AnimatorSet whose duration is the constructor's delay. Each target's start position is captured
 * when it is added, so the path runs from that position to the position plus the offset. vStart
 * plays the set and sends "end" from the end listener, or sends "end" at once when the duration is
 * zero or no animators exist. m_IsRunning blocks overlapping starts.
 */
package cn.velravia.app.frame.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import cn.velravia.app.inc.IDEventHandler;

import java.util.ArrayList;
import java.util.Collection;

// 移动动画
public class CRAniTranslate {
    public  Object v_Tag;
    public String v_Name;

    /**
     * Used as the duration of every animation in the set, not as a start delay.
     */
    private long m_Delay = 0;
    private IDEventHandler m_Callback;

    private Collection<Animator> m_ListAni = new ArrayList<Animator>();
    private AnimatorSet m_AniSet = new AnimatorSet();
    private boolean m_IsRunning = false;


    public CRAniTranslate(String name,long delay) {
        v_Name = name;
        m_Delay = delay;
        m_AniSet.setDuration(m_Delay);
    }

    public final void vAddTarget(View pvView,int X,int Y) {
        ObjectAnimator lvAni;
        // An axis with a zero offset gets no animator, so a target added with X = 0 and Y = 0
        // contributes nothing.
        if(X!=0) {
            // The start position is read now, not at vStart; for example, a view at x = 100 with X
            // = 50 animates from 100 to 150, even if it has moved before the start.
            float n = pvView.getX();
            lvAni = ObjectAnimator.ofFloat(pvView, "X", n, n + X);
            lvAni.setRepeatCount(0);
            m_ListAni.add(lvAni);
        }
        if(Y!=0) {
            float n = pvView.getY();
            lvAni = ObjectAnimator.ofFloat(pvView,"Y", n, n + Y);
            lvAni.setRepeatCount(0);
            m_ListAni.add(lvAni);
        }
    }

    public final boolean vIsRunning() {
        return m_IsRunning;
    }

    public boolean vStart(IDEventHandler pvCallback,Object pvTag) {
        if(m_IsRunning) {
            return false;
        }
        // Replaces the callback on every start, so passing null disables the "end" callback for
        // this run.
        m_Callback = pvCallback;
        v_Tag = pvTag;
        if(m_Delay>0 && m_ListAni.size()>0) {
            m_AniSet.playTogether(m_ListAni);
            // Removes the listener from the previous run so "end" is reported only once per start.
            m_AniSet.removeAllListeners();
            m_AniSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator a) {
                    if(m_Callback!=null) {
                        m_Callback.onCallback(CRAniTranslate.this,v_Name,"end",0,v_Tag,null);
                    }
                    // Only onAnimationEnd clears the running flag; the cancel handler leaves it
                    // unchanged.
                    m_IsRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator a) {
                }

                @Override
                public void onAnimationRepeat(Animator a) {
                }

                @Override
                public void onAnimationStart(Animator a) {
                }
            });
            m_AniSet.start();
            m_IsRunning = true;
            return true;
        } else {
            // With zero duration or no animators, "end" is delivered synchronously and vStart
            // still returns true.
            if(m_Callback!=null) {
                m_Callback.onCallback(this,v_Name,"end",0,v_Tag,null);
            }
            m_IsRunning = false;
            return true;
        }
    }
}
