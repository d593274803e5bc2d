/*
 * Holds two lists, recent contacts and recommended contacts, whose entries each carry a name and
 * an ei string. Both are plain mutable beans with no checks. Fields stay null until their setters
 * are called, and getters return the stored list itself.
 */
package com.net.eyou.contactdata.database;

import java.util.List;

public class RecentContacts {

    /**
     * Null until setRecent_contacts is called. Changes made to the returned list show up in this
     * object.
     */
    private List<RecentContactsBean> recent_contacts;
    private List<RecommendedContactsBean> recommended_contacts;

    public List<RecentContactsBean> getRecent_contacts() {
        return recent_contacts;
    }

    public void setRecent_contacts(List<RecentContactsBean> recent_contacts) {
        this.recent_contacts = recent_contacts;
    }

    public List<RecommendedContactsBean> getRecommended_contacts() {
        return recommended_contacts;
    }

    public void setRecommended_contacts(List<RecommendedContactsBean> recommended_contacts) {
        this.recommended_contacts = recommended_contacts;
    }

    /**
     * Has the same shape as RecommendedContactsBean but is a separate type, so entries of one list
     * cannot be put in the other.
     */
    public static class RecentContactsBean {
        private String name;
        private String ei;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEi() {
            return ei;
        }

        public void setEi(String ei) {
            this.ei = ei;
        }
    }

    public static class RecommendedContactsBean {
        private String name;
        private String ei;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEi() {
            return ei;
        }

        public void setEi(String ei) {
            this.ei = ei;
        }
    }
}
