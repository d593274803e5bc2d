package com.net.eyou.contactdata.model;

import java.io.Serializable;

/**
 * Base of the results the user/organisation JSON API returns for one page of the directory
 * (domains, groups or users). Gson fills the subclasses' fields from the JSON keys of the same
 * name.
 */
public class ReusltEntity implements Serializable {
}
