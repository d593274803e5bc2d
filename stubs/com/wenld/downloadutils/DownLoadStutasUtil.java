/*
 * Stand-in for the download library com.wenld.downloadutils (not served): the state of a record
 * as the list shows it.
 */
package com.wenld.downloadutils;

import com.wenld.downloadutils.bean.FileInfo;

public class DownLoadStutasUtil {

    /** 1 not started, 2 downloading or waiting its turn, 3 paused, 4 finished. */
    public static int getDownLoadStatus(FileInfo info) {
        if (info.getOver()) {
            return 4;
        }
        if (DownloadUtils.isLoading(info.getId())) {
            return 2;
        }
        return info.getFinished() != null && info.getFinished() > 0 ? 3 : 1;
    }
}
