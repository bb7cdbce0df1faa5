/*
 * Writes one directory tree into a single zip file. compress opens the output, and add walks the
 * tree depth first, writing an entry ending in "/" for each directory and copying each file in 8
 * KB chunks. An IOException ends the whole run and is only logged; the stream is still closed by
 * try-with-resources.
 */
package com.allezo.yxf;

import com.allezo.component_log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将目录压缩为zip,忽略指定文件
 */
final class ZipCompressor {
    private final File zipFile;
    /**
     * Holds absolute file paths; they are compared as exact strings against File.getAbsolutePath.
     */
    private final List<String> ignoredPaths;

    ZipCompressor(String zipPath, List<String> ignoredPaths) {
        this.zipFile = new File(zipPath);
        this.ignoredPaths = ignoredPaths;
    }

    /**
     * 压缩目录,压缩包内以该目录名为根
     */
    void compress(String dirPath) {
        File dir = new File(dirPath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The directory's own name becomes the root. For example, compressing "/x/logs" gives
            // the entries "logs/", "logs/a.log" and so on.
            add(out, dir, dir.getName());
        } catch (IOException e) {
            Log.e("ZipCompressor", "压缩失败 " + dirPath, e);
        }
    }

    private void add(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            // listFiles returns null when the directory cannot be read. Such a directory gets only
            // its own entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        // The check runs only for files, so listing a directory's path here excludes nothing.
        if (ignoredPaths != null && ignoredPaths.contains(file.getAbsolutePath())) {
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, so the loop stops on any value that is not
            // positive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
