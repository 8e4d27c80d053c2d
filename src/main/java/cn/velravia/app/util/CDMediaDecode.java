/*
 * Decodes one track of a media file sample by sample. CreateDecode opens the file through
 * CDMediaExtractor, selects the first track whose MIME starts with TrackType and starts a decoder
 * configured from that track's format. Each DoSample call reads one sample, queues it into the
 * codec, then drains decoded output into m_OutputData until the codec reports nothing ready,
 * reports end of stream, or fails. On success m_OutputData is rewound to position 0 for the
 * caller. The extractor, codec and output buffer are all created in CreateDecode and must exist
 * before any other method runs.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CDMediaDecode extends CDMediaCodec
{
  protected CDMediaExtractor m_MediaExtractor;
  /**
   * Set on the first output-format change; a second format change in this object's lifetime makes
   * OutputSampleData return false.
   */
  protected boolean m_IsConfigChange;
  /**
   * True when the last OutputSampleData call found no buffer ready or saw end of stream on a
   * non-config buffer; this ends the drain loop.
   */
  protected boolean m_IsOutputDone;
  protected CDByteBuffer m_OutputData;

  protected long m_SampleTime;

  public CDMediaDecode()
  {
    super();
    m_MediaExtractor=null;
    m_IsConfigChange=false;
    m_IsOutputDone=false;
    m_OutputData=null;
    m_SampleTime=0;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  final public boolean IsOutputDone()
  {
    return(m_IsOutputDone);
  }
  final public CDByteBuffer GetOutputData()
  {
    return(m_OutputData);
  }
  final public long GetSampleTime()
  {
    return(m_SampleTime);
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  public int CreateDecode(String mMediaFile,String TrackType)
  {
    m_MediaExtractor=new CDMediaExtractor();
    m_MediaExtractor.CreateExtractor();
    m_MediaExtractor.SetMediaFile(mMediaFile,TrackType);
    m_MediaFormat=m_MediaExtractor.GetTrackFormat();
    m_MediaType=m_MediaFormat.getString(MediaFormat.KEY_MIME);
    m_BufferInfo=new MediaCodec.BufferInfo();
    m_OutputData=new CDByteBuffer(10);
    try
    {
      m_MediaCodec=MediaCodec.createDecoderByType(m_MediaType);
      m_MediaCodec.configure(m_MediaFormat,null,null,0);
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
  public void ReleaseDecode()
  {
    // Assumes CreateDecode has run, since it calls into the extractor without a null check.
    m_MediaExtractor.ReleaseExtractor();
    m_BufferInfo=null;
    m_MediaFormat=null;
    if(m_MediaCodec!=null)
    {
      m_MediaCodec.stop();
      m_MediaCodec.release();
      m_MediaCodec=null;
    }
  }
  final public void SeekKeyFrame(long pos)
  {
    m_MediaExtractor.SeekKeyFrame(pos);
  }
  final public int InputSampleData()
  {
    // The extractor reads one sample into its own buffer at offset 0 and advances. A result of 0
    // or below, for example at the end of the track, skips the decode input.
    int len=m_MediaExtractor.ReadSampleData();
    if(len>0)
    {
      MediaCodec.BufferInfo info=m_MediaExtractor.GetBufferInfo();
      ByteBuffer buffer=m_MediaExtractor.GetSampleBuffer();
      m_SampleTime=m_MediaExtractor.GetSampleTime();
      InputFrameData(m_SampleTime,buffer.array(),info.offset,info.size);
    }
    return(len);
  }
  public boolean OutputSampleData()
  {
    // Any negative index other than a format change marks the output done, so buffers-changed and
    // try-again-later both end the current drain.
    m_IsOutputDone=false;
    boolean isOK=true;
    int index=GetOutputBufferData();
    if(index<0)
    {
      //index<0没有数据，或者其他情况
      if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
      {
        m_MediaCodec.getOutputFormat();
        CDLog._td("DECODE: INFO_OUTPUT_FORMAT_CHANGED=%d",index);
        if(m_IsConfigChange)
        {
          CDLog._td("DECODE: INFO_OUTPUT_FORMAT_CHANGED repeat");
          isOK=false;
        }
        else
        {
          m_IsConfigChange=true;
        }
      }
      else
      {
        m_IsOutputDone=true;
      }
    }
    else
    {
      ByteBuffer buffer=GetOutputBuffer(index);
      if(buffer==null)
      {
        CDLog._td("DECODE: OutputBuffer[%d] null",index);
        isOK=false;
      }
      else
      {
        // Config buffers never set done, so only a real media buffer flagged end-of-stream can end
        // the drain through this path.
        if((m_BufferInfo.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0)
        {
          m_IsOutputDone=(m_BufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
        }
        if(m_BufferInfo.size>0)
        {
          buffer.position(m_BufferInfo.offset);
          buffer.limit(m_BufferInfo.offset+m_BufferInfo.size);
          // The payload between offset and offset+size is copied into m_OutputData's backing array
          // at its current position once AddLength has made room for it.
          m_OutputData.AddLength(m_BufferInfo.size,true);
          buffer.get(m_OutputData.GetBuffer(),m_OutputData.GetPosition(),m_BufferInfo.size);
        }
        // Every dequeued output buffer is released here, including config and empty ones, so the
        // codec can reuse it.
        ReleaseOutputBufferData(index);
      }
    }
    return(isOK);
  }
  public boolean OutputDecodeData()
  {
    int count=0;
    boolean isOK=true;
    // Each drain starts from an empty m_OutputData, so it holds only the output produced for the
    // current sample.
    m_OutputData.Clear();
    // Stops on the first done signal, on failure, or after CDInc.MAX_LOOP_COUNT calls; reaching
    // the cap still counts as success.
    while(count<CDInc.MAX_LOOP_COUNT)
    {
      if(OutputSampleData())
      {
        if(m_IsOutputDone)
        {
          break;
        }
      }
      else
      {
        isOK=false;
        break;
      }
      count++;
    }
    if(isOK)
    {
      m_OutputData.SetPosition(0);
    }
    return(isOK);
  }
  public boolean DoSample()
  {
    boolean isOK=true;
    // Returns false when the extractor produced no sample, so the caller can treat this as the end
    // of the track.
    int len=InputSampleData();
    if(len>0)
    {
      isOK=OutputDecodeData();
    }
    else
    {
      isOK=false;
    }
    return(isOK);
  }
}
