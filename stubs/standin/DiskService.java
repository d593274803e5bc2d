/*
 * Stand-in for the app's cloud disk service (net.cynefen.ecloud.http): on the account JSON API
 * (/plugin/user/jsonapi/) "get_disk_token" (a disk token for a token of AccountApiService), and the disk
 * REST API under /rest/ for the holder of a disk token: list a folder page by page, make folders
 * and file entries and upload their content, download one file (with Range) or several as a zip,
 * and make share links with an access code, which /s/<code> serves. Each user's files are kept
 * in a folder of their own under the root folder; whatever is put there shows on the disk.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class DiskService {

    public static final int PAGE_SIZE = 10;
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AccountApiService accountApi;
    private final File root;
    /** disk tokens -> the address they were issued to */
    private final Map<String, String> diskTokens = new ConcurrentHashMap<>();
    /** index id -> file or folder, and back; each user's own folder is "0" */
    private final Map<String, File> files = new HashMap<>();
    private final Map<File, String> ids = new HashMap<>();
    /** share code -> {index id, access code, address} */
    private final Map<String, String[]> shares = new ConcurrentHashMap<>();

    DiskService(AccountApiService accountApi, File root) {
        this.accountApi = accountApi;
        this.root = root;
    }

    void register(StandInHttpServer http) {
        http.route("/plugin/user/jsonapi/?q=get_disk_token", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                String address = accountApi.holder(request);
                return address == null ? Reply.json(401, error("invalid token")) : token(diskTokens, address);
            }
        });
        http.route("/rest/", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) throws IOException {
                String address = holder(diskTokens, request);
                return address == null ? Reply.json(401, error("invalid disk token")) : rest(request, address);
            }
        });
        http.route("/s/", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) throws IOException {
                String[] share = shares.get(request.path.substring("/s/".length()));
                if (share == null || !share[1].equals(request.trimmedParam("access_code"))) {
                    return Reply.json(403, error("no such share or wrong access code"));
                }
                return new Reply(200, "application/octet-stream", Files.readAllBytes(file(share[2], share[0]).toPath()));
            }
        });
    }

    /** The folder that holds this user's disk (made when missing). */
    public File folderOf(String address) {
        File folder = new File(root, address);
        folder.mkdirs();
        return folder;
    }

    private Reply token(Map<String, String> tokens, String address) {
        String token = code(32);
        tokens.put(token, address);
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        return Reply.json(json);
    }

    private static String holder(Map<String, String> tokens, Request request) {
        String header = request.header("Authorization");
        Matcher matcher = OAUTH_TOKEN.matcher(header == null ? "" : header);
        return matcher.find() ? tokens.get(matcher.group(1)) : null;
    }

    private Reply rest(Request request, String address) throws IOException {
        String[] path = request.path.substring("/rest/".length()).split("/", 2);
        String id = path.length > 1 ? path[1] : "";
        if (path[0].equals("download") && request.method.equals("GET")) {
            return download(request, address, id);
        }
        if (path[0].equals("linkshare") && request.method.equals("POST")) {
            file(address, id);
            String code = code(8);
            String accessCode = "1".equals(request.param("has_password")) ? code(4) : "";
            shares.put(code, new String[] {id, accessCode, address});
            JsonObject data = new JsonObject();
            data.addProperty("short_url", "/s/" + code);
            data.addProperty("access_code", accessCode);
            return ok(data);
        }
        if (!path[0].equals("directorys")) {
            return Reply.json(404, error("no disk call " + path[0]));
        }
        File file = file(address, id);
        if (request.method.equals("GET")) {
            return list(file, id, request.param("page"));
        }
        if (request.method.equals("PUT") && "upload".equals(request.param("type"))) {
            Files.write(file.toPath(), request.body);
            return ok(new JsonObject());
        }
        // a new folder or file entry: name (and size) in the form or in a JSON body
        String name = request.param("name");
        if (name == null) {
            name = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
        }
        File entry = new File(file, new File(name).getName());
        JsonObject data = new JsonObject();
        if (entry.exists()) {
            data.addProperty("fid", "0");
        } else if ("folder".equals(request.param("type")) ? entry.mkdir() : entry.createNewFile()) {
            data.addProperty("fid", idOf(entry));
        } else {
            return Reply.json(500, error("can't make " + name));
        }
        return ok(data);
    }

    private Reply list(File folder, String id, String page) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        int number = page == null ? 1 : Integer.parseInt(page);
        JsonArray data = new JsonArray();
        for (int i = (number - 1) * PAGE_SIZE; i < Math.min(children.length, number * PAGE_SIZE); i++) {
            File child = children[i];
            JsonObject item = new JsonObject();
            item.addProperty("index_id", idOf(child));
            item.addProperty("parent_id", id);
            item.addProperty("storage_name", child.getName());
            item.addProperty("storage_type", child.isDirectory() ? "1" : "2");
            item.addProperty("file_size", child.isDirectory() ? "0" : String.valueOf(child.length()));
            item.addProperty("create_time", String.valueOf(child.lastModified() / 1000));
            item.addProperty("modify_time", String.valueOf(child.lastModified() / 1000));
            data.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("total", String.valueOf(children.length));
        json.addProperty("total_page", Math.max(1, (children.length + PAGE_SIZE - 1) / PAGE_SIZE));
        json.addProperty("page", number);
        json.addProperty("num_per_page", PAGE_SIZE);
        json.add("data", data);
        return Reply.json(json);
    }

    /** One file (from a "Range: bytes=N-" offset, if asked), or several ("id1,id2,") as a zip. */
    private Reply download(Request request, String address, String id) throws IOException {
        List<String> wanted = Arrays.asList(id.split(","));
        if (wanted.size() == 1) {
            File file = file(address, wanted.get(0));
            String range = request.header("Range");
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] bytes = new byte[(int) (file.length() - from)];
                in.seek(from);
                in.readFully(bytes);
                return new Reply(range == null ? 200 : 206, "application/octet-stream", bytes);
            } finally {
                in.close();
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        for (String one : wanted) {
            File file = file(address, one);
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
        out.close();
        return new Reply(200, "application/zip", zip.toByteArray());
    }

    private synchronized String idOf(File file) {
        String id = ids.get(file);
        if (id == null) {
            id = String.valueOf(files.size() + 1);
            files.put(id, file);
            ids.put(file, id);
        }
        return id;
    }

    /** The user's file or folder of this id; throws when it isn't theirs or is gone. */
    private synchronized File file(String address, String id) throws IOException {
        File mine = folderOf(address);
        File file = id.equals("0") ? mine : files.get(id);
        if (file == null || !file.exists() || !(file.equals(mine) || file.getPath().startsWith(mine.getPath() + File.separator))) {
            throw new IOException("no file " + id);
        }
        return file;
    }

    private static Reply ok(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("result", "ok");
        json.add("data", data);
        return Reply.json(json);
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("result", 0);
        json.addProperty("error", message);
        return json;
    }

    private static String code(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
        }
        return code.toString();
    }
}
