/*
 * Combines a ContactInfo with an optional ContactRemarkInfo and resolves each displayed attribute
 * by precedence: a non-blank remark value first, then the EIS value where one exists, then the
 * plain contact value. contactInfo must be set before any getter is called, because every path
 * dereferences it, while remarkInfo may stay null. Identity is by email alone, and equals and
 * hashCode both read contactInfo's email. The BaseContact methods forward to the resolved "show"
 * getters.
 */
package com.net.eyou.contactdata.model;

import com.net.eyou.contactdata.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.contact.BaseContact;

import org.apache.commons.lang3.StringUtils;

public class ContactInfoWrapper implements BaseContact {

    /**
     * Public and unchecked. buildTempContact is the only code shown that assigns it, and a wrapper
     * without it throws on most calls.
     */
    public ContactInfo contactInfo;
    public ContactRemarkInfo remarkInfo;

    public boolean isEisContact() {
        return contactInfo.isEISContact();
    }
    
    public boolean isDeleted() {
        return contactInfo.isDeleted();
    }

    /**
     * A null email becomes "" here, so getEmail on this temp contact never returns null. The
     * two-argument overload does no such replacement.
     */
    public static ContactInfoWrapper buildTempContact(String email) {
        if (email == null) {
            email = "";
        }
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        ContactInfo info = new ContactInfo();
        info.setEmail(email);
        
        wrapper.contactInfo = info;
        return wrapper;
    }
    public static ContactInfoWrapper buildTempContact(String email, String name) {
    	ContactInfoWrapper wrapper = new ContactInfoWrapper();
    	ContactInfo info = new ContactInfo();
    	info.setEmail(email);
    	info.setName(name);
    	
    	wrapper.contactInfo = info;
    	return wrapper;
    }


