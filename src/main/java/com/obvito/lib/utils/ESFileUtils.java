/*
 * Static helpers that move bytes and text between app storage, the APK's assets, zip archives and
 * cache folders, all through the application context from ESApplicationHelper. Reads share
 * readStreamBytes or readStringFromInput, and the zip readers scan a ZipInputStream for one named
 * entry. The "file or asset" variants try the internal files folder first and fall back to assets.
 * Cache and file folder paths are resolved once and held in the static fields with a trailing
 * separator. Failures are mostly swallowed and reported as null, an empty string or false rather
 * than thrown.
 */
package com.obvito.lib.utils;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件读写相关的工具函数
 */
public class ESFileUtils {
    /**
     * cache目录，带尾斜杠
     */
    private static String cachedFolder = null;
    /**
     * 文件目录，带尾斜杠
     */
    private static String fileFolder = null;

    /**
     * Appends one part so that parts are joined by a single separator. A part that starts with the
     * separator is appended as is, or without that separator while the builder is still empty.
     * Otherwise a separator is inserted only after existing text. A trailing separator already in
     * the builder is not checked, so "a/" plus "b" gives "a//b".
     */
    private static void appendWithSeparator(StringBuilder builder, char separator, String otherPart) {
        if (otherPart.startsWith(String.valueOf(separator))) {
            if (builder.length() == 0) {
                builder.append(otherPart.substring(1));
                return;
            }
        } else if (builder.length() > 0) {
            builder.append(separator);
        }
        builder.append(otherPart);
    }

    /**
     * 根据分隔符，合并斜杠路径
     *
     * @param separator 分隔符
     * @param path      第一个部分
     * @param otherPart 后面的部分
     * @return 合并后的结果
     */
    private static String joinWithSeparator(char separator, String path, String... otherPart) {
        // Example: makeSlashPath("/a", "b", "/c") drops the first leading slash because the
        // builder is empty, inserts one slash before b, and keeps the slash already on /c, giving
        // a/b/c.
        StringBuilder builder = new StringBuilder();
        appendWithSeparator(builder, separator, path);
        for (String part : otherPart) {
            // Empty or null later parts are skipped here, but path itself goes straight to
            // appendWithSeparator, which calls startsWith on it, so path must not be null.
            if (!TextUtils.isEmpty(part)) {
                appendWithSeparator(builder, separator, part);
            }
        }
        return builder.toString();
    }

