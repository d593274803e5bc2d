/*
 * Holds one ConfigItem per server endpoint (vmail API, IMAP, SMTP, POP3, CardDAV, WebDAV, CalDAV,
 * disk API, push API and MQTT) in a process-wide instance. The instance is filled from a
 * name-keyed map or from JSON through Gson, and toString writes it back to JSON. getInstance
 * creates the instance on first use, and getCleanData swaps it for an empty one.
 */
package net.cynefen.ares.account;

import com.google.gson.Gson;

import java.util.Map;

public class ServerConfig {

    protected static ServerConfig instance;

    private ConfigItem vmailapi;
    private ConfigItem imap;
    private ConfigItem smtp;
    private ConfigItem pop3;
    private ConfigItem carddav;
    private ConfigItem webdav;
    private ConfigItem caldav;
    private ConfigItem diskApi;
    private ConfigItem pushApi;

    /*MQTT*/
    private ConfigItem mqtt;

    public ConfigItem getMqtt() {
        return mqtt;
    }

    /**
     * Created lazily; every call returns the same object until getCleanData replaces it.
     */
    public static ServerConfig getInstance() {
        if (null == instance) {
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * Code that already holds the old instance keeps its old values; only later getInstance calls
     * see the empty one.
     */
    public static ServerConfig getCleanData() {
        instance = new ServerConfig();
        return instance;
    }

    public void setMqtt(ConfigItem mqtt) {
        this.mqtt = mqtt;
    }

    /**
     * Keys are lowercase names, and an absent key leaves its field unchanged. imap and smtp are
     * set only while still null, so a later call cannot replace them until getCleanData. The other
     * fields are overwritten on each call, and vmailapi goes through setVmailapi so that its host
     * is rebuilt.
     */
    public void SetServerConfig(Map<String, ConfigItem> configs) {

        if (configs.containsKey("vmailapi")) {
            setVmailapi(configs.get("vmailapi"));
        }

        if (configs.containsKey("mqtt")) {
            mqtt = configs.get("mqtt");
        }

        if (configs.containsKey("imap") && null == imap) {
            imap = configs.get("imap");
        }

        if (configs.containsKey("smtp") && null == smtp) {
            smtp = configs.get("smtp");
        }

        if (configs.containsKey("pop3")) {
            pop3 = configs.get("pop3");
        }

        if (configs.containsKey("carddav")) {
            carddav = configs.get("carddav");
        }

        if (configs.containsKey("webdav")) {
            webdav = configs.get("webdav");
        }

        if (configs.containsKey("caldav")) {
            caldav = configs.get("caldav");
        }

        if (configs.containsKey("diskapi")) {
            diskApi = configs.get("diskapi");
        }

        if (configs.containsKey("pushapi")) {
            pushApi = configs.get("pushapi");
        }
    }

    public ConfigItem getVmailapi() {
        return vmailapi;
    }


    public void setVmailapi(ConfigItem vmailapi) {

        if (vmailapi.getHost().contains("http")) {
            vmailapi.setHost(vmailapi.getRequestUrl());
        } else if (vmailapi.getSsl() == 0) {
            vmailapi.setHost("http://" + vmailapi.getRequestUrl());
        } else {
            vmailapi.setHost("https://" + vmailapi.getRequestUrl());
        }
        this.vmailapi = vmailapi;
    }

    public ConfigItem getImap() {
        return imap;
    }

    public void setImap(ConfigItem imap) {
        this.imap = imap;
    }

    public ConfigItem getSmtp() {
        return smtp;
    }

    public void setSmtp(ConfigItem smtp) {
        this.smtp = smtp;
    }

    public ConfigItem getPop3() {
        return pop3;
    }

    public void setPop3(ConfigItem pop3) {
        this.pop3 = pop3;
    }

    public ConfigItem getCarddav() {
        return carddav;
    }

    public void setCarddav(ConfigItem carddav) {
        this.carddav = carddav;
    }

    public ConfigItem getWebdav() {
        return webdav;
    }

    public void setWebdav(ConfigItem webdav) {
        this.webdav = webdav;
    }

    public ConfigItem getCaldav() {
        return caldav;
    }

    public void setCaldav(ConfigItem caldav) {
        this.caldav = caldav;
    }

    public ConfigItem getDiskApi() {
        return diskApi;
    }

    public void setDiskApi(ConfigItem diskApi) {
        this.diskApi = diskApi;
    }

    public ConfigItem getPushApi() {
        return pushApi;
    }

    public void setPushApi(ConfigItem pushApi) {
        this.pushApi = pushApi;
    }

    /**
     * Returns a new object without storing it as the shared instance. Gson matches JSON names to
     * field names here, so the disk entry is read from "diskApi", not "diskapi".
     */
    public static ServerConfig convertJsonToEntity(String json){
        return new Gson().fromJson(json, ServerConfig.class);
    }

    @Override
    public String toString() {
        // Gson writes every non-static field and by default leaves out fields that are null.
        return new Gson().toJson(this);
    }
}
