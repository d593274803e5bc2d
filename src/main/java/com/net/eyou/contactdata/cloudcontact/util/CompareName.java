/*
 * Orders groups of contacts by the Rn of each group's first entry, using the collation rules of
 * the Chinese locale.
 */
package com.net.eyou.contactdata.cloudcontact.util;

import com.net.eyou.contactdata.model.UserEntity;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CompareName implements Comparator<List<UserEntity>> {
    @Override
    public int compare(List<UserEntity> o1, List<UserEntity> o2) {
        return Collator.getInstance(Locale.CHINA).compare(o1.get(0).getRn(), o2.get(0).getRn());
    }
}
