/*
 * A single static helper that copies a list of addresses into an org.json array for a request
 * parameter.
 */
package com.net.eyou.contactdata.util.network;

import java.util.List;

import org.json.JSONArray;

/**
 * Builds the JSON parameters of the contacts module's fixed-host requests.
 */
public class JsonCreater {

    /**
     * The "data" parameter of the contacts sync: a JSON array of the addresses whose profiles are
     * asked for, in the given order, e.g. ["alice@mail.example","bob@mail.example"]. Null entries
     * are left out; null gives an empty array.
     */
    public static JSONArray createSyncContactsParam(List<String> contacts) {
        JSONArray array = new JSONArray();
        if (contacts != null) {
            for (String email : contacts) {
                // The check keeps JSON nulls out of the array, so every entry the server gets is a
                // string.
                if (email != null) {
                    array.put(email);
                }
            }
        }
        return array;
    }
}
