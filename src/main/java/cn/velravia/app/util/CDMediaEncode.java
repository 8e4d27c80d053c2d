/*
 * Creates and releases an encoder on top of the shared CDMediaCodec buffer methods. Frames go in
 * through InputFrameData and come out through GetOutputBufferData and ReleaseOutputBufferData.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;

public class CDMediaEncode extends CDMediaCodec
{
  public CDMediaEncode()
  {
    super();
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  public int CreateEncode(String encodeId,MediaFormat format)
  {
    m_MediaFormat=format;
    m_MediaType=m_MediaFormat.getString(MediaFormat.KEY_MIME);
    m_BufferInfo=new MediaCodec.BufferInfo();
    try
    {
      // A null or empty encodeId lets the platform pick an encoder for the format's MIME type; any
      // other value asks for that exact codec name.
      if(encodeId==null||encodeId.isEmpty())
      {
        m_MediaCodec=MediaCodec.createEncoderByType(m_MediaType);
      }
      else
      {
        m_MediaCodec=MediaCodec.createByCodecName(encodeId);
      }
      // The encode flag is required for an encoder; no surface or crypto object is passed, so
      // input arrives through byte buffers.
      m_MediaCodec.configure(m_MediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
      m_MediaCodec.start();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return(-1);
    }
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
    {
      m_InputBuffers=m_MediaCodec.getInputBuffers();
      m_OutputBuffers=m_MediaCodec.getOutputBuffers();
    }
    return(0);
  }
  public void ReleaseEncode()
  {
    m_BufferInfo=null;
    m_MediaFormat=null;
    if(m_MediaCodec!=null)
    {
      m_MediaCodec.stop();
      m_MediaCodec.release();
      m_MediaCodec=null;
    }
  }
}
