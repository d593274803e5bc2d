/*
 * Plain stand-in for the vendor push SDK's message (a device push service that can't run here):
 * the content of a pushed message, which CreatePushMessage reads.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    /**
     * Unlike the SDK's message, only content is kept: no title, description or extras.
     */
    private String content;

    public String getContent() {
        return content;
    }
}
