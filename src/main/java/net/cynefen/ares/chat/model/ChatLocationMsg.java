/*
 * Serializable holder with getters and setters only. Both coordinates are doubles that default to
 * 0.0, so an unset position reads the same as latitude 0, longitude 0, while disc stays null until
 * set.
 */
package net.cynefen.ares.chat.model;

import java.io.Serializable;

/**
 * A location sent in a chat: latitude, longitude and a description.
 */
public class ChatLocationMsg implements Serializable {
    private double lat;
    private double lon;
    private String disc;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getDisc() {
        return disc;
    }

    public void setDisc(String disc) {
        this.disc = disc;
    }
}
