/*
 * Serializable payload for an OA message: sponsor, title, OA type enum, event id, URL and an extra
 * expand string, all set and read through accessors that do no checks.
 */
package net.cynefen.ares.chat.model;

import net.cynefen.ares.chat.model.chatenum.OaTypeEnum;

import java.io.Serializable;

public class ChatOaMsg implements Serializable {

    private String mOASponsor;
    private String mOATitle;
    /**
     * Enum values are serialized by constant name, so reading a copy back needs the same constant
     * to exist in OaTypeEnum.
     */
    private OaTypeEnum mOATypeEnum ;
    private String mOAEventId;
    private String URL;
    private String mExpand;

    public String getOASponsor() {
        return mOASponsor;
    }

    public void setOASponsor(String OASponsor) {
        this.mOASponsor = OASponsor;
    }

    public String getOATitle() {
        return mOATitle;
    }

    public void setOATitle(String OATitle) {
        this.mOATitle = OATitle;
    }

    public OaTypeEnum getOATypeEnum() {
        return mOATypeEnum;
    }

    public void setOATypeEnum(OaTypeEnum OATypeEnum) {
        this.mOATypeEnum = OATypeEnum;
    }

    public String getOAEventId() {
        return mOAEventId;
    }

    public void setOAEventId(String OAEventId) {
        this.mOAEventId = OAEventId;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }


    public String getExpand() {
        return mExpand;
    }

    public void setExpand(String expand) {
        this.mExpand = expand;
    }

    @Override
    public String toString() {
        // Prints every field, with nulls as the text null; ChatMessage.toString embeds this text
        // through string concatenation when this payload is set.
        return "ChatOaMsg{" +
                "mOASponsor='" + mOASponsor + '\'' +
                ", mOATitle='" + mOATitle + '\'' +
                ", mOATypeEnum=" + mOATypeEnum +
                ", mOAEventId='" + mOAEventId + '\'' +
                ", URL='" + URL + '\'' +
                ", mExpand='" + mExpand + '\'' +
                '}';
    }
}
