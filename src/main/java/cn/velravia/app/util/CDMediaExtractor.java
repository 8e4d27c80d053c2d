/*
 * Wraps an Android MediaExtractor over one local file. CreateExtractor must run first: it
 * allocates the extractor, a reusable 1024000-byte sample buffer and a BufferInfo. SetMediaFile
 * then opens the file and selects one track. After that, ReadSampleData copies one sample at a
 * time into the shared buffer and advances. SplitTrack instead walks every track in turn and
 * writes each video or audio track's format and samples to its own file through CDMMediaDataFile.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.velravia.app.inc.CDLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CDMediaExtractor
{
  /**
   * Every sample is read into a single buffer of this size at offset 0.
   */
  public static final int SAMPLE_BUFFER_SIZE=1024000;
  
  protected MediaExtractor m_Extractor;
  protected MediaCodec.BufferInfo m_BufferInfo;
  protected ByteBuffer m_BufferSample;
  /**
   * Index of the selected track, or -1 when none is selected.
   */
  protected int m_TrackIndex;
  
  protected long m_SampleTime;
  protected long m_Duration;
  
  protected MediaFormat m_TrackFormat;
  
  public CDMediaExtractor()
  {
    this.m_Extractor=null;
    this.m_BufferInfo=null;
    this.m_BufferSample=null;
    this.m_TrackIndex=-1;
    this.m_SampleTime=0;
    this.m_Duration=0;
    this.m_TrackFormat=null;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  final public MediaFormat GetTrackFormat()
  {
    return(m_TrackFormat);
  }
  final public long GetDuration()
  {
    return(m_Duration);
  }

  final public ByteBuffer GetSampleBuffer()
  {
    return(m_BufferSample);
  }
  final public MediaCodec.BufferInfo GetBufferInfo()
  {
    return(m_BufferInfo);
  }
  final public long GetSampleTime()
  {
    return(m_SampleTime);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  public int CreateExtractor()
  {
    m_BufferSample=ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
    m_BufferInfo=new MediaCodec.BufferInfo();
    m_Extractor=new MediaExtractor();
    return(0);
  }
  public void ReleaseExtractor()
  {
    if(m_Extractor!=null)
    {
      m_Extractor.release();
      m_Extractor=null;
    }
  }
  final public void SeekKeyFrame(long pos)
  {
    m_Extractor.seekTo(pos,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
  }
  public int GetTrackIndex(String TrackType)
  {
    // Returns the first track whose MIME starts with TrackType, so a prefix such as "video/" picks
    // the first video track; -1 when none matches.
    int index=-1;
    int count=m_Extractor.getTrackCount();
    for(int i=0;i<count;i++)
    {
      MediaFormat format=m_Extractor.getTrackFormat(i);
      String mime=format.getString(MediaFormat.KEY_MIME);
      if(mime.startsWith(TrackType))
      {
        index=i;
        break;
      }
    }
    return(index);
  }
  /**
   * Returns -1 if the file is missing or unreadable, or has no track of TrackType. A null
   * TrackType opens the file but selects no track.
   */
  public int SetMediaFile(String mFileName,String TrackType)
  {
    File iFile=new File(mFileName);
    if(!iFile.exists())
    {
      CDLog._td("%s no exits",mFileName);
      return(-1);
    }
    
    try
    {
      m_Extractor.setDataSource(mFileName);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return(-1);
    }
    if(TrackType!=null)
    {
      m_TrackIndex=GetTrackIndex(TrackType);
      if(m_TrackIndex>=0)
      {
        m_Extractor.selectTrack(m_TrackIndex);
        m_TrackFormat=m_Extractor.getTrackFormat(m_TrackIndex);
        m_Duration=m_TrackFormat.getLong(MediaFormat.KEY_DURATION);
      }
    }
    else
    {
      m_TrackIndex=-1;
    }
    return(m_TrackIndex);
  }
  final public int ReadSampleData()
  {
    return(ReadSampleData(m_BufferSample,m_BufferInfo));
  }
  /**
   * Returns the sample length, which is 0 or below when no sample is available, in which case
   * info, the time and the read position are left as they were.
   */
  final public int ReadSampleData(ByteBuffer buffer,MediaCodec.BufferInfo info)
  {
    int len=0;
    len=m_Extractor.readSampleData(buffer,0);
    if(len>0)
    {
      buffer.limit();
      m_SampleTime=m_Extractor.getSampleTime();
      int sampleFlags=m_Extractor.getSampleFlags();
      // The sample always starts at offset 0, so info.size equals the returned length.
      info.set(0,len,m_SampleTime,0);
      CDMediaCodec.SetFlags(info,sampleFlags);
      // Advancing after each read means the next call returns the following sample of the selected
      // track.
      m_Extractor.advance();
    }
    return(len);
  }
  public int SplitTrack(String mTrackPath)
  {
    CDMMediaDataFile iDataFile=new CDMMediaDataFile();
    iDataFile.CreateMediaDataFile();
    int trackCount=m_Extractor.getTrackCount();
    for(int i=0;i<trackCount;i++)
    {
      MediaFormat iFormat=m_Extractor.getTrackFormat(i);
      String mime=iFormat.getString(MediaFormat.KEY_MIME);
      // Only one track is selected at a time, because each is unselected at the end of its pass;
      // this keeps the read loop from mixing samples of several tracks.
      m_Extractor.selectTrack(i);
      // Each track is read from the start of the file.
      m_Extractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      String ioFile="";
      boolean isVideo=mime.startsWith("video/");
      boolean isAudio=mime.startsWith("audio/");
      if(isVideo)
      {
        // With mTrackPath "/x/clip", video track 0 goes to "/x/clip-0.avc" and an audio track 1
        // goes to "/x/clip-1.aac".
        ioFile=String.format(Locale.CHINA,"%s-%d.avc",mTrackPath,i);
      }
      else if(isAudio)
      {
        ioFile=String.format(Locale.CHINA,"%s-%d.aac",mTrackPath,i);
      }
      else
      {
        m_Extractor.unselectTrack(i);
        continue;
      }
      try
      {
        File mFile=new File(ioFile);
        if(!mFile.exists())
        {
          mFile.createNewFile();
        }
        iDataFile.BeginWriteMediaFile(ioFile);
        if(isVideo)
        {
          iDataFile.WriteVideoFormat(iFormat);
        }
        else if(isAudio)
        {
          iDataFile.WriteAudioFormat(iFormat);
        }
        // Overwrites m_Duration with each track's duration, so after the loop it holds the value
        // from the last track processed.
        m_Duration=iFormat.getLong(MediaFormat.KEY_DURATION);
        CDLog._td("MEXTRACTOR: [%d] %s = %d",i,mime,m_Duration);
        while(true)
        {
          // Reads until the extractor returns 0 or below, writing each sample with its raw
          // extractor flags and presentation time.
          int rDataLen=m_Extractor.readSampleData(m_BufferSample,0);
          if(rDataLen>0)
          {
            int iFlags=m_Extractor.getSampleFlags();
            long DataTime=m_Extractor.getSampleTime();
            iDataFile.WriteSample(iFlags,DataTime,m_BufferSample.array(),0,rDataLen);
            m_Extractor.advance();
            CDLog._td("MEXTRACTOR: D[%d] = %d",iFlags,DataTime);
          }
          else
          {
            break;
          }
        }
        iDataFile.EndWriteMediaFile();
      }
      catch(FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
      // Runs even after an exception in the try block, so a failed track does not stay selected
      // during the next pass.
      m_Extractor.unselectTrack(i);
    }
    iDataFile.ReleaseMediaDataFile();
    return(trackCount);
  }
}
