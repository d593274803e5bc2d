/*
 * Callback for loading EIS contacts, with success delivered either as EISNode items or as separate
 * user and group result lists.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.GroupReusltEntity;
import com.net.eyou.contactdata.model.USerReusltEntity;
import com.net.eyou.contactdata.model.eis.EISNode;

import java.util.List;

public interface LoadEISContactNewCallbak {

    void loadEISContactSuccess(List<EISNode> users);
    /**
     * An overload of the success callback that takes user and group entities instead of a single
     * node list.
     */
    void loadEISContactSuccess(List<USerReusltEntity> users, List<GroupReusltEntity> groups);

    void loadEISContactFail(Exception e);

    /*没有本地数据的情况,尝试去加载网络数据*/
    void loadEISContactNoLocalData();
}