    //得到显示的name
    public String getShowName() {
        // Name order: remark name, EIS name, plain name, mailName, then StringUtil.getEmailPrefix
        // of the email. For example, a contact with only the email set and no names reaches the
        // last branch.
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getName())) {
            return remarkInfo.getName();
        }
        else if (!StringUtils.isBlank(contactInfo.getEisName())) {
            return contactInfo.getEisName();
        }
        
        else if (!StringUtils.isBlank(contactInfo.getName())) {
            return contactInfo.getName();
        }
        else if(!StringUtils.isBlank(contactInfo.getMailName())){
        	return contactInfo.getMailName();
        }
        else {
            return StringUtil.getEmailPrefix(contactInfo.getEmail());
        }
    }
    /**
     * The final branch returns the plain company even when it is blank or null.
     */
    public String getShowCompany() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getCompany())) {
            return remarkInfo.getCompany();
        }
        else if (!StringUtils.isBlank(contactInfo.getEisCompany())) {
            return contactInfo.getEisCompany();
        }
        else {
            return contactInfo.getCompany();
        }
    }

    public void setRemarkInfo(ContactRemarkInfo remarkInfo){
        this.remarkInfo = remarkInfo;
    }

    public String getShowDepartment() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getDepartment())) {
            return remarkInfo.getDepartment();
        }
        else if (!StringUtils.isBlank(contactInfo.getEisDepartment())) {
            return contactInfo.getEisDepartment();
        }
        else {
            return contactInfo.getDepartment();
        }
    }

    /**
     * Position has no EIS level: the remark value wins if it is non-blank, otherwise the plain
     * value is used.
     */
    public String getShowPosition() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getPosition())) {
            return remarkInfo.getPosition();
        }
        else {
            return contactInfo.getPosition();
        }
    }
    
	/**
	 * Address comes only from the remark. Without one, the result is "" rather than null.
	 */
	public String getShowAddress() {
		if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getAddress())) {
			return remarkInfo.getAddress();
		} else {
			return "";
		}

	}

    /**
     * 得到显示的手机号码
     *
     * @return
     */
    public List<String> getShowPhones() {
        // Same three-level order as the name. If the plain phone is blank, phoneStringToList
        // returns null, so callers must check for null and not just for an empty list.
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getPhones())) {
            return phoneStringToList(remarkInfo.getPhones());
        }
        else if (!StringUtils.isBlank(contactInfo.getEisPhone())) {
            return phoneStringToList(contactInfo.getEisPhone());
        }
        else {
            return phoneStringToList(contactInfo.getPhone());
        }
    }
    
    /**
     * 得到显示的工号
     *
     * @return
     */
	public String getShowWork_num() {
		// Returns null, not blank, when neither source has a value. The work phone and fax getters
		// below follow the same rule.
		if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getWorknum())) {
			return remarkInfo.getWorknum();
		} else if (!StringUtils.isBlank(contactInfo.getWork_num())) {
			return contactInfo.getWork_num();
		} else {
			return null;
		}
	}
	//得到显示的公司电话
	public String getShowWork_phone(){
		if(remarkInfo!=null && !StringUtils.isBlank(remarkInfo.getWorkphones())){
			return remarkInfo.getWorkphones();
		}else if(!StringUtils.isBlank(contactInfo.getWorkphones())){
			return contactInfo.getWorkphones();
		}else{
			return null;
		}
	}
	//得到显示的公司传真
	public String getShowWork_fax(){
		if(remarkInfo!=null && !StringUtils.isBlank(remarkInfo.getFaxwork())){
			return remarkInfo.getFaxwork();
		}else if(!StringUtils.isBlank(contactInfo.getFaxwork())){
			return contactInfo.getFaxwork();
		}else{
			return null;
		}
	}
	//得到其他备注信息
	public String getOtherRemark(){
		if(remarkInfo != null && !StringUtils.isBlank(remarkInfo.getOthers())){
			return remarkInfo.getOthers();
		}else{
			return null;
		}
	}
	
	//得到V信息
	public boolean isImportant() {
		// A missing remark counts as not important.
		if (remarkInfo != null && remarkInfo.isImportant()){
			return true;
		}else{
			return false;
		}
	}


    /**
     * 将一个逗号分割的字符串转为list
     *
     * @param phoneString
     * @return
     */
    public static List<String> phoneStringToList(String phoneString) {
        // Blank input yields null rather than an empty list.
        if (StringUtils.isBlank(phoneString)) {
            return null;
        }

        List<String> result = new ArrayList<String>();

        // Pieces are not trimmed and String.split drops trailing empty strings. For example, "138,
        // 139," becomes ["138", " 139"], and ",5" becomes ["", "5"].
        if (phoneString.contains(",")) {
            String[] strings = phoneString.split(",");

            for (String num : strings) {
                result.add(num);
            }
        }
        else {
            result.add(phoneString);
        }

        return result;
    }

    public String getShowAvatarUrl_S() {
        // Avatar order is the reverse of the name order: the contact's own avatar is tried before
        // the EIS one. If both hashes are blank the result is null.
        if (!StringUtils.isBlank(contactInfo.getAvatarUrl_S())) {
            return contactInfo.getAvatarUrl_S();
        }
        else {
            return contactInfo.getEISAvatarUrl_S();
        }
    }

    public String getShowAvatarUrl() {
        if (!StringUtils.isBlank(contactInfo.getAvatarUrl())) {
            return contactInfo.getAvatarUrl();
        }
        else {
            return contactInfo.getEISAvatarUrl();
        }
    }

    public boolean isUsedMailChat() {
        return contactInfo.isUsedMailChat() || contactInfo.isEisUsedMailChat();
    }

    
    @Override
    public boolean equals(Object object){
        // Also returns false for null, because instanceof is false for null.
        if(!(object instanceof ContactInfoWrapper)){
            return false;
        }

        ContactInfoWrapper o = (ContactInfoWrapper)object;
        // o.getEmail() reads o.contactInfo's email. The comparison is case-sensitive, and two null
        // emails count as equal.
        if (StringUtils.equals(contactInfo.getEmail(), o.getEmail())){
        	return true;
        }else{
        	return false;
        }
    }

	@Override
	public int hashCode() {
		// Matches equals: equal emails give equal hashes, and a null email hashes to 0.
		String email = contactInfo.getEmail();
		return email == null ? 0 : email.hashCode();
	}

	@Override
	public String getEmail() {
		return contactInfo.getEmail();
	}

	@Override
	public String getDisplayName() {
		return getShowName();
	}

	@Override
	public String getAvatarUrl_S() {
		return getShowAvatarUrl_S();
	}

	@Override
	public String getAvatarUrl() {
		return getShowAvatarUrl();
	}


	/**
	 * Writes through to contactInfo, so getShowName can fall back to this name once the remark,
	 * EIS and plain names are blank.
	 */
	@Override
	public void setMailName(String name) {
		contactInfo.setMailName(name);
	}

	@Override
	public String getPosition() {
		
		return contactInfo.getDepartment();
	}


}
