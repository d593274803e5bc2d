/*
 * Holds one contact's mail-side profile next to a parallel set of EIS fields (name, nickname,
 * avatar hash, company, department, phone, MailChat flag), plus mail counters and deletion and
 * leader flags. Apart from the four avatar URL helpers, every member is a plain accessor with no
 * validation. ContactInfoWrapper reads both sets and decides which one to show.
 */
package com.net.eyou.contactdata.model;

import org.apache.commons.lang3.StringUtils;

public class ContactInfo {

	private String name;
	private String email;
	/**
	 * Raw avatar hash. The avatar URL helpers derive their values from it and treat a blank hash
	 * as no avatar.
	 */
	private String avatarHash;
	private String company;
	private String department;
	private String position;

    //EIS的字段
    private String eisName;

    /**
     * 昵称,部分企业联系人没有name,只有nikeName
     */
    private String eisNickName;

    /**
     * 头像Hash
     */
    private String eisAvatarHash;

    /**
     * 企业联系人公司
     */
    private String eisCompany;

    private String eisDepartment;

    /**
     * 是否是主管信息
     */
    private boolean isLeader;


	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Kept as a single string. ContactInfoWrapper.phoneStringToList splits it on commas when
	 * phones are shown.
	 */
	private String phone;

	public String getWork_num() {
		return work_num;
	}

	public void setWork_num(String work_num) {
		this.work_num = work_num;
	}

	private String work_num;
    /**
     * 手机号码
     */
    private String eisPhone;
    
    /**
     * ContactInfoWrapper.isUsedMailChat ORs this flag with eisUsedMailChat, so either one being
     * true is enough.
     */
    private boolean usedMailChat;
    
    private boolean eisUsedMailChat;
    
    /**
     * Used by ContactInfoWrapper.getShowName only after the remark, EIS and plain names are all
     * blank.
     */
    private String mailName;//邮箱名称，邮件域名中有的名称
    
    /**
     * 邮件发送数量
     */
    private int sendCount;

    /**
     * 邮件接收数量
     */
    private int receiveCount;

    /**
     * 别人的邮箱账号在本地是否被删除
     */
    private boolean isDeleted;

    /**
     * 该联系人是否是企业联系人
     */
    private boolean isEISContact;

    /**
     * Appends "_small" to the EIS hash, so "abc" gives "abc_small". A null, empty or
     * whitespace-only hash gives null.
     */
    public String getEISAvatarUrl_S(){
        if(!StringUtils.isBlank(eisAvatarHash)){
            return eisAvatarHash + "_small";
        }
        return null;
    }

    /**
     * Unlike getEisAvatarHash, this returns null for a whitespace-only hash instead of the raw
     * value.
     */
    public String getEISAvatarUrl(){
        if(!StringUtils.isBlank(eisAvatarHash)){
            return eisAvatarHash;
        }
        return null;
    }

    /**
     * Same rule as the EIS variant but uses the contact's own avatarHash. For example, "abc" gives
     * "abc_small" and a blank hash gives null.
     */
    public String getAvatarUrl_S(){
	    if(!StringUtils.isBlank(avatarHash)){
	        return avatarHash + "_small";
        }
        return null;
    }

    
	/**
	 * Returns avatarHash unchanged, or null when it is blank, so callers can test a single null
	 * instead of checking for blanks.
	 */
	public String getAvatarUrl(){
	    if(!StringUtils.isBlank(avatarHash)){
	        return avatarHash;
        }
        return null;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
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

    public boolean isEisUsedMailChat() {
        return eisUsedMailChat;
    }

    public void setEisUsedMailChat(boolean eisUsedMailChat) {
        this.eisUsedMailChat = eisUsedMailChat;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    /**
     * Getter and setter both drop the "is" prefix of the field name, as do the leader accessors.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isEISContact() {
        return isEISContact;
    }

    public void setEISContact(boolean isEISContact) {
        this.isEISContact = isEISContact;
    }

    public String getEisName() {
        return eisName;
    }

    public void setEisName(String eisName) {
        this.eisName = eisName;
    }

    public String getEisNickName() {
        return eisNickName;
    }

    public void setEisNickName(String eisNickName) {
        this.eisNickName = eisNickName;
    }

    public String getEisAvatarHash() {
        return eisAvatarHash;
    }

    public void setEisAvatarHash(String eisAvatarHash) {
        this.eisAvatarHash = eisAvatarHash;
    }

    public String getEisCompany() {
        return eisCompany;
    }

    public void setEisCompany(String eisCompany) {
        this.eisCompany = eisCompany;
    }

    public String getEisDepartment() {
        return eisDepartment;
    }

    public void setEisDepartment(String eisDepartment) {
        this.eisDepartment = eisDepartment;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public String getEisPhone() {
        return eisPhone;
    }

    public void setEisPhone(String eisPhone) {
        this.eisPhone = eisPhone;
    }


	public boolean isUsedMailChat() {
		return usedMailChat;
	}

	public void setUsedMailChat(boolean usedMailChat) {
		this.usedMailChat = usedMailChat;
	}

	public String getMailName() {
		return mailName;
	}

	public void setMailName(String mailName) {
		this.mailName = mailName;
	}

	/**
	 * Returned as stored, with no comma splitting, unlike the phone values that ContactInfoWrapper
	 * shows as a list.
	 */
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

	/**
	 * Read by ContactInfoWrapper.getShowWork_phone when the remark gives no work phone.
	 */
	private String workphones;

	/**
	 * Read by ContactInfoWrapper.getShowWork_fax when the remark gives no fax.
	 */
	private String faxwork;

}
