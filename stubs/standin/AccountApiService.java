/*
 * Stand-in for the account JSON API of the app's server (`<server>/plugin/user/jsonapi/?q=`),
 * so far its `token` call: a user of the stand-in mail server whose password the mail server
 * accepts gets a token, which the other calls of the API check (Authorization: oauth
 * oauth_token="..."). Tokens are kept in memory.
 */
package standin;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.user.UserManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class AccountApiService {

    static final String PATH = "/plugin/user/jsonapi/";
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final MailUsers users;
    private final UserManager mailLogins;
    /** token -> the address of the user it was issued to */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    AccountApiService(MailUsers users, UserManager mailLogins) {
        this.users = users;
        this.mailLogins = mailLogins;
    }

    void register(StandInHttpServer http) {
        http.route(PATH + "?q=token", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return token(request);
            }
        });
    }

    /** grant_type=password, username, password: {"token":...}, or 401 when the login fails. */
    Reply token(Request request) {
        MailUsers.User user = users.find(request.trimmedParam("username"));
        if (user == null || !mailLogins.test(user.address, request.param("password"))) {
            JsonObject json = new JsonObject();
            json.addProperty("error", "invalid username or password");
            return Reply.json(401, json);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.address);
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        return Reply.json(json);
    }

    /** The address of the user whose token the request carries, or null. */
    String userOf(Request request) {
        String authorization = request.header("Authorization");
        Matcher matcher = TOKEN.matcher(authorization == null ? "" : authorization);
        return matcher.find() ? tokens.get(matcher.group(1)) : null;
    }
}
