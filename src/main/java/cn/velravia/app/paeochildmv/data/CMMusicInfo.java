/*
 * Describes one audio file. Two files count as the same when they have the same length and the
 * same MD5 code, and the code is computed from up to three 1024-byte samples, not the whole file.
 * CreateMusicInfo fills the name, type, length and code, and it must run before the cache paths
 * are built, since they embed the code and name. ResetFile deletes the two cached files for this
 * track.
 */
package cn.velravia.app.paeochildmv.data;

import android.text.TextUtils;

import cn.velravia.app.util.JNICMD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * CMMusicInfo
 */

public class CMMusicInfo {

    public int    m_MusicID   = 0;
    public String m_MusicCode = ""; // MD5 身份码
    public String m_FileName  = "";
    public String m_FileType  = "";
    public int    m_FileLength= 0;
    public String m_SrcPath   = ""; // 源路径
    public String m_FullPath  = "";

    public long m_TDuration = 0;

    public final boolean IsEqual(CMMusicInfo __info) {
        // TextUtils.equals treats two null codes as equal, so two tracks whose hashing failed
        // still match when their lengths match.
        return ((m_FileLength == __info.m_FileLength) && TextUtils.equals(m_MusicCode, __info.m_MusicCode));
    }

    public boolean CreateMusicInfo(String path) {
        File file = new File(path);
        if( !file.exists() ) return false;

        m_SrcPath = file.getPath();
        m_FileName= file.getName();

        // "song.mp3" gives ".mp3", with the dot kept; a name without a dot gives an empty type.
        int suffix = m_FileName.lastIndexOf('.');
        if(suffix < 0) {
            m_FileType = "";
        }
        else {
            m_FileType = m_FileName.substring(suffix); // 包括后缀的.
        }

        try {
            FileInputStream inStream = new FileInputStream(file);
            // On a freshly opened file stream, available() gives the bytes left to read, which
            // here is the whole file size.
            m_FileLength = inStream.available();

            m_MusicCode = GetFileDataMD5(inStream);
            inStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // True only means the file existed; if reading failed, the length and code keep earlier
        // values or the code becomes null.
        return true;
    }

    public static final int MD5_BUFFER_SIZE = 1024;
    public String GetFileDataMD5(FileInputStream inputStream){

        String     str_ret  = null;
        byte []    buffer   = new byte[MD5_BUFFER_SIZE];
        int        read_len = 0;
        int        file_len = 0;
        int []     offset   = new int[3];

        try {
            file_len = inputStream.available();

            // For a 10000-byte file, the offsets are 0, 4488 and 8976, giving the start, middle
            // and last 1024 bytes. Below 3072 bytes, the offsets are 0, 1024 and 2048, so the
            // chunks are read one after another and the whole file is hashed.
            if (file_len < ( MD5_BUFFER_SIZE * offset.length )) { // 文件太小直接获取全部内容
                offset[0] = 0;
                offset[1] = offset[0] + MD5_BUFFER_SIZE;
                offset[2] = offset[1] + MD5_BUFFER_SIZE;
            }
            else {
                offset[0] = 0;
                offset[1] = (file_len - MD5_BUFFER_SIZE)/2;
                offset[2] = file_len-MD5_BUFFER_SIZE;
            }

            JNICMD5 jniMD5 = new JNICMD5();

            for( int n = 0; n < offset.length; n ++) {
                if(n == 0) {
                    inputStream.skip(offset[n]);
                }
                else {
                    // Subtracting the previous read length accounts for bytes already consumed:
                    // for 10000 bytes the skips are 0, 3464 and 3464.
                    inputStream.skip(offset[n]-offset[n-1]-read_len);
                }

                read_len = inputStream.read(buffer);
                // A short file reaches end of stream before the third chunk; for 1500 bytes, the
                // reads return 1024, then 476, then -1, and the loop stops.
                if(read_len <= 0) break;

                jniMD5.Update(buffer, 0, read_len);
            }

            str_ret = jniMD5.GetMD5String();

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return str_ret;
    }

    /**
     * The returned path is relative; ResetFile resolves it with GetExternalStoragePath, and
     * CheckDir is called on the folder first.
     */
    public final String GetMusicWavePath()
    {
        CMMainData.CheckDir("/EOChildMV/vbmusic", true);
        return "/EOChildMV/vbmusic/GWM" + m_MusicCode + "_" + m_FileName + ".wav";
    }

    public final String GetMusicSamplePath()
    {
        CMMainData.CheckDir("/EOChildMV/vbmusic", true);
        return "/EOChildMV/vbmusic/GSM" + m_MusicCode + "_" + m_FileName + ".sfd";
    }

    /**
     * The results of delete are ignored, so missing cache files cause no error.
     */
    public void ResetFile() {
        File file;

        // sample
        String path_name= CMMainData.GetExternalStoragePath(GetMusicSamplePath());
        file = new File(path_name); file.delete();

        // wave
        path_name= CMMainData.GetExternalStoragePath(GetMusicWavePath());
        file = new File(path_name); file.delete();
    }

}
