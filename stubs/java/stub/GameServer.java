/*
 * Stand-in for the game server, which is not rebuilt here: plain HTTP on this machine, JDK only.
 * Accounts live while it runs.
 *   POST /api/register             a new account: platform_id, bgm, se, voice, bgm_track
 *   POST /api/login  platform_id   that account, or 404 user_not_found / 403 user_is_disabled
 *   GET  /api/assets?version=V     the zips of the asset folder modified after V (in seconds)
 *   GET  /game, /transfer          the game and account-transfer pages
 * In maintenance every call answers "503 maintenance" with title, message and schedule.
 * Start: java -cp target/classes stub.GameServer [port] [asset folder] [--maintenance]
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    private final ServerSocket socket;
    private final File assetDir;
    /** platform_id to whether the account is enabled. */
    private final Map<String, Boolean> accounts = new ConcurrentHashMap<>();
    private volatile boolean maintenance = false;

    public GameServer(int port, File assetDir) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.assetDir = assetDir;
        Thread thread = new Thread(this::serve, "game-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File assets = new File(args.length > 1 ? args[1] : "stubs/store/assets.example");
        GameServer server = new GameServer(port, assets);
        server.setMaintenance(args.length > 2 && args[2].equals("--maintenance"));
        System.out.println("game server stand-in on port " + port + ", assets in " + assets);
        Thread.currentThread().join();
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void disable(String platformId) {
        accounts.replace(platformId, false);
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client.getInputStream(), client.getOutputStream());
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.err.println("game server: " + e);
                }
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String target = readLine(in).split(" ")[1];
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        URI uri = URI.create(target);
        Map<String, String> params = parseForm(uri.getRawQuery());
        params.putAll(parseForm(new String(in.readNBytes(length), StandardCharsets.UTF_8)));

        String[] answer = answer(uri.getPath(), params);
        byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Status line after the version, content type, body. */
    private String[] answer(String path, Map<String, String> params) {
        String json = "application/json";
        if (maintenance) {
            return new String[] {"503 maintenance", json, "{\"title\":\"メンテナンス中\","
                    + "\"message\":\"ただいまメンテナンス中です。\",\"schedule\":\"12:00〜15:00\"}"};
        }
        switch (path) {
            case "/api/register":
                String newId;
                do {
                    newId = UUID.randomUUID().toString().substring(0, 8);
                } while (accounts.putIfAbsent(newId, true) != null);
                return new String[] {"200 OK", json, account(newId)};
            case "/api/login":
                String id = params.getOrDefault("platform_id", "");
                Boolean enabled = accounts.get(id);
                if (enabled == null) {
                    return new String[] {"404 Not Found", json, "{\"status\":\"user_not_found\"}"};
                } else if (!enabled) {
                    return new String[] {"403 Forbidden", json, "{\"status\":\"user_is_disabled\"}"};
                }
                return new String[] {"200 OK", json, account(id)};
            case "/api/assets":
                return new String[] {"200 OK", json, assetList(Long.parseLong(params.getOrDefault("version", "0")))};
            case "/game":
            case "/transfer":
                return new String[] {"200 OK", "text/html", "<html><body><h1>" + path.substring(1)
                        + "</h1><a href=\"native://gameEnd/\">close</a></body></html>"};
            default:
                return new String[] {"404 Not Found", json, "{\"status\":\"not_found\"}"};
        }
    }

    private static String account(String platformId) {
        return "{\"platform_id\":\"" + platformId + "\",\"bgm\":\"1\",\"se\":\"1\",\"voice\":\"1\","
                + "\"bgm_track\":\"bgm01\"}";
    }

    private String assetList(long version) {
        File[] files = assetDir.listFiles((dir, name) -> name.endsWith(".zip"));
        long latest = version;
        long totalByte = 0;
        int count = 0;
        StringBuilder lists = new StringBuilder();
        for (File file : files == null ? new File[0] : files) {
            long modified = file.lastModified() / 1000;
            if (modified > version) {
                latest = Math.max(latest, modified);
                totalByte += file.length();
                count++;
                lists.append(lists.length() == 0 ? "" : ",").append("{\"url\":\"").append(file.getName())
                        .append("\",\"byte\":").append(file.length()).append('}');
            }
        }
        return "{\"latestVersion\":\"" + latest + "\",\"listSize\":" + count + ",\"totalByte\":" + totalByte
                + ",\"lists\":[" + lists + "]}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
