/*
 * Combines two packed 32-bit images into one output through a RenderScript kernel, with the second
 * image placed at offset (posX, posY). The context and script are created once per instance.
 * StartRs keeps three U32 allocations keyed on the pixel count. It binds the two inputs to the
 * script as globals and launches the kernel over the output allocation only. RefRelease frees
 * everything, and no StartRs call may follow it.
 */
package cn.velravia.app.util.images;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

//图像透明处理

public class CDImageAlphaRs
{
    private RenderScript  m_RenderScript;
    private ScriptC_EORSImageAlpha    m_ScriptC;
    
    private Allocation   m_Alloc0;
    private Allocation   m_Alloc1;
    /**
     * The kernel writes into this allocation. m_Alloc0 and m_Alloc1 are reached through script
     * globals rather than as forEach inputs.
     */
    private Allocation   m_AllocT;

    /**
     * Holds the pixel count of the current allocations and starts at 0. The first call must
     * therefore have a non-zero imgW*imgH, or the allocations are never created.
     */
    private int          m_BufferSize;
    private int          m_DataLength;
    
    public CDImageAlphaRs(Context ctx)
    {
        m_RenderScript = RenderScript.create(ctx);

        m_ScriptC = new ScriptC_EORSImageAlpha(m_RenderScript);
    }
    
    public void RefRelease()
    {
        if (m_Alloc0 != null)
        {
            m_Alloc0.destroy();
            m_Alloc0 = null;
        }

        if (m_Alloc1 != null)
        {
            m_Alloc1.destroy();
            m_Alloc1 = null;
        }

        if (m_AllocT != null)
        {
            m_AllocT.destroy();
            m_AllocT = null;
        }
        
        if (m_ScriptC != null)
        {
            m_ScriptC.destroy();
            m_ScriptC = null;
        }
        
        // The context is destroyed last, after the allocations and the script that were made from
        // it.
        if (m_RenderScript != null)
        {
            m_RenderScript.destroy();
            m_RenderScript = null;
        }
    }
    
    //输入：   第一张图p1，第二张图p2
    //输出：   合并图pM
    public void StartRs(final int imgW,             //目标图像宽
                        final int imgH,             //目标图像高
                        final int[] inP1,           //输入图1
                        final int[] inP2,           //输入图2
                        final int posX,             //图2的X起始坐标[0,width]
                        final int posY,             //图2的Y起始坐标[0,height]
                        final int[] outM)           //输出图像内存块
    {
        // Example: 100x50 and then 50x100 both give 5000, so the second call reuses the 1D
        // allocations unchanged. The product is an int and must not overflow.
        final int newSize = imgW * imgH;
        // An image of the same size reuses the current allocations; any other size replaces all
        // three, as the copies in and out need arrays of the allocation's length.
        if (newSize != m_BufferSize)
        {
            m_BufferSize = newSize;
            
            if (m_Alloc0 != null)
            {
                m_Alloc0.destroy();
            }
            
            if (m_Alloc1 != null)
            {
                m_Alloc1.destroy();
            }
            
            if (m_AllocT != null)
            {
                m_AllocT.destroy();
            }

            m_Alloc0 = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), m_BufferSize);
            m_Alloc1 = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), m_BufferSize);
            m_AllocT = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), m_BufferSize);
            
            // Rebinding is needed only here, because the old allocations were just destroyed.
            // Same-size calls keep the existing binding.
            m_ScriptC.set_GTInput0(m_Alloc0);
            m_ScriptC.set_GTInput1(m_Alloc1);
        }
        
        //数据的长度
        m_DataLength = newSize;
        
        //外部变量
        m_ScriptC.set_GTWidth(imgW);
        m_ScriptC.set_GTHeight(imgH);
        m_ScriptC.set_GTPosX(posX);
        m_ScriptC.set_GTPosY(posY);
        
        //设入数据
        m_Alloc0.copyFrom(inP1);
        // Each array is copied whole into or out of an allocation of imgW*imgH elements.
        m_Alloc1.copyFrom(inP2);

        //启动运行
        m_ScriptC.forEach_root(m_AllocT);

        //接收数据
        m_AllocT.copyTo(outM);
    }
}
