/*
 * Plain data holder with no behaviour: whoever builds it fills the fields, and readers take the
 * name, the type and the is_default flag.
 */
package net.cynefen.ares.account;

/**
 * One entry of the organisation structure that the server's "struct" query returns (the global
 * directory, a domain or a group); it is also posted when the user picks the default entry.
 */
public class StructEvent {

    private int id;
    private String name;
    private String type;
    /**
     * An int flag, not a boolean, kept with its underscored name in the field and in both
     * accessors.
     */
    private int is_default;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }
}
