/*
 * Read-only holder of a domain's name, description and display name; it has no setters, so its
 * values come only from Gson filling the fields by reflection.
 */
package com.net.eyou.contactdata.model;

import java.io.Serializable;

/**
 * One mail domain of the directory ("domain" entries of the ?q=domain answer). Field names are the
 * JSON keys.
 */
public class DomainEntity implements Serializable {

    private String domain_name;
    private String description;
    private String display_name;

    public String getDomain_name() {
        return domain_name;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplay_name() {
        return display_name;
    }
}
