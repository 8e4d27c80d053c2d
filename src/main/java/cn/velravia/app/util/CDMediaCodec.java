/*
 * Wraps an Android MediaCodec with the buffer plumbing that the decoder and encoder subclasses
 * share. A subclass creates and starts m_MediaCodec and m_BufferInfo. After that, InputFrameData
 * queues one frame into a dequeued input buffer, and GetOutputBufferData dequeues one output
 * buffer whose non-negative index must be handed back to ReleaseOutputBufferData. Below Lollipop
 * the input and output buffer arrays are cached at creation and refreshed when the codec reports
 * changed output buffers; from Lollipop on, each buffer is fetched by index from the codec. The
 * static SetFlags turns extractor sample flags into BufferInfo flags, and GetCodecInfo searches
 * the installed codecs by role, MIME type and color format while logging every format it sees.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;

import java.nio.ByteBuffer;

public class CDMediaCodec
{
  public static final int MAX_BUFFER_SIZE=1024000;
  /**
   * Default wait for each dequeue call, in microseconds as MediaCodec's dequeue methods take it,
   * so 100000 is 100 ms per attempt.
   */
  public static final long TIME_OUT=100000;
  
  /**
   * Null until a subclass create method succeeds; the subclass release methods stop it, release it
   * and set it back to null.
   */
  public MediaCodec m_MediaCodec;
  public String m_MediaType;
  public MediaFormat m_MediaFormat;
  
  /**
   * One instance is reused for every dequeueOutputBuffer call, so after GetOutputBufferData it
   * describes only the most recently dequeued buffer.
   */
  protected MediaCodec.BufferInfo m_BufferInfo;
  /**
   * Filled only below Lollipop, where buffers are reached through these arrays by index instead of
   * through getInputBuffer and getOutputBuffer.
   */
  protected ByteBuffer[] m_InputBuffers;
  protected ByteBuffer[] m_OutputBuffers;
  
  /**
   * Applied to both dequeueInputBuffer and dequeueOutputBuffer.
   */
  protected long m_TimeOut;
  
  protected int m_InputPosition;
  
  public CDMediaCodec()
  {
    this.m_MediaCodec=null;
    this.m_MediaType=null;
    this.m_MediaFormat=null;
    this.m_BufferInfo=null;
    this.m_InputBuffers=null;
    this.m_OutputBuffers=null;
    this.m_TimeOut=TIME_OUT;
    this.m_InputPosition=0;
  }
  
  /**
   * Sets only the timeout; every other field keeps the Java default of null or 0, which matches
   * what the no-argument constructor assigns.
   */
  public CDMediaCodec(long timeOut)
  {
    this.m_TimeOut=timeOut;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  final public MediaCodec.BufferInfo GetBufferInfo()
  {
    return(m_BufferInfo);
  }
  final public MediaFormat GetMediaFormat()
  {
    return(m_MediaFormat);
  }
  
  @SuppressWarnings("WeakerAccess")
  final public static void SetFlags(MediaCodec.BufferInfo info,int sampleFlags)
  {
    info.flags=0;
    if((sampleFlags&MediaExtractor.SAMPLE_FLAG_SYNC)==MediaExtractor.SAMPLE_FLAG_SYNC)
    {
      info.flags|=MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    }
    if((sampleFlags&MediaExtractor.SAMPLE_FLAG_SYNC)==MediaExtractor.SAMPLE_FLAG_SYNC)
    {
      info.flags|=MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    }
    // An encrypted sample has no BufferInfo flag; it is not codec config.
    if((sampleFlags&MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME)==MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME)
    {
      info.flags|=MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
    }
  }
  @SuppressWarnings("WeakerAccess")
  public MediaCodecInfo GetCodecInfo(String MimeType, int color, boolean isEncoder)
  {
    MediaCodecInfo info=null;
    MediaCodecList iCodecList=new MediaCodecList(MediaCodecList.ALL_CODECS);
    MediaCodecInfo[] InfoList=iCodecList.getCodecInfos();
    for(MediaCodecInfo info0:InfoList)
    {
      boolean encoder=info0.isEncoder();
      String[] TypeList=info0.getSupportedTypes();
      for(String type:TypeList)
      {
        CDLog._td("MEDIACODEC: [%s] %s", info0.getName(), type);
        MediaCodecInfo.CodecCapabilities iCodecCap = info0.getCapabilitiesForType(type);
        int[] colorList=iCodecCap.colorFormats;
        for(int iColor:colorList)
        {
          // Logs every color format of every codec, not only the matching ones, so one call lists
          // all formats the device reports.
          OutputColorFormat(iColor);
          if(encoder==isEncoder&&type.equalsIgnoreCase(MimeType)&&iColor==color)
          {
            // There is no break here, so a later match overwrites an earlier one and the last
            // matching codec in list order is returned.
            info=info0;
          }
        }
      }
    }
    return(info);
  }
  /**
   * Logs the platform name of a color format for debugging. It changes no state and has no effect
   * on codec selection.
   */
  private void OutputColorFormat(int iColor)
  {
    switch(iColor)
    {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatMonochrome:
        //表示由1个字节的8个比特表示
        CDLog._td("MEDIACODEC: COLOR_FormatMonochrome = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332:
        //表示第i个像素点使用一个字节的8个比特分别用R3G3B2表示
        CDLog._td("MEDIACODEC: COLOR_Format8bitRGB332 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format12bitRGB444:
        CDLog._td("MEDIACODEC: COLOR_Format12bitRGB444 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB4444:
        CDLog._td("MEDIACODEC: COLOR_Format16bitARGB4444 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB1555:
        CDLog._td("MEDIACODEC: COLOR_Format16bitARGB1555 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
        CDLog._td("MEDIACODEC: COLOR_Format16bitRGB565 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitBGR565:
        CDLog._td("MEDIACODEC: COLOR_Format16bitBGR565 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitRGB666:
        //表示第i个像素点使用3个字节的24个比特用R6G6B6表示
        CDLog._td("MEDIACODEC: COLOR_Format18bitRGB666 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitARGB1665:
        CDLog._td("MEDIACODEC: COLOR_Format18bitARGB1665 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format19bitARGB1666:
        //表示第i个像素点使用3个字节的24个比特A1R6G6B6表示
        CDLog._td("MEDIACODEC: COLOR_Format19bitARGB1666 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
        //表示第i个像素点使用3个字节的24个比特R8G8B8表示
        CDLog._td("MEDIACODEC: COLOR_Format24bitRGB888 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888:
        //表示第i个像素点使用3个字节的24个比特B8G8R8表示
        CDLog._td("MEDIACODEC: COLOR_Format24bitBGR888 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1887:
        //表示第i个像素点使用3个字节的24个比特A1R8G8B7表示
        CDLog._td("MEDIACODEC: COLOR_Format24bitARGB1887 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format25bitARGB1888:
        //由于第i个像素点使用4个字节的25个比特表示
        CDLog._td("MEDIACODEC: COLOR_Format25bitARGB1888 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
        //表示第i个像素点使用4个字节的32个比特B8G8R8A8表示
        CDLog._td("MEDIACODEC: COLOR_Format32bitBGRA8888 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
        //表示第i个像素点使用4个字节的32个比特A8R8G8B8表示
        CDLog._td("MEDIACODEC: COLOR_Format32bitARGB8888 = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV411Planar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV411PackedPlanar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        //表示由一个或者多个字节的比特YUV按照palnar的格式存放,Y的高度，宽度和一帧图像的高度，宽度一致，U是Y的高度宽度的1/4，V和U相同
        CDLog._td("MEDIACODEC: COLOR_FormatYUV420Planar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV420PackedPlanar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        //Y以8bit的字节的精度array的方式存放，但是UV交错interleaved以array方式存放,如果是YV，就是应该是VU排列
        CDLog._td("MEDIACODEC: COLOR_FormatYUV420SemiPlanar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV422Planar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV422PackedPlanar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
        //Y以8bit的字节的精度array的方式存放，但是UV交错interleaved以array方式存放，如果是YV，就是应该是VU排列
        CDLog._td("MEDIACODEC: COLOR_FormatYUV422SemiPlanar = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
        CDLog._td("MEDIACODEC: COLOR_FormatYCbYCr = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
        CDLog._td("MEDIACODEC: COLOR_FormatYCrYCb = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY:
        CDLog._td("MEDIACODEC: COLOR_FormatCbYCrY = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY:
        CDLog._td("MEDIACODEC: COLOR_FormatCrYCbY = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved:
        CDLog._td("MEDIACODEC: COLOR_FormatYUV444Interleaved = %d",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888:
        //表示第i个像素点使用4个字节的32个比特A8B8G8R8表示
        CDLog._td("MEDIACODEC: COLOR_Format32bitABGR8888 = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
        //支持以surface的格式作为输入
        CDLog._td("MEDIACODEC: COLOR_FormatSurface = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
        CDLog._td("MEDIACODEC: COLOR_QCOM_FormatYUV420SemiPlanar = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
        //YUV420
        CDLog._td("MEDIACODEC: COLOR_TI_FormatYUV420PackedSemiPlanar = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
        //支持YUV420格式
        CDLog._td("MEDIACODEC: COLOR_FormatYUV420Flexible = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
        //支持YUV422格式
        CDLog._td("MEDIACODEC: COLOR_FormatYUV422Flexible = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible:
        //支持YUV444格式
        CDLog._td("MEDIACODEC: COLOR_FormatYUV444Flexible = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible:
        //支持RGB格式
        CDLog._td("MEDIACODEC: COLOR_FormatRGBFlexible = 0x%08X",iColor);
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible:
        //支持RGBA格式
        CDLog._td("MEDIACODEC: COLOR_FormatRGBAFlexible = 0x%08X",iColor);
        break;
      default:
        //厂商自定义格式
        if((iColor&0x7F000000)==0x7F000000)
        {
          CDLog._td("MEDIACODEC: COLOR_Format = 0x%08X", iColor);
        }
        else
        {
          CDLog._td("MEDIACODEC: COLOR_Format = %d", iColor);
        }
        break;
    }
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  final public void ResetOutputBuffer()
  {
    // From Lollipop on, output buffers are fetched per index, so only the older cached array needs
    // refreshing.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
    {
      m_OutputBuffers=m_MediaCodec.getOutputBuffers();
    }
  }
  final public ByteBuffer GetInputBuffer(int index)
  {
    ByteBuffer buffer=null;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
    {
      // From Lollipop the codec returns the buffer for the index. Below it, the cached array is
      // used, so CreateDecode or CreateEncode must have filled m_InputBuffers before this runs.
      buffer=m_MediaCodec.getInputBuffer(index);
    }
    else
    {
      buffer=m_InputBuffers[index];
    }
    return(buffer);
  }
  final public ByteBuffer GetOutputBuffer(int index)
  {
    ByteBuffer buffer=null;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
    {
      // Same split as GetInputBuffer; below Lollipop it relies on m_OutputBuffers, which
      // ResetOutputBuffer keeps current after a buffers-changed signal.
      buffer=m_MediaCodec.getOutputBuffer(index);
    }
    else
    {
      buffer=m_OutputBuffers[index];
    }
    return(buffer);
  }
  /**
   * Returns false only when no input buffer could be dequeued within the retries. A negative len
   * queues an empty end-of-stream buffer; otherwise len bytes from data at offset are queued with
   * the given presentation time and no flags.
   */
  public boolean InputFrameData(long time,byte[] data,int offset,int len)
  {
    int index=-1;
    int count=0;
    // Retries up to CDInc.MAX_LOOP_COUNT times, each attempt waiting up to m_TimeOut; with the
    // default timeout each try can block for 100 ms.
    while(count<CDInc.MAX_LOOP_COUNT)
    {
      index=m_MediaCodec.dequeueInputBuffer(m_TimeOut);
      if(index>=0)
      {
        break;
      }
      else
      {
        CDLog._td("MEDIACODEC：dequeueInputBuffer = %d",index);
      }
      count++;
    }
    if(index>=0)
    {
      ByteBuffer buffer=GetInputBuffer(index);
      // Only logs a mismatch between the buffer's current limit and the frame length; the frame is
      // still queued.
      if(buffer.limit()!=len)
      {
        CDLog._td("MEDIA_CODEC: Len %d != %d",buffer.limit(),len);
      }
      // Resets the position to 0 and the limit to the capacity, so the put starts at the front
      // whatever the previous user left behind.
      buffer.clear();
      if(len<0)
      {
        // Presentation time is kept, but the size is 0 and the only flag is end of stream.
        m_MediaCodec.queueInputBuffer(index,0,0,time,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      }
      else
      {
        if(data!=null&&len>0)
        {
          buffer.put(data,offset,len);
          // Rewinds and bounds the buffer to exactly the copied bytes before it is queued with
          // offset 0 and size len.
          buffer.position(0);
          buffer.limit(len);
        }
        // With len 0 the buffer is queued empty and without flags.
        m_MediaCodec.queueInputBuffer(index,0,len,time,0);
      }
      return(true);
    }
    else
    {
      return(false);
    }
  }
  final public int GetOutputBufferData()
  {
    // m_BufferInfo must already exist, because the codec writes the offset, size, time and flags
    // of the dequeued buffer into it.
    int index=m_MediaCodec.dequeueOutputBuffer(m_BufferInfo,m_TimeOut);
    if(index==MediaCodec.INFO_TRY_AGAIN_LATER)
    {
      CDLog._td("MEDIA_CODEC: INFO_TRY_AGAIN_LATER");
    }
    else if(index==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
    {
      // Refreshes the cached output array below Lollipop, so later GetOutputBuffer calls index the
      // codec's new buffers.
      ResetOutputBuffer();
      CDLog._td("MEDIA_CODEC: INFO_OUTPUT_BUFFERS_CHANGED");
    }
    else if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
    {
      //格式变化交给调用者处理
    }
    else
    {
      if(index<0)
      {
        CDLog._td("MEDIA_CODEC: dequeueOutputBuffer=%d",index);
      }
      else
      {
        // Codec-config buffers get their size set to 0, so a caller that copies only when size is
        // above 0, as CDMediaDecode does, skips them.
        if((m_BufferInfo.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0)
        {
          //获取编解码配置信息
          m_BufferInfo.size=0;
        }
      }
    }
    return(index);
  }
  final public void ReleaseOutputBufferData(int index)
  {
    // Passes false, so the buffer goes back to the codec without being rendered to a surface.
    m_MediaCodec.releaseOutputBuffer(index,false);
  }
}
