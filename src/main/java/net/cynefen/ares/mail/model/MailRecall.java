/*
 * Plain holder of three strings with getters and setters and no checks; each field is null until
 * it is set.
 */
package net.cynefen.ares.mail.model;

/**
 * One recipient of a sent mail on the recall screen, with the recall status shown for it.
 */
public class MailRecall {

    private String mAddress;
    private String mName;
    /** the shown status text, such as "撤回" (can be recalled) or "撤回成功" */
    private String mStatus;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
