/*
 * Stand-in for the app's push server (eyou.net.push.http.PushProtocol), under /push/ on the
 * account's push API host: devices bound to an address (1001, JSON), unbound (1002), the app
 * states they report (1003), and the push settings of a device's token per address
 * (push_email_address_config, push_configs, push_get_config, clear_push; form posts). It pushes
 * nothing; its state is kept in memory, and tests can read it back.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class PushApiService {

    /** address -> token -> the device as it was bound (devOs, devName, devOsType, ...). */
    private final Map<String, Map<String, JsonObject>> devices = new LinkedHashMap<>();
    /** address -> the last app state it reported. */
    private final Map<String, String> states = new LinkedHashMap<>();
    /** push type + " " + token -> address -> its settings. */
    private final Map<String, Map<String, JsonObject>> configs = new LinkedHashMap<>();

    void register(StandInHttpServer http) {
        http.route("/push/", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return push(request.path.substring(request.path.lastIndexOf('/') + 1), request);
            }
        });
    }

    private synchronized Reply push(String call, Request request) {
        switch (call) {
            case "1001": {
                JsonObject device = json(request);
                devicesOf(text(device, "devUserEmail")).put(text(device, "devToken"), device);
                return Reply.ok();
            }
            case "1002": {
                JsonObject unbind = json(request);
                devicesOf(text(unbind, "email")).remove(text(unbind, "token"));
                return Reply.ok();
            }
            case "1003": {
                JsonObject state = json(request);
                states.put(text(state, "devUserEmail"), text(state, "devAppState"));
                return Reply.ok();
            }
            case "push_email_address_config":
                setConfig(request.trimmedParam("type") + " " + request.trimmedParam("token"),
                        request.trimmedParam("email_addresses"), request.params());
                return Reply.ok();
            case "push_configs": {
                // "disabled_when_pc_online:1,detail:1,chat:0,email:1" for each "type token" of pushes
                Map<String, String> flags = new LinkedHashMap<>();
                for (String flag : request.trimmedParam("configs").split(",")) {
                    String[] pair = flag.split(":");
                    flags.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                for (String push : request.trimmedParam("pushes").split(",")) {
                    if (!push.isEmpty()) {
                        setConfig(push, request.trimmedParam("email_addresses"), flags);
                    }
                }
                return Reply.ok();
            }
            case "push_get_config": {
                JsonObject addresses = new JsonObject();
                Map<String, JsonObject> config = configs.get(request.trimmedParam("type") + " " + request.trimmedParam("token"));
                if (config != null) {
                    for (Map.Entry<String, JsonObject> entry : config.entrySet()) {
                        addresses.add(entry.getKey(), entry.getValue());
                    }
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("result", 1);
                answer.add("push_email_address_config", addresses);
                return Reply.json(answer);
            }
            case "clear_push": {
                // the address's devices of this push type
                Iterator<JsonObject> bound = devicesOf(request.trimmedParam("to")).values().iterator();
                while (bound.hasNext()) {
                    if (request.trimmedParam("type").equals(text(bound.next(), "devOsType"))) {
                        bound.remove();
                    }
                }
                return Reply.ok();
            }
            default:
                return Reply.json(404, new JsonObject());
        }
    }

    /** The settings sent (flags "1" or "0") for each of the comma-separated addresses. */
    private void setConfig(String push, String addresses, Map<String, String> flags) {
        JsonObject settings = new JsonObject();
        for (String flag : new String[]{"disabled_when_pc_online", "detail", "chat", "email"}) {
            settings.addProperty(flag, "1".equals(flags.get(flag)));
        }
        if (!configs.containsKey(push)) {
            configs.put(push, new LinkedHashMap<String, JsonObject>());
        }
        for (String address : addresses.split(",")) {
            configs.get(push).put(address.trim(), settings);
        }
    }

    private Map<String, JsonObject> devicesOf(String address) {
        if (!devices.containsKey(address)) {
            devices.put(address, new LinkedHashMap<String, JsonObject>());
        }
        return devices.get(address);
    }

    private static JsonObject json(Request request) {
        return JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A member of the JSON as text; "" when it is absent (fastjson leaves out nulls). */
    private static String text(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : "";
    }

    /** The devices bound to the address now: token -> device. */
    public synchronized Map<String, JsonObject> devices(String address) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(devicesOf(address)));
    }
}
