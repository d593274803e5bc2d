/*
 * Holds one contact's user-written remark as plain mutable fields, set and read back with no
 * checks, so any field may be null and important starts false. Phones are the only field with
 * logic: addPhone only ever appends to the comma-separated string and clearPhones resets it.
 * Rebuilding the list therefore means clearPhones followed by addPhone for each number.
 */
package com.net.eyou.contactdata.model;

import org.apache.commons.lang3.StringUtils;

/**
 * The user's own notes on a contact (a row of contacts_remark, keyed by email). Wherever a field
 * here is not blank it wins over the contact's plain and enterprise data in ContactInfoWrapper.
 * Phones are kept as one comma-separated string, the form ContactInfoWrapper.phoneStringToList
 * splits. Work number, work phone and work fax are only carried in memory (they have no column).
 */
public class ContactRemarkInfo {

    /**
     * The key that ties the remark to its contact; it is neither checked nor changed here.
     */
    private String email;
    private String name;
    private String company;
    private String department;
    private String position;
    private String phones;
    private String address;
    private String others;
    private boolean important;
    private String worknum;
    private String workphones;
    private String faxwork;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * The phone numbers joined by ",", or null when there are none.
     */
    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    /**
     * Drops every phone number.
     */
    public void clearPhones() {
        // Null rather than an empty string, so getPhones then returns null and the next addPhone
        // starts a fresh list.
        phones = null;
    }

    /**
     * Appends a number to the comma-separated list. Blank numbers are skipped.
     */
    public void addPhone(String phone) {
        // Uses isBlank so whitespace-only numbers never enter the list; e.g. starting from null,
        // adding "123", " " and "456" leaves "123,456".
        if (StringUtils.isBlank(phone)) {
            return;
        }
        // isEmpty covers both null and "", so the first number is stored alone, with no leading
        // comma.
        if (StringUtils.isEmpty(phones)) {
            phones = phone;
        } else {
            phones = phones + "," + phone;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public String getWorknum() {
        return worknum;
    }

    public void setWorknum(String worknum) {
        this.worknum = worknum;
    }

    public String getWorkphones() {
        return workphones;
    }

    public void setWorkphones(String workphones) {
        this.workphones = workphones;
    }

    public String getFaxwork() {
        return faxwork;
    }

    public void setFaxwork(String faxwork) {
        this.faxwork = faxwork;
    }
}
