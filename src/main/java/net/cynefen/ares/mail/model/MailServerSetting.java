/*
 * Holds IMAP and SMTP host, port and security settings plus a type string, all filled by fromJson
 * from a JSON object.
 */
package net.cynefen.ares.mail.model;

import org.json.JSONObject;

public class MailServerSetting {
	
	public Imap imap;
	public Smtp smtp;
	public String type;
	
	public static class Imap {
		public String host;
		public int port;
		public int security;
	}
	
	public static class Smtp {
		public String host;
		public int port;
		public int security;
	}

	
	public static MailServerSetting fromJson(JSONObject jo) throws Exception {
		// Returns null when jo is null or when "result" is 0 or missing, because optInt defaults
		// to 0.
		if (jo != null && jo.optInt("result") != 0) {
			MailServerSetting ms = new MailServerSetting();
			
			ms.imap = new Imap();
			ms.smtp = new Smtp();
			
			ms.type = jo.optString("type");
			
			// The "imap" and "smtp" objects must be present. optJSONObject returns null when a key
			// is absent, and the next call on that null throws NullPointerException out of this
			// method.
			JSONObject jImap = jo.optJSONObject("imap");
			ms.imap.host = jImap.optString("host");
			ms.imap.port = jImap.optInt("port");
			// Security is read from the "ssl" key as an int and falls back to 0 when that key is
			// missing.
			ms.imap.security = jImap.optInt("ssl");
			
			JSONObject jSmtp = jo.optJSONObject("smtp");
			ms.smtp.host = jSmtp.optString("host");
			ms.smtp.port = jSmtp.optInt("port");
			ms.smtp.security = jSmtp.optInt("ssl");
			
			return ms;
		}
		return null;
	}

}
