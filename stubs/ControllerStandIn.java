/*
 * Stand-in for the smart-home controller (a device, not rebuilt here): a plain program that
 * answers the app's TCP line protocol and its HTTP requests on 127.0.0.1, as the app's code speaks
 * them. It keeps relays, dimmers, outputs, sensors and thermostats in memory, loaded from a small
 * settings file, and computes every answer from that state.
 *
 *   java stubs/ControllerStandIn.java stubs/controller.properties <tcpPort> <httpPort>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeMap;

public class ControllerStandIn {

    static final int FETS = 13;

    final String user, password;
    final File dictDir;
    final int alarmRelay;
    /** Relay states by number (1..64): true is on. */
    public final TreeMap<Integer, Boolean> relays = new TreeMap<>();
    /** Dimmer values by number (1..13), 0..255. */
    public final TreeMap<Integer, Integer> dimmers = new TreeMap<>();
    /** Output values by number (1..256), 0..255; dimmable ones are marked W. */
    public final TreeMap<Integer, Integer> outputs = new TreeMap<>();
    final TreeMap<Integer, Boolean> dimmable = new TreeMap<>();
    /** Thermo sensors by id (1..100) in hundredths of °C, humidity sensors by id (0..9) in tenths of %. */
    public final TreeMap<Integer, Integer> thermo = new TreeMap<>(), humidity = new TreeMap<>();
    /** Thermostats by C-line id (relay slot from 0, or 2000 + output slot): {sensor, on, off}. */
    public final TreeMap<Integer, int[]> thermostats = new TreeMap<>();
    final TreeMap<String, TreeMap<Integer, String>> descriptions = new TreeMap<>();
    /** backup.jsn as the app stored it, sent back as the whole response. */
    public volatile byte[] backup;
    /** Every command line accepted with good credentials, in order. */
    public final java.util.List<String> received = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private ServerSocket tcp, http;

    public ControllerStandIn(File settings) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            p.load(in);
        }
        user = p.getProperty("user");
        password = p.getProperty("password");
        dictDir = new File(settings.getParentFile(), p.getProperty("dict", "dict"));
        alarmRelay = Integer.parseInt(p.getProperty("alarm.relay", "0"));
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\."), v = p.getProperty(key).split(" ", 2);
            if (k.length < 2 || !k[1].matches("\\d+")) continue;
            int id = Integer.parseInt(k[1]);
            switch (k[0]) {
                case "relay": relays.put(id, v[0].equals("1")); describe('r', id, v[1]); break;
                case "dimmer": dimmers.put(id, Integer.parseInt(v[0])); describe('f', id, v[1]); break;
                case "output":
                    dimmable.put(id, v[0].startsWith("W"));
                    outputs.put(id, Integer.parseInt(v[0].replace("W", "")));
                    describe('p', id, v[1]);
                    break;
                case "thermo": thermo.put(id, Integer.parseInt(v[0])); describe('t', id, v[1]); break;
                case "humidity": humidity.put(id, Integer.parseInt(v[0])); describe('h', id, v[1]); break;
                case "thermostat": // thermostat.N=relay|output number sensor on off
                    String[] t = p.getProperty(key).split(" ");
                    int slot = Integer.parseInt(t[1]) - 1 + (t[0].equals("output") ? 2000 : 0);
                    thermostats.put(slot, new int[]{Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])});
                    break;
                default:
            }
        }
    }

    private void describe(char kind, int id, String text) {
        descriptions.computeIfAbsent(String.valueOf(kind), x -> new TreeMap<>()).put(id, text);
    }

    public void start(int tcpPort, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, local);
        http = new ServerSocket(httpPort, 50, local);
        accept(tcp, false);
        accept(http, true);
    }

    public int tcpPort() { return tcp.getLocalPort(); }

    public int httpPort() { return http.getLocalPort(); }

    public void stop() throws IOException {
        tcp.close();
        http.close();
    }

    private void accept(ServerSocket server, boolean isHttp) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket socket = s) {
                            if (isHttp) serveHttp(socket);
                            else serveTcp(socket);
                        } catch (IOException ignored) {
                            // the app closes its socket once the end mark has come
                        }
                    });
                    c.setDaemon(true);
                    c.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    String credentials() {
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A message is the credentials line, then command lines; a ping is "." alone. Once the lines
     * that have come are answered and nothing more waits, the end mark closes the transmission.
     */
    void serveTcp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        StringBuilder pending = new StringBuilder(), answer = new StringBuilder();
        byte[] buf = new byte[4096];
        boolean newMessage = true, authorized = false, atLineStart = true, open = false;
        int n;
        while ((n = in.read(buf)) > 0) {
            pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1).replace("\0", "").replace("\r", ""));
            int nl;
            while ((nl = pending.indexOf("\n")) >= 0) {
                String line = pending.substring(0, nl);
                pending.delete(0, nl + 1);
                if (newMessage) {
                    open = true;
                    authorized = line.equals(credentials());
                    newMessage = line.equals("."); // a ping is a whole message
                    if (authorized || newMessage) continue;
                }
                if (authorized) {
                    received.add(line);
                    for (String command : line.split("&")) answer.append(execute(command));
                }
            }
            if (pending.length() == 0 && in.available() == 0 && open) {
                synchronized (this) {
                    if (answer.length() > 0) atLineStart = true;
                    else if (!atLineStart) answer.append('\n');
                    answer.append(alarm() ? '!' : '.');
                }
                out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                answer.setLength(0);
                atLineStart = false;
                open = false;
                newMessage = true;
                authorized = false;
            }
        }
    }

    synchronized boolean alarm() {
        return alarmRelay != 0 && relays.getOrDefault(alarmRelay, false);
    }

    /** Runs one command line and gives the lines it answers. */
    public synchronized String execute(String line) {
        switch (line) {
            case "?D": {
                StringBuilder s = new StringBuilder();
                for (String kind : new String[]{"r", "f", "t", "p", "h"}) {
                    if (!descriptions.containsKey(kind)) continue;
                    s.append(kind);
                    descriptions.get(kind).forEach((id, text) -> s.append(id).append('=').append(text).append('<'));
                    s.append('\n');
                }
                return s.toString();
            }
            case "?C": {
                StringBuilder s = new StringBuilder("C");
                thermostats.forEach((id, t) -> s.append(id).append('-').append(t[0]).append(':').append(t[1]).append(',').append(t[2]).append(';'));
                return s.append('\n').toString();
            }
            case "?R": {
                StringBuilder s = new StringBuilder("R");
                for (int i = 1; i <= (relays.isEmpty() ? 0 : relays.lastKey()); i++)
                    s.append(!relays.containsKey(i) ? 'X' : relays.get(i) ? '1' : '0');
                return s.append('\n').toString();
            }
            case "?F": {
                StringBuilder s = new StringBuilder("F");
                for (int i = 1; i <= FETS; i++)
                    s.append(dimmers.containsKey(i) ? String.format("W%03d", dimmers.get(i)) : "XXXX");
                return s.append('\n').toString();
            }
            case "?P": {
                StringBuilder s = new StringBuilder("P");
                for (int i = 1; i <= (outputs.isEmpty() ? 0 : outputs.lastKey()); i++)
                    s.append(!outputs.containsKey(i) ? "XXXX" : String.format("%s%03d", dimmable.get(i) ? "W" : "S", outputs.get(i)));
                return s.append('\n').toString();
            }
            case "?T": return values("T", thermo);
            case "?H": return values("H", humidity);
            default:
        }
        String[] kv = line.split("=", 2);
        if (kv.length < 2 || !kv[1].matches("\\d+")) return "";
        int value = Integer.parseInt(kv[1]);
        String[] cmd = kv[0].split("\\*", 2);
        if (cmd.length == 2 && cmd[1].matches("\\d+")) { // fet*n=v, PCA*n=v and the thresholds
            int id = Integer.parseInt(cmd[1]);
            switch (cmd[0]) {
                case "fet": if (dimmers.containsKey(id)) dimmers.put(id, value); break;
                case "PCA": if (outputs.containsKey(id)) outputs.put(id, value); break;
                case "min_temp_ON": threshold(id - 1, 1, value); break;
                case "max_temp_OFF": threshold(id - 1, 2, value); break;
                case "PCA_temp_MIN": threshold(2000 + id - 1, 1, value); break;
                case "PCA_temp_MAX": threshold(2000 + id - 1, 2, value); break;
                default:
            }
            return "";
        }
        switch (kv[0]) {
            case "r_INV": if (relays.containsKey(value)) relays.put(value, !relays.get(value)); break;
            case "r_ON": if (relays.containsKey(value)) relays.put(value, true); break;
            case "f_ON": if (dimmers.containsKey(value)) dimmers.put(value, 255); break;
            case "f_OFF": if (dimmers.containsKey(value)) dimmers.put(value, 0); break;
            case "PCA_ON": if (outputs.containsKey(value)) outputs.put(value, 255); break;
            case "PCA_OFF": if (outputs.containsKey(value)) outputs.put(value, 0); break;
            case "PCA_INV": if (outputs.containsKey(value)) outputs.put(value, outputs.get(value) == 0 ? 255 : 0); break;
            default:
        }
        return "";
    }

    private void threshold(int slot, int which, int value) {
        thermostats.computeIfAbsent(slot, x -> new int[3])[which] = value;
    }

    private static String values(String kind, TreeMap<Integer, Integer> sensors) {
        StringBuilder s = new StringBuilder(kind);
        sensors.forEach((id, v) -> s.append(id).append('=').append(v).append(';'));
        return s.append('\n').toString();
    }

    /** GET /dict/*.jsn and /backup.jsn, PUT /backup.jsn; a wrong Authorization gets 401. */
    void serveHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String request = readLine(in), authorization = "";
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String[] h = header.split(":\\s*", 2);
            if (h[0].equalsIgnoreCase("Content-Length")) length = Integer.parseInt(h[1].trim());
            if (h[0].equalsIgnoreCase("Authorization")) authorization = h[1].trim();
        }
        byte[] body = in.readNBytes(length);
        String[] r = request.split(" ");
        OutputStream out = socket.getOutputStream();
        if (!authorization.equals("Basic " + credentials())) {
            respond(out, "401 Unauthorized", new byte[0]);
        } else if (r[0].equals("PUT") && r[1].equals("/backup.jsn")) {
            backup = body;
            respond(out, "200 OK", new byte[0]);
        } else if (r[0].equals("GET") && r[1].equals("/backup.jsn") && backup != null) {
            out.write(backup);
        } else if (r[0].equals("GET") && r[1].matches("/dict/\\w+\\.jsn") && new File(dictDir, r[1].substring(6)).isFile()) {
            respond(out, "200 OK", Files.readAllBytes(new File(dictDir, r[1].substring(6)).toPath()));
        } else {
            respond(out, "404 Not Found", new byte[0]);
        }
        out.flush();
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(new File(args[0]));
        controller.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("controller stand-in on 127.0.0.1: tcp " + controller.tcpPort() + ", http " + controller.httpPort());
        Thread.currentThread().join();
    }
}
