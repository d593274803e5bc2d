/*
 * Reads per-address push settings from a JSON string. It returns true only when
 * push_email_address_config has an object for the given email whose disabled_when_pc_online flag
 * is absent or false. A missing section, a missing entry or malformed JSON all yield false.
 */
package eyou.net.push.http.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {

    public static boolean  parserPushConfigWindowsOnlinePushState(String jsonString, String email){

        boolean pushConfigWindowsOnline = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject pushACL = jsonObject.getJSONObject("push_email_address_config");
            JSONObject pushEmailInfo =  pushACL.optJSONObject(email) ;
            if(pushEmailInfo == null){
                return pushConfigWindowsOnline;
            }
            pushConfigWindowsOnline = !pushEmailInfo.optBoolean("disabled_when_pc_online");
        } catch (JSONException e) {

        }

        return pushConfigWindowsOnline;

    }

}
