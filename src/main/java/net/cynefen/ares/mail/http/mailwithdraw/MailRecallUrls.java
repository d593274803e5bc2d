/*
 * Builds request URLs for the mail status and recall calls from a base URL held in static state,
 * which setBaseUrl must fill before any request is built.
 */
package net.cynefen.ares.mail.http.mailwithdraw;

public class MailRecallUrls {

    private static final String API = "/plugin/user/jsonapi/?q=";
    public static final int GET_MAILSTATUS = 1;
    public static final int RECALL_MAIL = 2;


    /**
     * Starts null, and getRequestUrl given null fails with a NullPointerException in the
     * StringBuilder constructor.
     */
    public static String BASE_URL;


    public static String getBaseUrl() {
        return BASE_URL;
    }


    public static void setBaseUrl(String base_url) {
        BASE_URL = base_url;
    }



    /**
     * For example, type 1 and id "42" give the base followed by
     * "/plugin/user/jsonapi/?q=get_mail_status&mail_id=42". The id is appended as given, and an
     * unknown type leaves only the API prefix after the base.
     */
    public static String getRequestUrl(int urlType, String mailid, String base_url) {
        StringBuilder urlBuilder = new StringBuilder(base_url);
        String api = "";
        switch (urlType){
            case GET_MAILSTATUS: {
                api = "get_mail_status&mail_id=" + mailid;
                break;
            }
            case RECALL_MAIL:{
                api ="recall_mail&mail_id=" + mailid;
                break;
            }
        }
        urlBuilder.append(API).append(api);

        return urlBuilder.toString();
    }
}
