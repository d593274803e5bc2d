package eyou.net.push.http;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.constant.GlobalConstants;

public class PushHttpUrlUtil {

    public static String getUrl(PushCommand command) {
        return getUrl(command, "");
    }

    /**
     * The second argument is not used. Example: with host "h", PUSH_ADD gives "h/push/1001" and
     * PUSH_CONF_GET gives "h/push/push_get_config".
     */
    public static String getUrl(PushCommand command, String s){

        String base_push_url = getBase_Url();
        String str = "";
        switch (command) {
            case PUSH_ADD:
                str = "1001";
                break;

            case PUSH_DEL:
                str = "1002";
                break;
            case PUSH_STATE:
                str = "1003";
            break;
            /**
             * 设置单个邮局的推送
             */
            case PUSH_CONF_SET:
                str = "push_email_address_config";
                break;

            /**
             * 多个邮局设置推送
             */
            case PUSH_CONF_MUTP_SET:
                str = "push_configs";
                break;
            case PUSH_CONF_GET:
                str = "push_get_config";
                break;
            case PUSH_OLD_CANCEL:
                str = "clear_push";
                break;
            default:
                break;
        }
        return base_push_url + str;
    }

    public static String getBase_Url() {
        // The host is resolved once from the default account and cached in the global. With no
        // push API nothing is cached, so the null checks in PushProtocol still apply and a later
        // call resolves it again.
        if(GlobalConstants.BASE_PUSH_URL == null){
            Account mCurrentAccount = AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount();
            if(mCurrentAccount.getConfig()!= null &&mCurrentAccount.getConfig().getPushApi()!=null){
                GlobalConstants.BASE_PUSH_URL = mCurrentAccount.getConfig().getPushApi().getHost();
            }else{
                return "/push/";
            }
        }

        return GlobalConstants.BASE_PUSH_URL + "/push/";
    }

}
