/*
 * Stand-in for the download library com.wenld.downloadutils (not served): where its downloads
 * are written. DownloadUtils.startDownload sets it to the account's folder under Downloads.
 */
package com.wenld.downloadutils.constant;

public class DownloadConfig {

    /** The folder that finished downloads are in, named by their file names. */
    public static String destFileDir;
}
