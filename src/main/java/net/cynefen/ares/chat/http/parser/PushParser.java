/*
 * Reads a push configuration JSON to decide whether mobile push stays on while the PC client is
 * online, for one login email.
 */
package net.cynefen.ares.chat.http.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {

    /**
     * 解析pc在线的时候是否向移动端推送
     * @param jsonStr
     * @return
     */
    public static boolean parserPushConfigWindowsOnlinePushState(String jsonStr,String LoginEmail){
        try {
            JSONObject obj = new JSONObject(jsonStr);
            JSONObject pushCfgObj = obj.getJSONObject("push_email_address_config");
            JSONObject curEmailObj = pushCfgObj.optJSONObject(LoginEmail);
            // No entry for this email gives false, as does any JSON error, including a missing
            // push_email_address_config.
            if (null == curEmailObj){
                return  false;
            }
            /**
             *
             * "push_email_address_config": {
             <login email>: {
             "disabled_when_pc_online": false
             }
             }
             true 不推送
             false 推送
             */
            boolean disabled = curEmailObj.optBoolean("disabled_when_pc_online");
            // The flag is inverted: disabled_when_pc_online false or missing means push is sent,
            // so true is returned.
            return  !disabled;
        } catch (JSONException e) {
            return false;
        }
    }

}
