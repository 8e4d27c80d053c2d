/*
 * Runs two RenderScript per-pixel passes over an array-backed IntBuffer of packed 32-bit pixels
 * and writes the results back into the same array. One RenderScript context is created at
 * construction and destroyed by RefRelease, so every StartRs call must come before RefRelease.
 * Each StartRs overload follows the same steps. It builds its own script and two U32 allocations
 * sized by pixels.limit(), then pushes its parameters as script globals. It copies the backing
 * array in, runs the root kernel from input to output, and copies the output back over the
 * caller's pixels.
 */
package cn.velravia.app.util.images;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * 色彩透明度设置（渐变+相对设置+绝对设置）
 * */
public class CDEditColorAlpha
{
    /**
     * Both overloads share this context. It is null after RefRelease, and StartRs then has no
     * context to build scripts on.
     */
    private RenderScript  m_RenderScript;
    private ScriptC_EORSEditColorAlpha1 m_ScriptC1;//渐变
    private ScriptC_EORSEditColorAlpha2 m_ScriptC2;//相对设置+绝对设置
    
    public CDEditColorAlpha(Context ctx)
    {
        super();
        
        m_RenderScript = RenderScript.create(ctx);
    }
    
    public void RefRelease()
    {
        if (m_RenderScript != null)
        {
            m_RenderScript.destroy();
            m_RenderScript = null;
        }
    }
    
    public void StartRs(IntBuffer pixels,                      //输出图像内存块
                        int gtMin1, int gtMin2, int gtMin3,    //渐变最小值：0<=min<=255
                        int gtMax1, int gtMax2, int gtMax3)    //渐变最大值：0<=max<=255，max>min
    {
        // A new script is built on each call, and the field keeps only the latest one.
        m_ScriptC1 = new ScriptC_EORSEditColorAlpha1(m_RenderScript);
        
        //接收数据和返回数据
        Allocation input = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), pixels.limit());
        // Input and output get the same element count, which forEach_root checks before launching.
        Allocation output = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), pixels.limit());
        
        //外部变量
        m_ScriptC1.set_GTMin1(gtMin1);
        m_ScriptC1.set_GTMin2(gtMin2);
        m_ScriptC1.set_GTMin3(gtMin3);
        m_ScriptC1.set_GTMax1(gtMax1);
        m_ScriptC1.set_GTMax2(gtMax2);
        m_ScriptC1.set_GTMax3(gtMax3);

        //设入数据
        ((Buffer) pixels).position(0);     //Buffer缓冲区可能已读取数据，设入前需要将位置重置为0
        // array() needs a buffer backed by a writable int array. The copy takes the whole backing
        // array, not just the span from position to limit.
        input.copyFrom(pixels.array());
        
        //启动运行
        m_ScriptC1.forEach_root(input, output);

        //接收数据
        ((Buffer) pixels).position(0);     //接收前将位置重置为0
        // The caller's array is overwritten in place, so the input pixels are gone after the call.
        output.copyTo(pixels.array());
    }
    
    public void StartRs(IntBuffer pixels,                      //输出图像内存块
                        int gtType,         //运算类型：
                                            //0.无
                                            //10.加法：result = m_GTValue + color.r  
                                            //11.减法：result = m_GTValue - color.r  
                                            //12.乘法：result = m_GTValue * color.r  
                                            //13.除法：result = m_GTValue / color.r
                                            //20.绝对设置：result = color.r = m_GTValue 
                        int gtValue)        //设置的数值，0<=min<=255
    {
        // Same flow as the first overload; only the two globals GTType and GTValue differ.
        m_ScriptC2 = new ScriptC_EORSEditColorAlpha2(m_RenderScript);
        
        //接收数据和返回数据
        Allocation input = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), pixels.limit());
        Allocation output = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), pixels.limit());
        
        //外部变量
        m_ScriptC2.set_GTType(gtType);
        // GTType picks one of the operations listed in the parameter comments, and 0 is listed as
        // no operation.
        m_ScriptC2.set_GTValue(gtValue);

        //设入数据
        ((Buffer) pixels).position(0);     //Buffer缓冲区可能已读取数据，设入前需要将位置重置为0
        input.copyFrom(pixels.array());
        
        //启动运行
        m_ScriptC2.forEach_root(input, output);

        //接收数据
        ((Buffer) pixels).position(0);     //接收前将位置重置为0
        output.copyTo(pixels.array());
    }

}
