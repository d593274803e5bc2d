/*
 * Stand-in for the download library com.wenld.downloadutils (not served): one download record,
 * kept in its SQLite table (FileInfoDB) and sent with its broadcasts.
 */
package com.wenld.downloadutils.bean;

import java.io.Serializable;

public class FileInfo implements Serializable {

    private String id;
    private String url;
    private String fileName;
    /** bytes of the whole file, null while unknown */
    private Long length;
    /** bytes written so far */
    private Integer finished = 0;
    private boolean over;
    /** when it finished, "yyyy-MM-dd HH:mm" */
    private String overtime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public Integer getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public boolean getOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getOvertime() {
        return overtime;
    }

    public void setOvertime(String overtime) {
        this.overtime = overtime;
    }
}