    /**
     * Drains the stream in 4 KB chunks into memory and returns everything read. A read error ends
     * the loop instead of propagating, so the caller receives the bytes read up to that point with
     * no sign that they are partial. An empty stream gives an empty array, never null. The stream
     * is not closed here; the callers close it.
     */
    private static byte[] readStreamBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024 * 4];
        int count;
        while (true) {
            try {
                count = is.read(buf, 0, buf.length);
                if (count <= 0) {
                    break;
                }
                baos.write(buf, 0, count);
            } catch (IOException e) {
                break;
            }
        }
        return baos.toByteArray();
    }

    /**
     * Closes quietly: null is skipped and an IOException from close is dropped, so this can sit in
     * finally blocks for streams that may never have been opened.
     */
    public static void closeStream(Closeable o) {
        if (o != null) {
            try {
                o.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 复制assets里的文件到另外的地方
     *
     * @param fileName   assets中的文件名
     * @param targetPath 复制的目标地址
     */
    public static boolean copyAssetsFile(String fileName, String targetPath) {
        // The copy is written to targetPath/fileName, so a fileName with subfolders needs those
        // folders to exist already, because FileOutputStream does not create parent directories.
        // Any exception, such as a missing asset, returns false. The finally block closes both
        // streams again, which matters only when the copy stopped early.
        AssetManager cm = ESApplicationHelper.getContext().getAssets();
        InputStream is = null;
        OutputStream ous = null;
        try {
            is = cm.open(fileName);
            if (is != null) {
                File f = new File(targetPath + File.separator + fileName);
                ous = new FileOutputStream(f);
                byte[] b = new byte[1024];
                int temp;
                while ((temp = is.read(b)) != -1) {
                    ous.write(b, 0, temp);
                }
                ous.close();
                is.close();
                return true;
            }
        } catch (Exception ignored) {
        } finally {
            closeStream(ous);
            closeStream(is);
        }
        return false;
    }

    /**
     * 复制文件，会先创建目标的父目录
     *
     * @param fromFile 复制的源文件
     * @param toFile   复制的目标位置
     * @return 是否复制成功
     */
    public static boolean copyFile(File fromFile, File toFile) {
        boolean copyOK = false;
        // Parent folders are created first so that FileOutputStream can open the target; mkdirs
        // just returns false when they already exist, and the result is not checked.
        toFile.getParentFile().mkdirs();
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(fromFile);
            bis = new BufferedInputStream(fis);
            fos = new FileOutputStream(toFile);
            bos = new BufferedOutputStream(fos);
            final int BUFFER_SIZE = 1024 * 5;
            byte[] buffer = new byte[BUFFER_SIZE];
            int length = 0;

            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }

            bos.flush();
            // copyOK turns true only after every block is written and flushed. An exception
            // anywhere leaves it false and prints the stack trace, while a failure during the
            // closes below is ignored and does not change the result.
            copyOK = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Wrappers are closed before the raw streams they wrap. Closing a wrapper already
            // closes its inner stream, so the later calls cover the case where a wrapper was never
            // created.
            closeStream(bis);
            closeStream(bos);
            closeStream(fos);
            closeStream(fis);
        }

        return copyOK;
    }

    /**
     * 递归删除文件夹里超过指定时间没修改的文件
     *
     * @param dir          文件目录或文件
     * @param maxAgeMillis 超过多少毫秒没修改，0为全删
     * @param removeFolder 是否移除文件夹
     */
    private static void deleteOldFiles(File dir, int maxAgeMillis, boolean removeFolder) {
        // maxAgeMillis is compared against System.currentTimeMillis(), so it is in
        // milliseconds. For example, 60000 keeps files modified within the last minute, and 0
        // deletes every file.
        if (dir != null && dir.isDirectory()) {
            for (final File child : dir.listFiles()) {
                if (child.isFile()) {
                    // Only files are checked for age. A subdirectory is cleaned recursively and
                    // removed only if it ends up empty.
                    if (maxAgeMillis > 0 && child.lastModified() > System.currentTimeMillis() - maxAgeMillis) {
                        continue;
                    }
                    child.delete();
                } else {
                    deleteOldFiles(child, maxAgeMillis, true);
                }
            }
            // clearCache and clearCacheFilesBeforeTime pass false, so the cache roots survive and
            // are only emptied. Recursive calls always pass true for subfolders.
            if (removeFolder) {
                dir.delete();
            }
        }
    }

    /**
     * 从asset中读取经过AES和ZIP压缩的数据源
     *
     * @param name          asset中的名字
     * @return 读取出来的字符串
     */
    public static String decodeAesZipAsset(String name, int version, String shareWithIOS) {
        // Reads the asset and takes the value ESJniSign.getSign returns for the same name and
        // version. That value goes with shareWithIOS and the padding name to AESUtils.cbc_decrypt.
        // The decrypted bytes are read as a zip archive, and the entry named like the asset is
        // returned as text. A missing asset or a null decryption result gives an empty string, as
        // does a missing entry inside readStringFromZipBytes.
        byte[] bytes = ESFileUtils.readBytesFromAsset(name);
        if (null != bytes) {
            String ivString = ESJniSign.getSign(name, version);
            byte[] decodes = AESUtils.cbc_decrypt(bytes, ivString, shareWithIOS, "PKCS7Padding");
            if (null != decodes) {
                return ESFileUtils.readStringFromZipBytes(decodes, name);
            }
        }
        return "";
    }

    /**
     * 清除所有缓存文件
     */
    public static void clearCache() {
        // Empties both the internal and the external cache folder but keeps the folders, since
        // removeDirectory passes an age of 0 and removeFolder false. A null folder, for example
        // when external storage is not mounted, is skipped by deleteOldFiles.
        removeDirectory(getNativeCacheFolder(), false);
        removeDirectory(getSDCacheFolder(), false);
    }

    /**
     * 清除缓存的文件
     *
     * @param maxAgeMillis 需要删的从此毫秒数前的文件开始算
     */
    public static void clearCacheFilesBeforeTime(int maxAgeMillis) {
        // maxAgeMillis is an int, so the longest age it can express is Integer.MAX_VALUE
        // milliseconds, about 24.8 days. A value of 0 or less deletes every file, because the age
        // check only keeps files when the value is positive.
        deleteOldFiles(getSDCacheFolder(), maxAgeMillis, false);
        deleteOldFiles(getNativeCacheFolder(), maxAgeMillis, false);
    }

    /**
     * 获取用于缓存文件的目录
     *
     * @return 缓存文件根目录路径，带尾斜杠
     */
    @Nullable
    public static String getCacheFolder() {
        // The path is computed once and cached with a trailing separator. The external cache is
        // preferred; the internal cache is used when external storage is not mounted or reports no
        // folder. null is returned only if both are missing. Since the path is never recomputed, a
        // later change in storage state keeps the first choice.
        if (cachedFolder == null) {
            File cacheFile = getSDCacheFolder();
            if (cacheFile == null) {
                cacheFile = getNativeCacheFolder();
                if (cacheFile == null) {
                    return null;
                }
            }
            cachedFolder = cacheFile.getPath() + File.separator;
        }
        // mkdir runs on every call, so the folder is recreated if it was deleted after its path
        // was cached. It creates only the last level, and its result is ignored.
        new File(cachedFolder).mkdir();
        return cachedFolder;
    }

    /**
     * 根据网络url，获取对应的缓存文件路径
     *
     * @param urlStr 网络路径
     * @return 本地 路径
     */
    @Nullable
    public static String getCachePath(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }
        String baseFolder = getCacheFolder();
        if (urlStr.startsWith("http://")) {
            urlStr = urlStr.substring(7);
        } else if (urlStr.startsWith("https://")) {
            urlStr = urlStr.substring(8);
        }
        int pos = urlStr.indexOf('/');
        return baseFolder + ESUtils.getMD5(pos < 0 ? "/" : urlStr.substring(pos));
    }

    /**
     * 把URL转成磁盘路径
     *
     * @param urlStr 输入路径
     * @return http开头的网址转成缓存的路径，file开头的转成硬盘路径
     */
    @Nullable
    public static String getDiskPath(String urlStr) {
        if (ESUtils.isHttpUrl(urlStr)) {
            return getCachePath(urlStr);
        } else if (ESUtils.isFileUrl(urlStr)) {
            return urlStr.substring(6);
        }
        return urlStr;
    }

    /**
     * 取得本地文件夹的路径
     * @return 文件路径，带尾斜杠
     */
    public static String getFileFolder() {
        // Resolved once and cached with a trailing separator. The external app files folder is
        // used when storage is mounted and it exists; otherwise the internal files folder is used,
        // and null is returned only if neither is available. getFileUriString and the
        // file-or-asset readers always use the internal files folder, so they may not look where
        // this method points.
        if (fileFolder != null) {
            return fileFolder;
        }
        File filePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 先尝试获取外部存储
            filePath = ESApplicationHelper.getContext().getExternalFilesDir(null);
        }
        // 外部存储没有获取到，取内部存储
        if (filePath == null) {
            filePath = ESApplicationHelper.getContext().getFilesDir();
            if (filePath == null) {
                return null;
            }
        }
        if (!filePath.exists()) {
            filePath.mkdir();
        }
        fileFolder = filePath.getPath() + File.separator;
        return fileFolder;
    }

    /**
     * 根据相对路径取得完整地址
     * @param relativePath 相对地址
     * @return 完整地址，文件优先，asset其次
     */
    @NonNull
    public static String getFileUriString(String relativePath) {
        String path = ESFileUtils.joinDiskPath(ESApplicationHelper.getContext().getFilesDir().getAbsolutePath(), relativePath);
        if (new File(path).exists()) {
            return "file://" + path;
        }
        return "asset://" + relativePath;
    }

    /**
     * 取得文件夹下内容的大小
     * @param dir 父亲文件夹
     * @return 文件的总大小
     */
    public static long getFolderSize(File dir) {
        // Adds up file lengths recursively; folder entries themselves add nothing. A null folder,
        // a plain file or a folder that cannot be listed (listFiles returns null) counts as 0.
        if (dir == null) return 0;
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files)
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        return size;
    }

    /**
     * 获取缓存文件夹
     *
     * @return 缓存文件夹路径，getCacheDir路径
     */
    @Nullable
    public static File getNativeCacheFolder() {
        return ESApplicationHelper.getContext().getCacheDir();
    }

    /**
     * 取得外部存储的缓存目录，只适合缓存
     *
     * @return 返回获取的缓存文件夹
     */
    @Nullable
    public static File getSDCacheFolder() {
        // Returns null when external storage is not mounted. getExternalCacheDir can also return
        // null while mounted, so getCacheFolder and deleteOldFiles check for null either way.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return ESApplicationHelper.getContext().getExternalCacheDir();
        }
        return null;
    }

    /**
     * 安装应用程序
     *
     * @param file 应用所在的文件地址
     */
    public static boolean installApk(String file) {
        File f = new File(file);
        if (!f.exists()) {
            return false;
        }
        Uri uri = Uri.fromFile(f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(ESApplicationHelper.getContext(), ESApplicationHelper.getContext().getPackageName() + ".fileprovider", f);
            }
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity. addFlags keeps the read-permission flag set above.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            ESApplicationHelper.getContext().startActivity(intent);
        } catch (Exception e) {
            ESEventAnalyses.reportError(e);
        }
        // true means only that the file existed. A failure to build the URI or to start the
        // installer is reported to ESEventAnalyses and not returned.
        return true;
    }

    /**
     * 验证asset资源是否存在
     * @param assetName 资源路径
     * @return 是否存在返回
     */
    public static boolean isAssetExists(String assetName) {
        // Existence is tested by opening the asset and closing it again; any IOException,
        // including a missing asset, counts as absent.
        InputStream stream = null;
        try {
            stream = ESApplicationHelper.getContext().getAssets().open(assetName);
        } catch (IOException ignored) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * 合并磁盘路径
     *
     * @param otherPart 各个部分
     * @return 合并后的结果
     */
    public static String joinDiskPath(String... otherPart) {
        // Joins with one slash at each seam: a slash is added if the text so far does not end with
        // one, and one leading slash is dropped from the next part. Example: ("/data/files/",
        // "/a.json") gives /data/files/a.json. At least one part is required. When more follow,
        // the first part and every later part must be non-empty, because charAt is called on them.
        StringBuilder builder = new StringBuilder(otherPart[0]);
        for (int i = 1; i < otherPart.length; i++) {
            String newPart = otherPart[i];
            if (builder.charAt(builder.length() - 1) != '/') {
                builder.append('/');
            }
            if (newPart.charAt(0) == '/') {
                builder.append(newPart.substring(1));
            } else {
                builder.append(newPart);
            }
        }
        return builder.toString();
    }

    /**
     * 把第一个部分,组合上后面的部分来生成一个url或路径。用斜杠隔开
     *
     * @param path      第一个部分
     * @param otherPart 后面的部分
     * @return 合并后的结果
     */
    public static String makeSlashPath(String path, String... otherPart) {
        // Unlike joinDiskPath, this removes a leading slash from the first part and skips empty
        // later parts.
        return joinWithSeparator('/', path, otherPart);
    }

    /**
     * 从asset中读取数据
     * @param name 数据位置
     * @return 该位置的字节流
     */
    @Nullable
    public static byte[] readBytesFromAsset(String name) {
        try {
            // null only when the asset cannot be opened. A read error after opening yields the
            // bytes read so far, because readStreamBytes stops silently.
            InputStream is = ESApplicationHelper.getContext().getAssets().open(name);
            try {
                return readStreamBytes(is);
            } finally {
                closeStream(is);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取文件流数据
     *
     * @param fullPath 文件路径
     * @return 文件字节流，失败返回null
     */
    @Nullable
    public static byte[] readBytesFromFile(String fullPath) {
        try {
            // As with assets, null means the file could not be opened, while a read error later
            // still returns the bytes read before it.
            InputStream is = new FileInputStream(fullPath);
            try {
                return readStreamBytes(is);
            } finally {
                closeStream(is);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据命名，先试文件（放在沙盒目录里），再试资源包
     * @param name 内容
     * @return 字节数组
     */
    @Nullable
    public static byte[] readBytesFromFileOrAsset(String name) {
        // The internal files folder is tried first. Only null from readBytesFromFile triggers the
        // asset fallback, so an empty file returns an empty array and the asset is never read.
        // readStringFromFileOrAsset, by contrast, also falls back on an empty result.
        String fileName = ESApplicationHelper.getContext().getFilesDir().getAbsolutePath() + "/" + name;
        byte[] data = readBytesFromFile(fileName);
        if (data == null) {
            // 文件里没有，再读一次asset的
            data = readBytesFromAsset(name);
        }
        return data;
    }

    /**
     * 从zip的数据里获取指定文件的数据
     * @param zipData zip的字节内容
     * @param name   内部内容名
     * @return 指定内容的字节数组
     */
    @Nullable
    public static byte[] readBytesFromZipBytes(byte[] zipData, String name) {
        ByteArrayInputStream is = new ByteArrayInputStream(zipData);
        return readBytesFromZipInputStream(is, name);
    }

    /**
     * 从zip的数据流中获取指定文件的数据
     * @param zipIS      zip的输入流
     * @param entryName 内部内容名
     * @return 指定内容的字节数组
     */
    @Nullable
    public static byte[] readBytesFromZipInputStream(InputStream zipIS, String entryName) {
        // Walks the entries in order and returns the first non-directory entry whose full name,
        // folder prefix included, equals entryName. readStreamBytes on the ZipInputStream stops at
        // the end of that entry, not at the end of the archive. The caller's stream is closed
        // before returning, whether or not the entry was found, because closing the zip stream
        // closes the streams it wraps.
        BufferedInputStream bis = new BufferedInputStream(zipIS);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryFileName = entry.getName();
                if (entryFileName.equals(entryName)) {
                    byte[] data = readStreamBytes(zis);
                    closeStream(zis);
                    return data;
                }
            }
        } catch (IOException e) {
            // 读取失败
        }
        try {
            bis.close();
        } catch (IOException ignored) {
        }
        try {
            zis.close();
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * 读取asset中的字符串数据
     * @param name asset中数据的位置
     * @return 获取到的字符串
     */
    @NonNull
    public static String readStringFromAsset(String name) {
        // An empty name or a failure to open gives an empty string; readStringFromInput closes the
        // stream.
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        try {
            InputStream is = ESApplicationHelper.getContext().getAssets().open(name);
            return readStringFromInput(is);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 从文件中获取字符串内容
     *
     * @param fullPath 文件的路径
     */
    @NonNull
    public static String readStringFromFile(String fullPath) {
        // Any exception from opening the file, including a missing file, gives an empty string.
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }
        try {
            InputStream is = new FileInputStream(fullPath);
            return readStringFromInput(is);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据命名，先试文件（放在沙盒目录里），再试资源包
     * @param name 文件/资源名
     * @return 获取到的字符串
     */
    public static String readStringFromFileOrAsset(String name) {
        // Falls back to the asset when the file is missing, unreadable or empty, because all three
        // give an empty string.
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String fileName = ESApplicationHelper.getContext().getFilesDir().getAbsolutePath() + "/" + name;
        String jsonData = readStringFromFile(fileName);
        if (TextUtils.isEmpty(jsonData)) {
            // 文件里没有，再读一次asset的
            jsonData = readStringFromAsset(name);
        }
        return jsonData;
    }

    /**
     * 读取输入流里的字符串
     * @param is 输入流
     * @return 读取的字符串
     */
    @NonNull
    public static String readStringFromInput(InputStream is) {
        // Lines are read with the platform default charset and rejoined with a newline after each
        // one. So CRLF endings become LF, and a non-empty result always ends with a newline even
        // if the source did not. A read error keeps the lines read so far. The stream is closed
        // here, so callers hand over ownership of it.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ignored) {
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * 从asset中的zip里读取字符串
     * @param assetName  zip在asset中的位置
     * @param entryName zip里文件的位置
     * @return zip中文件内容字符串
     */
    @NonNull
    public static String readStringFromZipAsset(String assetName, String entryName) {
        // An asset that cannot be opened gives an empty string; the zip reader closes the stream
        // it is given.
        try {
            InputStream is = ESApplicationHelper.getContext().getAssets().open(assetName);
            return readStringFromZipInput(is, entryName);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 从zip的字节里获取指定文件的内容
     *
     * @param zipData    zip的数据
     * @param entryName 内部文件
     */
    @NonNull
    public static String readStringFromZipBytes(byte[] zipData, String entryName) {
        // Decodes with the platform default charset. A missing entry gives the same empty string
        // as an empty entry, so callers cannot tell the two apart.
        byte[] bytes = readBytesFromZipBytes(zipData, entryName);
        if (bytes == null) {
            return "";
        }
        return new String(bytes);
    }

    /**
     * 从zip的文件中获取指定文件的内容
     *
     * @param zipPath    zip文件路径
     * @param entryName 文件内部位置
     * @return 内容字符串
     */
    @NonNull
    public static String readStringFromZipFile(String zipPath, String entryName) {
        try {
            InputStream is = new FileInputStream(zipPath);
            return readStringFromZipInput(is, entryName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据命名，先试文件（放在沙盒目录里），再试资源包
     * @param name 文件/资源
     * @param entryName zip内的地址
     * @return 文件内容
     */
    @NonNull
    public static String readStringFromZipFileOrAsset(String name, String entryName) {
        // Unlike readStringFromFileOrAsset, the name is not checked for emptiness. A missing or
        // unreadable zip, a missing entry and an empty entry all fall back to the asset.
        String fileName = ESApplicationHelper.getContext().getFilesDir().getAbsolutePath() + "/" + name;
        String jsonData = readStringFromZipFile(fileName, entryName);
        if (TextUtils.isEmpty(jsonData)) {
            // 文件里没有，再读一次asset的
            jsonData = readStringFromZipAsset(name, entryName);
        }
        return jsonData;
    }

    /**
     * 从zip输入流中读取字符串
     * @param zipIS      zip的输入流
     * @param entryName 读取的内容
     * @return 获取的字符串
     */
    @NonNull
    public static String readStringFromZipInput(InputStream zipIS, String entryName) {
        byte[] bytes = readBytesFromZipInputStream(zipIS, entryName);
        if (bytes == null) {
            return "";
        }
        return new String(bytes);
    }

    /**
     * 从Asset中加载出字符串列表
     *
     * @param resname assets的路径名
     * @return 里面每一行构成的列表
     */
    public static List<String> readStringListFromAsset(String resname) {
        // Returns null when the asset cannot be opened, but an empty list for an empty asset.
        try {
            InputStream is = ESApplicationHelper.getContext().getAssets().open(resname);
            return readStringListFromInput(is);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取文件字符串列表
     *
     * @param fullPath 文件路径
     * @return 字符串列表，失败返回null
     */
    public static List<String> readStringListFromFile(String fullPath) {
        // Like the asset variant: null only when the file cannot be opened, and an empty list for
        // an empty file.
        try {
            InputStream is = new FileInputStream(fullPath);
            return readStringListFromInput(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从输入流读取字符串列表
     *
     * @param is 输入流
     * @return 字符串列表
     */
    public static List<String> readStringListFromInput(InputStream is) {
        // Each line becomes one element without its terminator. Reading uses the platform default
        // charset, a read error returns the lines read so far, and the stream is closed here.
        List<String> resultList = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String resource;
        try {
            while ((resource = br.readLine()) != null) {
                resultList.add(resource);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return resultList;
    }

    /**
     * 删除文件夹里的所有内容
     * @param folder 对象
     * @param removeFolder 是否同时删除文件夹本身
     */
    public static void removeDirectory(File folder, boolean removeFolder) {
        // With an age of 0 every file is deleted and subfolders are removed as they empty.
        // removeFolder decides only about the given folder itself.
        deleteOldFiles(folder, 0, removeFolder);
    }

    /**
     * 读资源包中的图片资源到文件中
     *
     * @param resId    资源ID
     * @param savePath 图片的保存路径
     */
    public static boolean saveResDrawableToFile(int resId, String savePath) {
        // The image is decoded to a Bitmap and written as JPEG at quality 70 whatever its source
        // format, so transparency is not kept. If decoding fails, bmap is null, and the exception
        // thrown by compress is caught, giving false.
        Resources res = ESApplicationHelper.getContext().getResources();
        InputStream is = res.openRawResource(resId);
        if (is == null) {
            return false;
        }
        Bitmap bmap = BitmapFactory.decodeStream(is);
        boolean hasError = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(savePath);
            bmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } catch (Exception e) {
            hasError = true;
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !hasError;
    }

    /**
     * 把字符串保存到文件里
     * @param str 数据
     * @param fullPath 文件完整名
     */
    public static void saveStringToFile(String str, String fullPath) {
        // The folder part is everything before the last separator, so fullPath must contain one;
        // without it lastIndexOf returns -1 and substring throws outside the try. The text is
        // encoded with the platform default charset, and write failures are silent.
        String dirPath = fullPath.substring(0, fullPath.lastIndexOf(File.separator));
        new File(dirPath).mkdirs(); //创建目录
        OutputStream os = null;
        try {
            File file = new File(fullPath);
            os = new FileOutputStream(file);
            byte[] bytes = str.getBytes();
            os.write(bytes, 0, bytes.length);
            os.close();
        } catch (Exception ignored) {
        } finally {
            closeStream(os);
        }
    }

    /**
     * 解压文件到目标路径
     * @param zipIS zip文件的输入流
     * @param dirPath 解压到的路径
     * @return 是否解压成功
     */
    public static boolean unzip(InputStream zipIS, String dirPath) {
        // Extracts entries under dirPath until the first error of any kind, including an entry
        // path rejected by resolveZipEntry. Entries already written stay on disk, and false is
        // returned. Closing zis also closes the caller's stream.
        boolean hasError = false;
        OutputStream ous = null;
        File baseDir = new File(dirPath);
        baseDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(zipIS);
        int temp;
        byte[] b = new byte[1024];
        ZipEntry entry;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entry names end with a slash, which is cut before the path is
                    // checked and created, e.g. img/ becomes img.
                    int pos = entryName.length() - 1;
                    entryName = entryName.substring(0, pos);
                    resolveZipEntry(baseDir, dirPath + File.separator + entryName).mkdirs();
                } else {
                    File f = resolveZipEntry(baseDir, dirPath + File.separator + entryName);
                    // Parent folders are created for file entries, since the archive may have no
                    // directory entries for them.
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                    ous = new FileOutputStream(f);
                    // zis.read returns -1 at the end of the current entry, so this loop copies
                    // exactly one entry, flushing each chunk as it is written.
                    while ((temp = zis.read(b)) != -1) {
                        ous.write(b, 0, temp);
                        ous.flush();
                    }
                    ous.close();
                }
            }
        } catch (Throwable e) {
            hasError = true;
        } finally {
            // ous still refers to the last opened file, so this closes it when an error stopped a
            // copy midway; for a completed entry it is a second close.
            if (ous != null) {
                try {
                    ous.close();
                } catch (IOException e) {
                    hasError = true;
                    e.printStackTrace();
                }
            }
            try {
                zis.close();
            } catch (IOException e) {
                hasError = true;
                e.printStackTrace();
            }
        }
        return !hasError;
    }

    /**
     * 取得zip条目对应的文件，并确认其位于解压目录之内
     */
    private static File resolveZipEntry(File baseDir, String entryPath) throws IOException {
        // Both paths are made canonical, which resolves .. and symbolic links, before comparing.
        // The target must equal the base folder or start with the base plus a separator; the added
        // separator stops a sibling such as /data/out2 from passing as inside /data/out. Example:
        // base /data/out with entry ../x resolves to /data/x and throws an IOException.
        File target = new File(entryPath);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryPath);
        }
        return target;
    }

    /**
     * 从zip中解压出来
     *
     * @param assetFile 压缩文件在asset中的路径
     * @param dirPath   解压出来要保存到的文件夹路径
     * @return 是否解压成功
     */
    public static boolean unzipAsset(String assetFile, String dirPath) {
        // unzip closes the stream it is given; an asset that cannot be opened returns false.
        try {
            InputStream is = ESApplicationHelper.getContext().getAssets().open(assetFile);
            return unzip(is, dirPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从zip中解压出来
     *
     * @param zipPath 压缩文件的本地路径
     * @param dirPath 解压出来要保存到的文件夹路径
     * @return 是否解压成功
     */
    public static boolean unzipFile(String zipPath, String dirPath) {
        // A zip file that cannot be opened returns false; otherwise unzip reports the result and
        // closes the stream.
        try {
            InputStream is = new FileInputStream(zipPath);
            return unzip(is, dirPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
