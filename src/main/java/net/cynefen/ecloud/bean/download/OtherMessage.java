/*
 * A serializable holder of a row position and an id, given to download calls.
 */
package net.cynefen.ecloud.bean.download;

import java.io.Serializable;

/**
 * What a download's broadcasts carry back to the list that started it: the row position.
 */
public class OtherMessage implements Serializable {

    /**
     * Set from a list row index by DownloadFragment.message; read back through getPostion.
     */
    private int postion;
    private String id;

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    public void setId(String id) {
        this.id = id;
    }
}
