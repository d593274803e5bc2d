/*
 * Holds six values about a device entry in snake_case-named fields with matching accessors, and
 * has no logic beyond get and set.
 */
package net.cynefen.ares.chat.model;

public class DeviceInfo {
    private String _id;
    private String user_name;
    private String device_id;
    private String passwd;
    private Object reg_date;
    private double create_date;

    /**
     * Returns a double that defaults to 0.0, unlike reg_date, which defaults to null.
     */
    public double getCreate_date() {
        return create_date;
    }

    public void setCreate_date(double create_date) {
        this.create_date = create_date;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Typed as Object, so callers must check the runtime type before casting; it is null until
     * set.
     */
    public Object getReg_date() {
        return reg_date;
    }

    public void setReg_date(Object reg_date) {
        this.reg_date = reg_date;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

}
