/*
 * Result entity carrying a list of DomainEntity items. getChildCount throws NullPointerException
 * if the list was never set.
 */
package com.net.eyou.contactdata.model;

import java.util.List;

public class DomainReusltEntity extends ReusltEntity {

	private List<DomainEntity> domain;

	public List<DomainEntity> getDomain() {
		return domain;
	}

	public void setDomain(List<DomainEntity> domain) {
		this.domain = domain;
	}

	public int getChildCount(){
		return domain.size();
	}
}
