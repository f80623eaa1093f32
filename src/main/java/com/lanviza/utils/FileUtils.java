package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes the SDK's files. Writes and the lenient reads log failures instead of throwing.
 */
public class FileUtils {

    /**
     * Unlike readBytes, failures reach the caller as IOException.
     */
    public static String readFile(File file) throws IOException {
        return new String(readAll(file), "UTF-8");
    }

    /**
     * Returns null when the file can't be read.
     */
    public static byte[] readBytes(File file) {
        try {
            return readAll(file);
        } catch (IOException e) {
            Log.d(Constants.TAG, "Could not read " + Keys.firstLine(file.getAbsolutePath()), e);
            return null;
        }
    }

    private static byte[] readAll(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // Sized from the length at open time. A read that reports end of stream early leaves
            // the remaining bytes zero.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            // A single read may return fewer bytes than asked, hence the loop.
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Replaces any existing content. Failures are only logged, so the caller cannot tell whether
     * the file was written.
     */
    public static void writeBytes(File file, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not write " + Keys.firstLine(file.getAbsolutePath()), e);
        }
    }

    public static void writeString(File file, String text) {
        try {
            // Java always supports UTF-8, so this encoding error is not expected in practice.
            writeBytes(file, text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not encode text for " + Keys.firstLine(file.getAbsolutePath()), e);
        }
    }

    /**
     * Reads an object written by writeObject; null when that fails.
     */
    public static Object readObject(String path) {
        // Catches every Exception, so a missing file, a missing class or a class that no longer
        // matches all give null.
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d(Constants.TAG, "Could not read object from " + Keys.firstLine(path), e);
            return null;
        }
    }

    public static void writeObject(File file, Object object) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not write object to " + Keys.firstLine(file.getAbsolutePath()), e);
        }
    }
}
