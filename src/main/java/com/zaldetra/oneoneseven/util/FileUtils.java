/*
 * Maps downloaded comics onto a folder tree under external storage, and reads, writes, sizes and
 * deletes files in it. Every path is getDownloadPath() plus a comic id, and for chapter files a
 * chapter id: comic/data, comic/cover, comic/chapter/data, and one file per picture inside the
 * chapter folder. Of the path getters, only getDownloadPicFile creates folders; the rest just
 * build File objects, so writing a data or cover file assumes its folder already exists. The
 * stream and text helpers absorb I/O errors: inputStreamToFile logs them, writeFile drops them,
 * and readFile returns null.
 */
package com.zaldetra.oneoneseven.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    private static final String APP_SD_PATH = "/117";


    public static String getDownloadPath() {
        // The result ends in "/" and each getter appends another. For comic "42" this gives
        // ".../download//42/data", which java.io.File normalizes to a single separator.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + APP_SD_PATH + "/download/";
    }

    public static File getComicDataCacheFile(String comicId) {
        return new File(getDownloadPath() + "/" + comicId + "/data");
    }

    public static boolean hasCachedComicDataFile(String comicId) {
        return new File(getDownloadPath() + "/" + comicId + "/data").exists();
    }

    public static File getComicCoverCacheFile(String comicId) {
        return new File(getDownloadPath() + "/" + comicId + "/cover");
    }

    public static boolean hasCachedComicCover(String comicId) {
        return new File(getDownloadPath() + "/" + comicId + "/cover").exists();
    }

    public static File getChapterDataCacheFile(String comicId, String chapterId) {
        return new File(getDownloadPath() + "/" + comicId + "/" + chapterId + "/data");
    }

    public static File getDownloadedPicFile(String comicId, String chapterId, int id) {
        // The name is the hash of the id's decimal text, e.g. id 7 gives "7".hashCode() = 55, and
        // id 12 gives 31*49+50 = 1569. getDownloadPicFile uses the same rule, so the existence
        // check and the write target agree.
        return new File(getDownloadPath() + "/" + comicId + "/" + chapterId + "/" + String.valueOf(id).hashCode());
    }

    public static File getDownloadPicFile(String comicId, String chapterId, int id) throws IOException {
        // The chapter folder is created first so the returned file can be opened for writing. The
        // mkdirs result is not checked.
        File dir = new File(getDownloadPath() + "/" + comicId + "/" + chapterId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir.getAbsolutePath() + "/" + String.valueOf(id).hashCode());
    }

    public static boolean deleteChapter(int comicId, String chapterId) {
        // comicId is an int here but a String elsewhere. Concatenation yields the same digits, so
        // deleteComic(42) removes what "42" created.
        return deleteDirectory(getDownloadPath() + "/" + comicId + "/" + chapterId + "/");
    }

    public static boolean deleteComic(int comicId) {
        return deleteDirectory(getDownloadPath() + "/" + comicId + "/");
    }


    //删除文件夹和文件夹里面的文件
    public static boolean deleteDirectory(String dir) {
        String dirs = dir;
        // The trailing separator makes the string always name a directory.
        if (!dir.endsWith(File.separator)) {
            dirs = dir + File.separator;
        }
        File dirFile = new File(dirs);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            // A missing path or a plain file gives false, so deleting a chapter that was never
            // downloaded reports failure.
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Deletion is depth-first and stops at the first failure. This can leave some files
        // deleted, the rest in place, and a false result.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = files[i].delete();
                if (!flag) break;
            } // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        // 删除当前目录
        return dirFile.delete();

    }


    /**
     * Closes the given stream and the file. On any failure the partly written file is deleted
     * and the error is only logged.
     */
    public static void inputStreamToFile(InputStream stream, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte data[] = new byte[8192];
            int count;
            // read may return fewer than 8192 bytes, so only count bytes are written each pass. A
            // return of -1 marks the end of the stream.
            while ((count = stream.read(data, 0, 8192)) != -1) {
                os.write(data, 0, count);
            }
            os.close();
            stream.close();
        } catch (Exception e) {
            Log.e("", "write file failed\n" + e.getMessage());
            try {
                if (os != null) {
                    os.close();
                }
                stream.close();
            } catch (IOException e2) {
                // closing failures are ignored
            }
            file.delete();
        }
    }


    public static void writeFile(String json, File file) {
        FileOutputStream stream = null;
        try {
            if (!file.exists()) {
                // createNewFile throws if the parent folder is missing. The catch below then
                // returns silently, so the caller is not told that nothing was written.
                file.createNewFile();
            }
            stream = new FileOutputStream(file);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte data[] = json.getBytes();
            stream.write(data);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e2) {
                // closing failures are ignored
            }
            return;
        }
    }

    public static String readFile(String path) {
        return readFile(new File(path));

    }

    public static String readFile(File file) {
        // Returns null for a missing file or a read error, and an empty string for an empty file.
        String result = null;
        if (!file.exists()) {
            return null;
        }
        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(file);
            StringBuffer buffer = new StringBuffer();
            String s;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // readLine strips line terminators, so lines are joined directly: a file holding
            // "a\nb" comes back as "ab".
            while ((s = bufferedReader.readLine()) != null) {
                buffer.append(s);
            }
            result = buffer.toString();
        } catch (IOException e) {
            result = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // closing failures are ignored
            }
        }
        return result;
    }



    public static long getDirSize(File dir) {
        // Sums file lengths recursively: a missing path counts 0, a plain file counts its length,
        // and directory entries add nothing themselves.
        if (!dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            size += getDirSize(files[i]);
        }
        return size;
    }

}
