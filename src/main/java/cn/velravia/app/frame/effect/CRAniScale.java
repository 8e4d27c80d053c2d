/*
 * Scales one or more views uniformly by animating ScaleX and ScaleY together through a single
 * AnimatorSet, using the constructor's delay as the duration. vStart plays the set and sends "end"
 * to the callback from its end listener. When the duration is zero or no targets were added, it
 * sends "end" at once. m_IsRunning blocks a second start until the current run ends.
 */
package cn.velravia.app.frame.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import cn.velravia.app.inc.IDEventHandler;

import java.util.ArrayList;
import java.util.Collection;

// 缩放动画
public class CRAniScale {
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


    public CRAniScale(String name,long delay) {
        v_Name = name;
        m_Delay = delay;
        m_AniSet.setDuration(m_Delay);
    }

    public final void vAddTarget(View pvView,float p1,float p2) {
        // Each target adds two animators, ScaleX and ScaleY, with the same range, for example 1 to
        // 1.5 for a 50% grow.
        ObjectAnimator lvAni = ObjectAnimator.ofFloat(pvView,"ScaleX", p1, p2);
        lvAni.setRepeatCount(0);
        m_ListAni.add(lvAni);
        lvAni = ObjectAnimator.ofFloat(pvView,"ScaleY", p1, p2);
        lvAni.setRepeatCount(0);
        m_ListAni.add(lvAni);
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
                        m_Callback.onCallback(CRAniScale.this,v_Name,"end",0,v_Tag,null);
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
            // With zero duration or no targets, "end" is delivered synchronously and vStart still
            // returns true.
            if(m_Callback!=null) {
                m_Callback.onCallback(this,v_Name,"end",0,v_Tag,null);
            }
            m_IsRunning = false;
            return true;
        }
    }
}
