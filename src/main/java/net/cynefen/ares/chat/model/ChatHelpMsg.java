/*
 * Carries a login email, a platform name and a version string. The platform starts as "android",
 * and both constructors leave it so unless setPlatForm changes it.
 */
package net.cynefen.ares.chat.model;

public class ChatHelpMsg {

    private String mLoginEmail;
    private String mPlatForm = "android";
    private String mVersion;

    /**
     * Leaves email and version null.
     */
    public ChatHelpMsg() {
    }

    /**
     * Sets only email and version; the platform keeps its "android" default.
     */
    public ChatHelpMsg(String loginEmail, String version) {
        this.mLoginEmail = loginEmail;
        this.mVersion = version;
    }

    public String getLoginEmail() {
        return mLoginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.mLoginEmail = loginEmail;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getPlatForm() {
        return mPlatForm;
    }

    public void setPlatForm(String platForm) {
        this.mPlatForm = platForm;
    }

    @Override
    public String toString() {
        return "ChatHelpMsg{" +
                "mLoginEmail='" + mLoginEmail + '\'' +
                ", mPlatForm='" + mPlatForm + '\'' +
                ", mVersion='" + mVersion + '\'' +
                '}';
    }
}
