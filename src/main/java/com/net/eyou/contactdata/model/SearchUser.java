/*
 * Holds a user search result as Gson reads it: a list of UserBean entries with no setters
 * anywhere, so every value comes from the JSON. getUser replaces a missing list with an empty one
 * and keeps it.
 */
package com.net.eyou.contactdata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ?q=search_user answer: the users ("user") whose name or address matches the keyword. Field
 * names are the JSON keys.
 */
public class SearchUser {

    private List<UserBean> user;

    /**
     * Never null: an answer without "user" found nobody.
     */
    public List<UserBean> getUser() {
        if (user == null) {
            user = new ArrayList<>();
        }
        return user;
    }

    /**
     * One found user. The address is acct_name + "@" + domain_name.
     */
    public static class UserBean {

        private String acct_name;
        private String real_name;
        private String domain_name;
        private String role;
        private String org_unit;
        /**
         * The user's department paths, each from the top department down to the user's own.
         */
        private List<List<String>> gn;

        public String getAcct_name() {
            return acct_name;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getDomain_name() {
            return domain_name;
        }

        public String getRole() {
            return role;
        }

        public String getOrg_unit() {
            return org_unit;
        }

        /**
         * Unlike getUser, no empty default is made here: this returns null when the answer had no
         * gn.
         */
        public List<List<String>> getGn() {
            return gn;
        }
    }
}
