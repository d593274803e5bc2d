/*
 * Loads a file's full content as a byte array by path, using Commons IO.
 */
package net.cynefen.ecloud.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Reads a whole file into memory, for uploading it as one request body.
 */
public class FiletoByte {

    /**
     * Returns the bytes of the file at filePath; throws IOException when it is missing or
     * unreadable.
     */
    public static byte[] File2byte(String filePath) throws IOException {
        return FileUtils.readFileToByteArray(new File(filePath));
    }
}
