/*
 * Records stereo 16-bit PCM at 44100 Hz from the default audio source into a wave file, on a
 * background thread that the constructor starts. The thread reads chunks of the minimum buffer
 * size and appends them through CDMWaveFile until Stop clears m_IsRecording or a read returns no
 * data. It then stops the recorder and ends the file.
 */
package cn.velravia.app.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

public class CDAudioRecord {
    private static final int RECORD_SAMPLE_RATE = 44100;
    private int m_BufferSize = 0;
    private byte[] m_Buffer = null;
    private boolean m_IsRecording = false;
    private boolean m_IsStart = false;
    private AudioRecord m_AudioRecord;
    private CDMWaveFile m_WaveFile = new CDMWaveFile();
    private Thread m_Thread;

    public CDAudioRecord(String filePath) {
        // The header is begun with the same rate, 2 channels and 16 bits that the AudioRecord
        // below is set up with, so the two must change together.
        m_WaveFile.BeginWriteWaveFile(filePath, RECORD_SAMPLE_RATE, 2, 16);

        m_BufferSize = AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        m_Buffer = new byte[m_BufferSize];
        m_AudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_BufferSize);

        m_IsRecording = true;
        m_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int n;

                m_AudioRecord.startRecording();

                m_IsStart = true;

                try {
                    while (m_IsRecording) {
                        n = m_AudioRecord.read(m_Buffer, 0, m_BufferSize);
                        if (n <= 0) {
                            break;
                        }
                        m_WaveFile.WritePcmData(m_Buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // m_IsStart clears before the wave file is ended, so a false IsStart alone does
                // not mean the file is complete.
                m_IsStart = false;

                m_AudioRecord.stop();

                m_WaveFile.EndWriteWaveFile();
            }
        });
        m_Thread.start();
    }

    public final boolean IsStart() {
        return m_IsStart;
    }

    public void Stop() {
        m_IsRecording = false;
    }
}
