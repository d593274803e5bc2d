/*
 * Serializable user record, built either empty or from a map keyed by vCard-style properties such
 * as "FN", "EMAIL;TYPE=PREF" and "TEL;TYPE=CELL". The map constructor fills a missing ORG,
 * X-STAFFID or X-DEPARTMENT with the placeholder "待完善" and leaves the other missing keys null.
 * getEmail builds an address from an and dn when both are set, and otherwise returns the stored
 * email.
 */
package com.net.eyou.contactdata.model;

import com.net.eyou.contactdata.util.PinyinUtils;

import java.io.Serializable;
import java.util.Map;

public class UserEntity implements Serializable {

	/**
	 * Sort key source: getSortLetters passes it to PinyinUtils.getAlpha.
	 */
	private String rn;

	private String real_name;

	private String mobile;

	private String gender;

	private String birthday;

	private String id_card_num;

	private String work_num;

	private String unique_num;

	private String tel_home;

	private String tel_work;

	private String fax_home;

	private String fax_work;

	private String org_name;
	private String org_unit;
	private String role;
	private String email;
	private String acct_id;
	private String dn;
	private String an;
	/**
	 * Not set by either constructor, so it starts false.
	 */
	private boolean isSelected;

	public String getSortLetters() {

		return PinyinUtils.getAlpha(getRn());

	}

	/**
	 * ORG is stored in dn and X-DEPARTMENT in org_name. gender, birthday, an and the other
	 * unmapped fields stay null.
	 */
	public UserEntity(Map<String, String> arrMap) {
		this.rn = arrMap.get("FN");
		this.email = arrMap.get("EMAIL;TYPE=PREF");
		this.real_name = arrMap.get("N");
		this.mobile = arrMap.get("TEL;TYPE=CELL");
		this.tel_work = arrMap.get("TEL;TYPE=WORK");
		this.fax_work = arrMap.get("TEL;TYPE=FAX,WORK");
		this.role = arrMap.get("TITLE");
		this.acct_id = arrMap.get("UID");
		// After this constructor dn is never null. Once setAn is called, getEmail therefore builds
		// a composed address even without ORG: for example, an "li" with ORG missing gives
		// "li@待完善".
		this.dn = arrMap.get("ORG") == null ? "待完善" : arrMap.get("ORG");
		this.work_num = arrMap.get("X-STAFFID") == null ? "待完善"
				: arrMap.get("X-STAFFID");
		this.org_name = arrMap.get("X-DEPARTMENT") != null ? arrMap
				.get("X-DEPARTMENT") : "待完善";
	}

	public UserEntity() {

	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAn() {
		return an;
	}

	public void setAn(String an) {
		this.an = an;
	}

	public String getAcct_id() {
		return acct_id;
	}

	public void setAcct_id(String acct_id) {
		this.acct_id = acct_id;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getRn() {
		return rn;
	}

	public void setRn(String rn) {
		this.rn = rn;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getId_card_num() {
		return id_card_num;
	}

	public void setId_card_num(String id_card_num) {
		this.id_card_num = id_card_num;
	}

	public String getWork_num() {
		return work_num;
	}

	public void setWork_num(String work_num) {
		this.work_num = work_num;
	}

	public String getUnique_num() {
		return unique_num;
	}

	public void setUnique_num(String unique_num) {
		this.unique_num = unique_num;
	}

	public String getTel_home() {
		return tel_home;
	}

	public void setTel_home(String tel_home) {
		this.tel_home = tel_home;
	}

	public String getTel_work() {
		return tel_work;
	}

	public void setTel_work(String tel_work) {
		this.tel_work = tel_work;
	}

	public String getFax_home() {
		return fax_home;
	}

	public void setFax_home(String fax_home) {
		this.fax_home = fax_home;
	}

	public String getFax_work() {
		return fax_work;
	}

	public void setFax_work(String fax_work) {
		this.fax_work = fax_work;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getOrg_unit() {
		return org_unit;
	}

	public void setOrg_unit(String org_unit) {
		this.org_unit = org_unit;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getEmail() {
		if (an != null && dn != null) {
			return an + "@" + dn;
		}
		return email;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
