/*
 * Copies a tree of bundled assets to a location resolved through GetExternalStoragePath, keeping
 * the same relative structure. The recursion relies on AssetManager.list: a non-empty result is
 * treated as a folder and each child is visited with its name appended to both paths, while an
 * empty result is treated as a file and copied. AlbumFileCreate also asks the media scanner to
 * index each copied file. An IOException is printed and ends only the branch where it happened.
 */
package cn.velravia.app.paeochildmv.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;

import java.io.IOException;

/**
 *
 * CMInitFile
 */

public class CMInitFile {

    /**
     * Example: assetPath "pics" lists ["a.jpg"], so the call recurses with "pics/a.jpg" and
     * "album/a.jpg"; listing "pics/a.jpg" returns an empty array, so that file is copied.
     */
    private void AssetFileCopy( Context context, AssetManager assets,
                                String assetPath, String albumPath )
    {
        try {
            final String[] file_list = assets.list(assetPath); // 遍历assets文件内的目录
            // A null listing stops this branch without copying anything.
            if(file_list == null) return;

            if (file_list.length <= 0)
            {
                CMMainData.CopyFileFromAssets(context, assetPath, albumPath);
            }
            else
            {
                for( String _filename : file_list) {

                    // 用assetPath 和albumPath 的父级目录，因为递归时会从最终的文件名处结束，而文件名是不需要append的
                    AssetFileCopy( context, assets, assetPath + "/"+_filename, albumPath + "/"+_filename);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void AssetFileCreate( Context context, String assetPath, String albumPath )
    {
        // 修正相册地址
        albumPath = CMMainData.GetExternalStoragePath(albumPath);

        // 处理资源文件
        AssetManager assets = context.getAssets();
        AssetFileCopy( context, assets, assetPath, albumPath);
    }

    private void AlbumFileSave( Context context, AssetManager assets, ContentResolver resolver,
                               String assetPath, String albumPath, String fileTitle )
    {
        try {
            final String[] file_list = assets.list(assetPath); // 遍历assets文件内的目录
            if(file_list == null) return;

            if (file_list.length <= 0)
            {
                CMMainData.CopyFileFromAssets(context, assetPath, albumPath);
                // Each file is passed to the scanner right after its copy; the null MIME types and
                // null callback leave the type to the scanner and ignore its result.
                MediaScannerConnection.scanFile(context, new String[] { albumPath }, null, null);
            }
            else
            {
                for( String _filename : file_list) {

                    // 用assetPath 和albumPath 的父级目录，因为递归时会从最终的文件名处结束，而文件名是不需要append的
                    AlbumFileSave( context, assets, resolver, assetPath + "/"+_filename, albumPath + "/"+_filename, _filename );
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void AlbumFileCreate( Context context, String assetPath, String albumPath )
    {
        // 修正相册地址
        albumPath = CMMainData.GetExternalStoragePath(albumPath);

        // 处理资源文件
        AssetManager assets = context.getAssets();
        ContentResolver resolver = context.getContentResolver();
        // The top-level call passes an empty title; only the recursive calls pass each child's
        // file name.
        AlbumFileSave( context, assets, resolver, assetPath, albumPath, "" );
    }

}
