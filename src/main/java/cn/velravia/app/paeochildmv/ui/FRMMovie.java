/*
 * Builds the current project's movie on a background thread each time this loading frame is shown.
 * The project's edit flags decide which parts must be rebuilt: video, background music and
 * recorded voice. The stages then run in a fixed order: picture frames are merged and encoded, the
 * music is decoded to wave, music and voice are mixed, the audio is encoded, and finally audio and
 * video are muxed. Every stage reports through the shared CDProgress, whose callbacks on this
 * frame relabel and move the loading bar. StartCreatePrjMovie writes the m_IsUpdate* and
 * m_IsResetMusic fields before the worker starts, and DoCreatePrjMovie reads them. Completion of
 * PROGRESS_ID_ALL clears and saves the edit flags, then opens the play frame.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

import cn.velravia.app.inc.CDProgress;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.inc.IDProgressHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMMusicInfo;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.util.CDAudioCodec;
import cn.velravia.app.util.CDAudioDecode;
import cn.velravia.app.util.CDAudioMuxer;
import cn.velravia.app.util.CDBitmapToMovie;
import cn.velravia.app.util.CDRgbToYuvRs;
import cn.velravia.app.util.CDVideoAudioMuxer;
import cn.velravia.app.util.JNICWaveFile;
import cn.velravia.app.util.images.CDImageAlphaRs;

import java.io.File;
import java.nio.ByteBuffer;

public class FRMMovie extends FRMLoading implements IDProgressHandler
{
    //region 定义属性
    // 进度ID，用于处理进度更新
    private final int PROGRESS_ID_FRAME         = 1;  // 桢图处理
    /**
     * Each stage id picks its own label in onProgressRange; only PROGRESS_ID_MUSIC_DECODE and
     * PROGRESS_ID_ALL get extra handling in onProgressComplete.
     */
    private final int PROGRESS_ID_VIDEO         = 2;  // 视频处理
    private final int PROGRESS_ID_MUSIC_DECODE  = 3;  // 音乐解码
    private final int PROGRESS_ID_AUDIO_MUXER   = 4;  // 音频混合
    private final int PROGRESS_ID_AUDIO_ENCODE  = 5;  // 音频编码

    private final int PROGRESS_ID_MOVIE         = 10; // 电影合成
    /**
     * Reported once, as the last step of DoCreatePrjMovie; its completion is what leaves for the
     * play frame.
     */
    private final int PROGRESS_ID_ALL           = 20; // 全部进度

    /**
     * Passed as the last argument of both AddWaveFile calls, next to durations given in seconds.
     */
    private final float MIN_WAVE_DURATION       = 3.0f; // 混音的最小时间

    private CMPrjInfo m_PrjInfo;
    private boolean m_IsUpdateVideo; // 是否更新视频
    private boolean m_IsUpdateMusic; // 是否更新音乐
    private boolean m_IsUpdateVoice; // 是否更新音频
    /**
     * Set only from StartCreatePrjMovie's last argument; vOnBeShow always passes false.
     */
    private boolean m_IsResetMusic;  // 是否重置音乐

    private CDProgress m_Progress;     // 进度服务
    private CMMusicInfo m_MusicInfo;

    /**
     * Kept as a field rather than a local so the cancel handler can reach the decoder while the
     * worker thread runs it; null until the first decode starts.
     */
    private CDAudioDecode m_MusicDecode; // 背景音乐解码
    //endregion

    //region 生命周期

    public FRMMovie(ViewGroup aContent)
    {
        super(aContent, null);
        this.m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
        // The inherited cancel hook is pointed at OnClick_Button_Cancel.
        this.m_EventCancel = new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String aEvent, Object aSender, Object aData)
            {
                OnClick_Button_Cancel(aEvent, aSender, aData);
            }
        };
        // This frame is the progress handler, so every stage's range, value and completion reports
        // arrive in the onProgress* methods below.
        this.m_Progress = new CDProgress(this);
        this.m_MusicInfo = new CMMusicInfo();
    }

    @Override
    public void vOnBeShow(Object aData)
    {
        super.vOnBeShow(aData);

        // 检查编辑情况
        boolean aIsUpdateVideo = (this.m_PrjInfo.m_EditFlag & CMPrjInfo.EDIT_FLAG_INFO) == CMPrjInfo.EDIT_FLAG_INFO
                              || (this.m_PrjInfo.m_EditFlag & CMPrjInfo.EDIT_FLAG_PIC) == CMPrjInfo.EDIT_FLAG_PIC;

        // Music is rebuilt only when a path is set and either EDIT_FLAG_MUSIC is on or the video is
        // rebuilt, since a rebuilt video can change the length the music must cover.
        boolean aIsUpdateMusic = this.m_PrjInfo.m_MusicPath != null && !this.m_PrjInfo.m_MusicPath.isEmpty();
        if(aIsUpdateMusic)
            aIsUpdateMusic = (this.m_PrjInfo.m_EditFlag & CMPrjInfo.EDIT_FLAG_MUSIC) == CMPrjInfo.EDIT_FLAG_MUSIC || aIsUpdateVideo;

        // Voice is rebuilt only when a path is set and EDIT_FLAG_VOICE is on.
        boolean aIsUpdateVoice = this.m_PrjInfo.m_VoicePath != null && !this.m_PrjInfo.m_VoicePath.isEmpty();
        if(aIsUpdateVoice)
            aIsUpdateVoice = (this.m_PrjInfo.m_EditFlag & CMPrjInfo.EDIT_FLAG_VOICE) == CMPrjInfo.EDIT_FLAG_VOICE;

        // Music reset is never requested on show.
        StartCreatePrjMovie(aIsUpdateVideo, aIsUpdateMusic, aIsUpdateVoice, false);
    }

    @Override
    public void vOnBeHide(Object aData) {
        super.vOnBeHide(aData);
    }
    //endregion

    //region 事件回调
    private void OnClick_Button_Cancel(String aEvent, Object aSender, Object aData)
    {
        // Null when no decode has started yet, so only an existing decoder is told to stop.
        if(this.m_MusicDecode != null)
            this.m_MusicDecode.CallCancel();
        // Decoding is the only stage this handler stops; the worker ends after it (m_Progress's cancel flag).
        this.m_Progress.vSetCancel();
        // Returns to the edit frame at once, without waiting for the worker thread.
        FRMMain.GHandle().ShowFrame(FRMMain.FRAME_EDIT, FRMMain.FRAME_ANI_RIGHT);
    }
    //endregion

    //region 获取测试图
    private void GetTestBitmap(ByteBuffer aBuffer)
    {
        Bitmap aBitmap = Bitmap.createBitmap(CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas aCanvas = new Canvas(aBitmap);
        Paint aPaint   = new Paint();

        aPaint.setColor(Color.RED);
        aCanvas.drawColor(0xFF000066);
        aCanvas.drawRect(0, 0, 100, 100, aPaint);
        aCanvas.save();

        aBuffer.clear();
        aBitmap.copyPixelsToBuffer(aBuffer);
    }
    //endregion

    //region 执行创建影片
    private void DoCreatePrjMovie()
    {
        // 电影数据
        String aMoviePath = CMMainData.GetExternalStoragePath(this.m_PrjInfo.GetMoviePath());
        String aVideoDataPath = CMMainData.GetExternalStoragePath(this.m_PrjInfo.GetVideoDataPath());

        // 电影音频
        String aVoiceWavePath = CMMainData.GetExternalStoragePath(this.m_PrjInfo.GetVoiceWavePath());
        String aAudioWavePath = CMMainData.GetExternalStoragePath(this.m_PrjInfo.GetAudioWavePath());
        String aAudioDataPath = CMMainData.GetExternalStoragePath(this.m_PrjInfo.GetAudioDataPath());

        // 电影背景音频
        String aMusicPath = this.m_PrjInfo.m_MusicPath;

        // 检查循环次数
        if(this.m_PrjInfo.m_LoopCount <= 0) this.m_PrjInfo.m_LoopCount = 1;

        // 更新时间
        this.m_PrjInfo.UpdateDuration();
        // Total movie length in seconds, with the project duration taken in milliseconds; for
        // example, m_Duration 12000 with m_LoopCount 2 gives 24.0.
        float aDuration = this.m_PrjInfo.m_Duration * this.m_PrjInfo.m_LoopCount / 1000f;

        // Stays null when the video is not rebuilt.
        ByteBuffer aBuffer = null;

        // 更新视频
        if(this.m_IsUpdateVideo)
        {
            // 0. 申请图像缓冲区
            aBuffer = ByteBuffer.allocate(1658880);

            // 1. 创建BitmapToMovie服务
            // 1.1 获取混合处理服务
            CDImageAlphaRs aPicMergeRs = new CDImageAlphaRs(getContext());

            //   显示进度
            m_Progress.vSetRange(PROGRESS_ID_FRAME, FRMMovie.class.getSimpleName(), 0, m_PrjInfo.m_PicCount);

            // 1.2 遍历图像，混合图像和文字
            for(int i = 0; i < this.m_PrjInfo.m_PicCount; i++)
            {
               // Every picture is merged before any frame is encoded, and aBuffer serves as shared
               // scratch space for each call.
               this.m_PrjInfo.MergePicImage(aPicMergeRs, i, aBuffer);
               //  显示进度
               m_Progress.vSetValue(PROGRESS_ID_FRAME, FRMMovie.class.getSimpleName(), i);
            }
            //  显示进度
            m_Progress.vSetComplete(PROGRESS_ID_FRAME, FRMMovie.class.getSimpleName(), false);

            // 1.3 RGB转YUV
            CDRgbToYuvRs aYUVRs = new CDRgbToYuvRs(getContext(), CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT);

            // 1.4 创建图像到电影服务
            CDBitmapToMovie aBitmapToMovie = new CDBitmapToMovie(m_Progress, PROGRESS_ID_VIDEO);

            // Frame interval in milliseconds, rounded to nearest: 25 fps gives 40, 30 fps gives
            // 33.83 truncated to 33, and 3000 fps gives 0, which the next line raises to 1.
            int aSpeed = (int)(1000f / m_PrjInfo.m_FrameRate + 0.5f);
            if(aSpeed <= 0) aSpeed = 1;
            // Frame count covers every loop, so 10 pictures with 2 loops declare 20 frames.
            aBitmapToMovie.CreateBitmapTpMovie(this.m_PrjInfo.m_PicCount * this.m_PrjInfo.m_LoopCount,
                                               CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT,
                                               aSpeed, aDuration ,
                                               50,
                                               aMoviePath, aVideoDataPath);

            // Per-loop offset in m_Duration units times 1000, matching the ×1000 applied to each
            // picture's m_OrderTime below.
            long aLoopDuration = this.m_PrjInfo.m_Duration * 1000; // 每次循环的时间偏移
            byte[] aFrameData = null;
            long aOrderTime = 0;

            // 1.5 开始
            aBitmapToMovie.Begin();

            // 1.6 转录影片
            for(int j = 0; j < this.m_PrjInfo.m_LoopCount; j++)
            {
                for(int i = 0; i < this.m_PrjInfo.m_PicCount; i++)
                {
                    CMPicInfo aPicInfo = this.m_PrjInfo.LoadPicImage(i, aBuffer);
                    // The buffer is rewound so the YUV conversion reads from the first byte of the
                    // loaded picture.
                    aBuffer.position(0);
                    aFrameData = aYUVRs.GetYUV420Planar(aBuffer);
                    // Example: m_Duration 12000, second loop (j = 1), picture m_OrderTime 3000
                    // gives 12000000 + 3000000 = 15000000.
                    aOrderTime = aLoopDuration * j + aPicInfo.m_OrderTime * 1000;
                    aBitmapToMovie.DoFrame(aOrderTime, aFrameData, 0, aFrameData.length);
                }
            }

            // 1.7 释放不使用的资源
            aPicMergeRs.RefRelease();
            aYUVRs.RefRelease();

            // 1.8 写入冗余数据，重复写入最后一帧两次
            if(aFrameData != null)
            {
                // The last frame is repeated at +1 and +2, so End receives aOrderTime + 3, one
                // unit past the final written frame.
                aBitmapToMovie.DoFrame(aOrderTime + 1, aFrameData, 0, aFrameData.length);
                aBuffer.position(0);
                aBitmapToMovie.DoFrame(aOrderTime + 2, aFrameData, 0, aFrameData.length);
            }

            // 1.9 结束
            aBitmapToMovie.End(aOrderTime + 3);

            // 1.10 释放影片转IMG对象
            aBitmapToMovie.ReleaseBitmapTpMovie();
        }

        // Audio is rebuilt as a whole whenever either music or voice changed, because both are
        // mixed into one wave.
        if(this.m_IsUpdateMusic || this.m_IsUpdateVoice)
        {
            // 设置音频文件
            String aMusicWavePath = null;

            // 2 音频文件处理，将背景音乐转成wave文件
            if(this.m_IsUpdateMusic)
            {
                // 2.1 创建背景音乐信息
                CMMainData.GHandle().CreateMusicInfo(aMusicPath, this.m_MusicInfo);
                // 2.2 获取背景音乐文件的wave文件和数据文件路径
                aMusicWavePath = CMMainData.GetExternalStoragePath(this.m_MusicInfo.GetMusicWavePath());
                String aMusicSamplePath = CMMainData.GetExternalStoragePath(this.m_MusicInfo.GetMusicSamplePath());
                // 2.3 重置背景音乐
                if(this.m_IsResetMusic) this.m_MusicInfo.ResetFile();
                // 2.4 创建背景音乐的wave文件
                JNICWaveFile aMusicWaveFile = new JNICWaveFile();
                // Decoding is redone only when the existing wave is shorter than the movie; for
                // example, a 20 s wave for a 24 s movie is decoded again, while a 30 s wave is
                // reused.
                if(aMusicWaveFile.GetWaveFileDuration(aMusicWavePath) < aDuration) // 背景音乐wave文件不存在 或时间不长
                {
                    // 2.5 开始解压缩
                    this.m_MusicDecode = new CDAudioDecode(m_Progress, PROGRESS_ID_MUSIC_DECODE);
                    // The length limit is passed in microseconds, so a 24.0 s movie gives
                    // 24000000.
                    this.m_MusicDecode.DoAudioToWaveFile(aMusicPath, aMusicWavePath, aMusicSamplePath, (long)(aDuration * 1000000));
                    // A cancel returns here and skips mixing, muxing and the PROGRESS_ID_ALL
                    // completion, so the edit flags stay set and this path does not open the play
                    // frame.
                    if(m_Progress.vGetCancel()) return;
                }
            }
            else
            {
                // 2.6 使用项目记录的背景音乐信息
                if(CMMainData.GHandle().GetMusicInfoFromCode(this.m_PrjInfo.m_MusicCode, this.m_MusicInfo))
                    aMusicWavePath = CMMainData.GetExternalStoragePath(this.m_MusicInfo.GetMusicWavePath());
            }

            // 3. 合成音频 && 4.压缩音频
            CDAudioMuxer aAudioMuxer = new CDAudioMuxer(getContext(), m_Progress, PROGRESS_ID_AUDIO_MUXER);
            // 3.1.添加背景音乐
            aAudioMuxer.AddWaveFile(aMusicWavePath, CMMainData.gMovieBackVolume, aDuration, MIN_WAVE_DURATION);
            // 3.2.添加录制音频
            aAudioMuxer.AddWaveFile(aVoiceWavePath, 1.0f - CMMainData.gMovieBackVolume, 0, MIN_WAVE_DURATION);
            // 3.3.处理音频混音服务
            aAudioMuxer.StartRs(aAudioWavePath);
            // 4.开始压缩
            CDAudioCodec aAudioCodec = new CDAudioCodec(m_Progress, PROGRESS_ID_AUDIO_ENCODE);
            // Encodes the mixed wave into the audio data file that the mux step checks for.
            aAudioCodec.DoWaveFileToM4aDataFile(aAudioWavePath, aAudioDataPath);
        }

        // 5. 将音频和视频混合
        CDVideoAudioMuxer aVideoAudioMuxer = new CDVideoAudioMuxer(m_Progress, PROGRESS_ID_MOVIE);
        // Always runs. Stages that were skipped leave their earlier video or audio data files to
        // be used here. Start empties the movie file, so without audio data the video of step 1 stays.
        if(new File(aAudioDataPath).exists())
            aVideoAudioMuxer.Start(aMoviePath);
        // 5.1 进行混合处理
        aVideoAudioMuxer.DoVideoAudioMuxerFromDataFile(aVideoDataPath, aAudioDataPath);
        // 6. 结束
        aVideoAudioMuxer.Stop();
        // 显示进度
        m_Progress.vSetComplete(PROGRESS_ID_ALL, FRMMovie.class.getSimpleName(), false);
    }
    //endregion

    //region 开始创建影片
    public void StartCreatePrjMovie(boolean aIsUpdateVideo, boolean aIsUpdateMusic, boolean aIsUpdateVoice, boolean aIsResetMusic)
    {
        // 检查参数
        if(this.m_PrjInfo.IsEmptyPicList()) return;

        // Stored in fields because the worker thread started below reads them in DoCreatePrjMovie.
        this.m_IsUpdateVideo = aIsUpdateVideo;
        this.m_IsUpdateMusic = aIsUpdateMusic;
        this.m_IsUpdateVoice = aIsUpdateVoice;
        this.m_IsResetMusic  = aIsResetMusic;

        // The frame is re-enabled here only in the nothing-to-rebuild branch; in the worker branch
        // the frame is left through ShowFrame.
        this.setEnabled(false);

        // With nothing to rebuild, goes straight to the play frame without starting a thread.
        if(!this.m_IsUpdateVideo && !this.m_IsUpdateMusic && !this.m_IsUpdateVoice)
        {
            this.setEnabled(true);
            FRMMain.GHandle().ShowFrame(FRMMain.FRAME_PLAY, FRMMain.FRAME_ANI_RIGHT);
        }
        else
        {
            SetLoadingLabel("正在处理，请稍后 ..");
            SetLoadingMin();
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // An interrupted sleep is only logged, and the build still runs.
                    try { Thread.sleep(500); } catch (InterruptedException aException) { aException.printStackTrace(); }
                    // Runs on the new thread, not on the caller's thread.
                    DoCreatePrjMovie();
                }
            }).start();
        }
    }
    //endregion

    //region 进度处理
    @Override
    public void onProgressRange(int aProgressID, String aProgressName, float aMinimum, float aMaximum, Object aData)
    {
        switch (aProgressID)
        {
            case PROGRESS_ID_FRAME:
                SetLoadingLabel("[1/6]正在处理图像数据 ..");
                break;
            case PROGRESS_ID_VIDEO:
                SetLoadingLabel("[2/6]正在处理图像数据 ..");
                break;
            case PROGRESS_ID_MUSIC_DECODE:
                // The cancel button is shown only while music decodes and is hidden again when
                // that stage completes.
                ShowCancel(true);
                SetLoadingLabel("[3/6]正在处理背景音乐 ..");
                break;
            case PROGRESS_ID_AUDIO_MUXER:
                SetLoadingLabel("[4/6]正在合成音频 ..");
                break;
            case PROGRESS_ID_AUDIO_ENCODE:
                SetLoadingLabel("[5/6]正在压缩音频 ..");
                break;
            case PROGRESS_ID_MOVIE:
                SetLoadingLabel("[6/6]正在合成音频视频 ..");
                break;
            default:
                SetLoadingLabel("正在处理，请稍后 ..");
                break;
        }
        // Each stage sets its own range and restarts the bar at its minimum, so one bar is reused
        // for all stages.
        SetRange(aMinimum, aMaximum);
        SetLoadingMin();
    }

    @Override
    public void onProgressValue(int aProgressID, String aProgressName, float aValue, Object aData)
    {
        // All stages feed the same bar, so the value is read against the range set by the latest
        // onProgressRange.
        SetLoadingValue(aValue);
    }

    @Override
    public void onProgressComplete(int aProgressID, String aProgressName, boolean aIsCanceled, Object aData)
    {
        SetLoadingMax();
        switch (aProgressID)
        {
            case PROGRESS_ID_MUSIC_DECODE:
                ShowCancel(false);
                // 处理背景音乐结果
                // aIsCanceled 表示是否进行了手工取消操作
                if(!aIsCanceled)
                {
                    // 更新音乐信息
                    CMMainData.GHandle().UpdateMusicInfo(this.m_MusicInfo);
                    // 更新音乐信息到数据库
                    CMMainData.GHandle().DBUpdatePrjMusicInfo(this.m_PrjInfo, this.m_MusicInfo);
                }
                break;
            case PROGRESS_ID_ALL:
                // 结束当前编辑状态
                this.m_PrjInfo.m_EditFlag = 0;
                CMMainData.GHandle().DBUpdatePrjEditFlag(this.m_PrjInfo);
                FRMMain.GHandle().ShowFrame(FRMMain.FRAME_PLAY, FRMMain.FRAME_ANI_RIGHT);
                break;
            default:
                break;
        }
    }
    //endregion
}
