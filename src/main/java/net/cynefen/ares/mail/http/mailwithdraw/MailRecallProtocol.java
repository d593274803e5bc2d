/*
 * Sends two kinds of asynchronous server requests about a mail, a status query and a recall,
 * through one shared instance. Both public entry points pass their mail id and parameters to
 * requestDataFromServer. That method picks a request type, builds the URL with MailRecallUrls and
 * hands everything to the inherited asynchronousRequestByType together with the callback.
 */
package net.cynefen.ares.mail.http.mailwithdraw;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.framework.http.BasicProtocol;
import net.cynefen.ares.framework.http.VmailCallBack;

public class MailRecallProtocol extends BasicProtocol {

    public static MailRecallProtocol instance;

    /**
     * Created lazily on the first call; the class lock keeps two threads from each building an
     * instance.
     */
    public static synchronized MailRecallProtocol getInstance() {
        if (instance == null) {
            instance = new MailRecallProtocol();
        }
        return instance;
    }

    public void getMailstatus(String serverUrl, String mailId, VmailCallBack callback){
        requestDataFromServer(serverUrl, MailRecallUrls.GET_MAILSTATUS, mailId,
                new HashMap<String, String>(), callback);
    }

    public void recallmail(String serverUrl, String mailId, String recallemail,
                           VmailCallBack callback){

        HashMap<String, String> recallMap = new HashMap<>();
        // The recall target string goes to the server under the parameter name "emails".
        recallMap.put("emails", recallemail);

        requestDataFromServer(serverUrl, MailRecallUrls.RECALL_MAIL, mailId,
                recallMap, callback);

    }

    /** 网络请求 */
    public void requestDataFromServer(String serverUrl, int urlType,
                                      String mailId, Map<String, String> params, VmailCallBack callback) {

        // A null map is replaced by an empty one, so the request always gets a parameter map.
        Map<String, String> requestParams = params == null?
                new HashMap<String, String>() : params ;

        // request type passed to asynchronousRequestByType
        int protocol = 0;
        // A status query maps to type 0 and a recall to 1; any other urlType keeps 0.
        if ( urlType == MailRecallUrls.GET_MAILSTATUS) {
            protocol = 0;
        }else if ( urlType == MailRecallUrls.RECALL_MAIL) {
            protocol = 1;
        }

        try {
            // The fourth argument is urlType + 10000, so 10001 for a status query and 10002 for a
            // recall.
            asynchronousRequestByType(protocol, serverUrl,
                    MailRecallUrls.getRequestUrl(urlType, mailId,
                            MailRecallUrls.getBaseUrl()), urlType + 10000,
                    requestParams, callback);
        } catch (Exception e) {
            // Failures are printed here and not rethrown, including the NullPointerException from
            // a base URL that was never set.
            e.printStackTrace();
        }
    }
}
