/*
 * Manages an app cache directory and maps remote URIs to file paths inside it. getCacheFolder
 * picks the external cache directory when external storage is mounted, falls back to the internal
 * cache directory, and memoizes the chosen path with a trailing separator. getCachePath hashes a
 * URI's path into a file name under that folder. Both storage lookups read the Context from
 * ESAdManager, so it must be set before the first call. Directory cleanup runs through clearFiles,
 * which removeDirectory calls with no retention window.
 */
package com.obvito.lib.ad.internal;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obvito.lib.ad.ESAdManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils
{
    private static String cacheFolder;

    /**
     * Deletes plain files older than keepMillis, or all of them when keepMillis is zero or
     * negative. Every subfolder is removed recursively whatever its age, and the folder itself is
     * deleted when deleteSelf is set. A null or non-directory argument does nothing.
     */
    private static void clearFiles(File folder, int keepMillis, boolean deleteSelf)
    {
        if (folder == null || !folder.isDirectory())
        {
            return;
        }
        File[] files = folder.listFiles();
        for (File file : files)
        {
            if (file.isFile())
            {
                if (keepMillis > 0)
                {
                    // 如果没超过保留时长，则保留，否则删除
                    long keepTime = System.currentTimeMillis() - keepMillis;
                    if (file.lastModified() > keepTime)
                    {
                        continue;
                    }
                }
                file.delete();
            }
            else
            {
                // 遇到文件夹，则递归删除
                // 文件夹同样不能保留
                removeDirectory(file, true);
            }
        }
        // 删除自身
        if (deleteSelf)
        {
            folder.delete();
        }
    }

    public static void closeStream(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public static String getCacheFolder()
    {
        if (cacheFolder == null)
        {
            File folder = getSDCacheFolder();

            if (folder == null)
            {
                folder = getNativeCacheFolder();
                if (folder == null)
                {
                    return null;
                }
            }

            // The path is cached only once a folder is found; if both lookups return null, this
            // call returns null and the next call tries again.
            cacheFolder = folder.getPath() + File.separator;
        }

        // 每次使用时都确保文件夹存在
        File file = new File(cacheFolder);
        // mkdir creates only the last path level and its result is ignored, so the returned path
        // is not guaranteed to exist.
        file.mkdir();

        return cacheFolder;
    }

    public static String getCachePath(String uri)
    {
        if (TextUtils.isEmpty(uri))
        {
            return null;
        }
        String folder = getCacheFolder();
        String prefixToStrip;
        if (uri.startsWith("http://"))
        {
            prefixToStrip = "http://";
        }
        else if (uri.startsWith("https://"))
        {
            prefixToStrip = "https://";
        }
        else
        {
            prefixToStrip = "";
        }
        String relativePath = uri.substring(prefixToStrip.length());
        int firstSlashPos = relativePath.indexOf('/');
        relativePath = firstSlashPos >= 0 ? relativePath.substring(firstSlashPos) : "/";
        String fileName = Utils.getMD5(relativePath);
        String newCachePath = folder + fileName;
        return newCachePath;
    }

    public static File getNativeCacheFolder()
    {
        Context context = ESAdManager.getContext();
        return context.getCacheDir();
    }

    public static File getSDCacheFolder()
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Context context = ESAdManager.getContext();
            return context.getExternalCacheDir();
        }
        return null;
    }

    public static void removeDirectory(File folder, boolean deleteSelf)
    {
        clearFiles(folder, 0, deleteSelf);
    }
}
