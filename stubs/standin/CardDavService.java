/*
 * Stand-in for the CardDAV server of the account's "carddav" host: each user of the mail server
 * (Basic credentials, checked by the mail server) has a home /carddav/<address>/ with address books
 * (one, "contacts", made at the first visit) holding vCards. /.well-known/carddav redirects to the
 * home. PROPFIND (depth 0 or 1), GET, PUT, DELETE and MKCOL keep what the app writes, in memory.
 */
package standin;

import com.icegreen.greenmail.user.UserManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class CardDavService {

    private static final String ROOT = "/carddav/";
    private static final String WELL_KNOWN = "/.well-known/carddav";

    private final UserManager mailLogins;
    /** path -> the vCard stored there, or null for an address book (paths ending in '/'). */
    private final Map<String, byte[]> resources = new TreeMap<>();

    CardDavService(UserManager mailLogins) {
        this.mailLogins = mailLogins;
    }

    void register(StandInHttpServer http) {
        StandInHttpServer.Endpoint endpoint = new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                String user = userOf(request);
                if (user == null) {
                    Reply reply = new Reply(401, null, null);
                    reply.headers.put("WWW-Authenticate", "Basic realm=\"carddav\"");
                    return reply;
                }
                return serve(request, ROOT + user + "/");
            }
        };
        http.route(WELL_KNOWN, endpoint);
        http.route(ROOT, endpoint);
    }

    private synchronized Reply serve(Request request, String home) {
        if (request.path.startsWith(WELL_KNOWN)) {
            Reply reply = new Reply(301, null, null);
            reply.headers.put("Location", home);
            return reply;
        }
        if (!resources.containsKey(home)) {
            resources.put(home, null);
            resources.put(home + "contacts/", null);
        }
        String path = request.path;
        if (!path.startsWith(home)) {
            return new Reply(403, null, null);
        }
        boolean exists = resources.containsKey(path) || resources.containsKey(path + "/");
        String collection = resources.containsKey(path + "/") ? path + "/" : path;
        switch (request.method) {
            case "PROPFIND":
                // Any Depth other than "0", including a missing Depth header, lists only the
                // direct members here, whereas WebDAV treats a missing Depth as infinity; the
                // request body is never read, so only resourcetype is reported, whatever
                // properties the client asked for.
                return exists ? propfind(collection, !"0".equals(request.header("Depth"))) : new Reply(404, null, null);
            case "GET":
                return resources.get(path) != null
                        ? new Reply(200, "text/vcard; charset=utf-8", resources.get(path)) : new Reply(404, null, null);
            case "PUT":
                // PUT ignores If-Match and If-None-Match and sends back no ETag, so a write never
                // fails a precondition here as it can on a WebDAV server.
                if (path.endsWith("/") || resources.containsKey(path + "/") || !isBook(parentOf(path), home)) {
                    return new Reply(409, null, null);
                }
                int status = resources.containsKey(path) ? 204 : 201;
                resources.put(path, request.body);
                return new Reply(status, null, null);
            case "DELETE":
                if (!exists || collection.equals(home)) {
                    return new Reply(exists ? 403 : 404, null, null);
                }
                for (String key : resources.keySet().toArray(new String[0])) {
                    if (key.equals(collection) || (collection.endsWith("/") && key.startsWith(collection))) {
                        resources.remove(key);
                    }
                }
                return new Reply(204, null, null);
            case "MKCOL":
                if (exists) {
                    return new Reply(405, null, null);
                }
                if (!parentOf(collection).equals(home)) {
                    return new Reply(409, null, null);
                }
                // MKCOL's body is not read, so every collection made under the home is reported as
                // an address book, whereas on a CardDAV server the address-book type is set
                // through an extended MKCOL body.
                resources.put(collection.endsWith("/") ? collection : collection + "/", null);
                return new Reply(201, null, null);
            default:
                return new Reply(405, null, null);
        }
    }

    private boolean isBook(String path, String home) {
        return resources.containsKey(path) && resources.get(path) == null && !path.equals(home);
    }

    /** The resource and, at depth 1, its members: a collection's books or a book's cards. */
    private Reply propfind(String path, boolean members) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">");
        response(xml, path);
        if (members && path.endsWith("/")) {
            for (String key : resources.keySet()) {
                if (!key.equals(path) && key.startsWith(path) && parentOf(key).equals(path)) {
                    response(xml, key);
                }
            }
        }
        xml.append("</D:multistatus>");
        return new Reply(207, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void response(StringBuilder xml, String path) {
        String type = !path.endsWith("/") ? ""
                : parentOf(path).equals(ROOT) ? "<D:collection/>" : "<D:collection/><C:addressbook/>";
        xml.append("<D:response><D:href>").append(escape(href(path))).append("</D:href><D:propstat><D:prop>")
                .append("<D:resourcetype>").append(type).append("</D:resourcetype>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    /** "/carddav/a@b/contacts/" gives "/carddav/a@b/", and "/carddav/a@b/contacts/x" "/carddav/a@b/contacts/". */
    private static String parentOf(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
    }

    private static String href(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (Exception e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The address of the Basic credentials when the mail server accepts them, else null. */
    private String userOf(Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String address = credentials.substring(0, colon).toLowerCase(Locale.ROOT);
        return mailLogins.test(address, credentials.substring(colon + 1)) ? address : null;
    }
}
