/*
 * Callback for loading EIS contacts as a list of EISNode items, with separate paths for failure
 * and for absent local data.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.eis.EISNode;

import java.util.List;

/**
 * Describe:eis联系人加载回调
 */
public interface LoadEISContactCallbak {

    void loadEISContactSuccess(List<EISNode> users);

    void loadEISContactFail(Exception e);

    /*没有本地数据的情况,尝试去加载网络数据*/
    void loadEISContactNoLocalData();
}
