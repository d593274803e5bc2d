/*
 * Holds the check's answer, read once from JSON into final fields that the getters return
 * unchanged.
 */
package net.cynefen.ares.upgrade;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The upgrade server's answer to a check: whether a newer version is out ("result" 1) and, if so,
 * its version, description, download URL and MD5, whether it is forced, how it is got, and the
 * patterns that a download link on a third party's page must match (remark 1) and must not match
 * (remark 2).
 */
public class UpgradeInfo implements Serializable {

    private final boolean mResultOk;
    private final String mVersion;
    private final String mDescription;
    private final String mUrl;
    private final String mMD5;
    private final boolean mForceUpgrade;
    private final UpgradeApproach mApproach;
    /**
     * Patterns for the download links on the third party's page; empty when the answer has none.
     */
    private final String mUrlRemark_1;
    private final String mUrlRemark_2;

    UpgradeInfo(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric key, so only an explicit 1 counts; the same
        // holds for force.
        mResultOk = json.optInt("result") == 1;
        // Missing strings come back as empty strings, never null.
        mVersion = json.optString("version");
        mDescription = json.optString("description");
        mUrl = json.optString("url");
        mMD5 = json.optString("md5");
        mForceUpgrade = json.optInt("force") == 1;
        // A missing approach means INNER. A value that names no constant makes valueOf throw
        // IllegalArgumentException, which fetchUpgradeInfo catches and turns into null.
        mApproach = UpgradeApproach.valueOf(json.optString("approach", UpgradeApproach.INNER.name()));
        mUrlRemark_1 = json.optString("url_remark_1");
        mUrlRemark_2 = json.optString("url_remark_2");
    }

    public boolean ismResultOk() {
        return mResultOk;
    }

    public String getmVersion() {
        return mVersion;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmMD5() {
        return mMD5;
    }

    public boolean isForceUpgrade() {
        return mForceUpgrade;
    }

    public UpgradeApproach getApproach() {
        return mApproach;
    }

    public String getmUrlRemark_1() {
        return mUrlRemark_1;
    }

    public String getmUrlRemark_2() {
        return mUrlRemark_2;
    }
}
