/*
 * Zip helpers: addToZip rebuilds an archive through a temporary file to append one entry,
 * zipDirectory packs a folder's plain files, and copy streams the bytes for both.
 */
package com.tutelatechnologies.sdk.framework;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the log and database exports: closing and zipping.
 */
public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        NetworkUtils.closeQuietly(closeable);
    }

    /**
     * Adds a file (when not null) to a zip, keeping the entries it holds; the new entry gets the
     * given time when it is above 0.
     */
    public static void addToZip(File zip, File add, long time) throws IOException {
        // The new archive is built beside the old one, so a failure while writing leaves the old
        // zip untouched.
        File temp = new File(zip.getPath() + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp))) {
            if (zip.exists()) {
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        // Only the entry names are kept, so old entry times are not carried over,
                        // and a duplicate name makes putNextEntry throw ZipException.
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        copy(in, out);
                    }
                }
            }
            if (add != null) {
                ZipEntry entry = new ZipEntry(add.getName());
                if (time > 0) {
                    entry.setTime(time);
                }
                out.putNextEntry(entry);
                try (InputStream in = new FileInputStream(add)) {
                    copy(in, out);
                }
            }
        }
        // The temporary file replaces the zip only after the output stream has been closed and
        // finished.
        if (!temp.renameTo(zip)) {
            temp.delete();
            throw new IOException("Could not replace " + zip);
        }
    }

    /** Zips the plain files of a folder (not the zip itself) into one zip. */
    public static void zipDirectory(File dir, File zip) throws IOException {
        // The folder is listed before the zip is opened, so a new zip is not in the list, and an
        // existing one is skipped by the equals check. A null list gives an empty zip.
        File[] files = dir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.equals(zip)) {
                        out.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new FileInputStream(file)) {
                            copy(in, out);
                        }
                    }
                }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream without closing either side, and on a ZipInputStream that
        // end is the end of the current entry.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}
