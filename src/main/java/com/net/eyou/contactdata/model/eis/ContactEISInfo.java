/*
 * Plain mutable holder for one contact's enterprise data, filled through setters and read back
 * through getters with no checks or conversion; text fields stay null until they are set.
 */
package com.net.eyou.contactdata.model.eis;

/**
 * A contact's enterprise (EIS) data: one enterprise_contacts row joined with its department and
 * department link. ContactRepository copies it into the eis fields of a ContactInfo.
 */
public class ContactEISInfo {

    private String email;
    private String name;
    private String nickName;
    private String avatarHash;
    /**
     * Like leader, this is a primitive that defaults to false, so data that never sets it reads as
     * false rather than unknown.
     */
    private boolean usedMailChat;
    private String company;
    private String phone;
    private String department;
    private boolean leader;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public boolean isUsedMailChat() {
        return usedMailChat;
    }

    public void setUsedMailChat(boolean usedMailChat) {
        this.usedMailChat = usedMailChat;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }
}
