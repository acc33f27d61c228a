/*
 * Stand-in for the teacher's PC (not the real teacher program): a console that plays the server
 * side of the student app's link. Run from the repository root:
 *
 *     java stubs/teacher/TeacherConsole.java [port] [mirror.h264]   (port defaults to 20211)
 *
 * It listens on 127.0.0.1, answers each LOGIN and STATE with OK (the main, file-manager and
 * remote-control connections alike), prints every frame it receives, and sends what is typed:
 *   NAME [arg]            a command by its Cmd.java name, e.g. CHAT hello, SCRLOCK,
 *                         PDF_CLASS_OPEN {json}, STUDENTFILESENDALLOW 1, REQ_APPLIST.
 *                         F* commands but FILE_* go to the file-manager connection, RC* to the
 *                         remote-control one, the rest to the main connection.
 *   RAW id [text]         a frame with a numeric id and a string payload (e.g. an unknown id)
 *   BADSUM [text]         a CHAT frame whose header checksum is wrong
 *   ANNOUNCE class [pin]  announce the class over UDP on loopback every 3 s; ANNOUNCE alone stops
 *   NGINXCONTENTS         (no argument) the lesson zip from this console's web server, below
 *   NGINXDOWNLOAD name    {"port":port+1,"path":"files/share/name"}: the app fetches that file into
 *                         받은파일 (or give the JSON, with "requestId" for the st token)
 *   SCRLOCKBM picture     the lock with a picture: a PNG/JPEG file, sent as CmdBitmap
 *   GROUP_SCREEN_SHARE picture   (not JSON) a frame of the viewed group stream, sent as CmdRCRBM
 * The web server (127.0.0.1, port + 1) plays the teacher's nginx: GET /files/contents/cloudplatform.zip
 * serves the file named by -Dlesson (default ./cloudplatform.zip), GET /files/share/NAME the file NAME
 * of the folder -Dshare (default the current folder); a PUT or POST to any path is an
 * upload, kept under the temp folder's teacher-uploads and printed.
 * With an H.264 file (Annex B, e.g. src/test/resources/teacher-mirror.h264), it also serves the
 * teacher's mirror: a WebSocket on 127.0.0.1:port+2 that answers each "RESYNC|..." text with the
 * file's packets (one per coded frame, 100 ms apart) and then a "CURSOR|1|x|y|w|h" line. Start it
 * in the app with MULTIMIRRORSTART {"mirrorIp":"127.0.0.1","mirrorPort":port+2} during a PDF class.
 * Frames follow Cmd.java: a 6-byte header (length big-endian, id, checksum = sum of bytes 0-4
 * mod 100), then the payload: the CmdData class byte and its fields. Command names are read from
 * src/main/java/com/rentanix/classhelper/Cmd.java.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import com.sun.net.httpserver.*;
import java.util.*;
import java.util.regex.*;

public class TeacherConsole {
    static final Map<String, Integer> IDS = new LinkedHashMap<>();
    static final Map<Integer, String> NAMES = new HashMap<>();
    /** Field layouts by CmdData class byte: a=bytes, b=byte, z=bool, i=int, l=long, s=string, n=list of FINFO; f (to send) = a file's bytes. */
    static final String[] CLS = {null, "a:BA", "i:T", "s:PATH z:DIR l:CTM l:WTM l:FSZ",
        "b:TYPE z:SYS s:USER s:MACHINE l:MAC z:SCRLOCK z:INETLOCK s:MYDOC s:DSKTOP z:SDISKLOCK s:CSFHash s:SCFHash s:CLFHash z:SEARCHLOCK i:CONNVERSION s:SENDTABLIST",
        "i:W i:H i:Q", "i:KEY z:DOWN", "i:X i:Y i:BTN i:ACT", "i:X i:Y a:JPEG", "i:W i:H i:Q a:IMG",
        "z:SCRLOCK z:INETLOCK z:SEARCHLOCK z:SDISKLOCK z:SCHOOLUPDATE z:CLFUPDATE s:CSHash s:SCFHash s:CLFHash s:TABLIST i:CONNVERSION i:TABINDEX s:TABTITLE s:TABURL s:FGPACKAGE s:FGAPP s:COMMANDSTATUS",
        "s:STR", "a:JPEG", "n:FILES"};
    /** Payload class and layout for the commands typed with other than one string argument. */
    static final Map<String, String> SEND = Map.of("SCRIMG", "9 i i i a", "RCCAP", "5 i i i", "RCKEY", "6 i z",
        "RCMOUSE", "7 i i i i", "FWOPEN", "3 s z l l l", "FWRITE", "1 a", "SCRLOCKBM", "12 f");
    static final Socket[] CONN = new Socket[4];
    static volatile String announce;
    static int webPort;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20211;
        Matcher m = Pattern.compile("static\\s+final\\s+byte\\s+(\\w+)\\s*=\\s*\\(byte\\)\\s*([^;]+);|final\\s+static\\s+byte\\s+(\\w+)\\s*=\\s*\\(byte\\)\\s*([^;]+);")
            .matcher(Files.readString(Path.of("src/main/java/com/rentanix/classhelper/Cmd.java")));
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(3), v = (m.group(2) != null ? m.group(2) : m.group(4)).trim();
            int id = v.startsWith("'") ? v.charAt(1) : v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
            IDS.put(name, id & 0xFF);
            NAMES.put(id & 0xFF, name);
        }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("teacher console on 127.0.0.1:" + port + " (" + IDS.size() + " commands known)");
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort = port + 1), 0);
        web.createContext("/", TeacherConsole::http);
        web.start();
        System.out.println("web server on 127.0.0.1:" + webPort);
        new Thread(() -> { while (true) try { Socket s = ss.accept(); new Thread(() -> serve(s)).start(); } catch (IOException e) { return; } }).start();
        if (args.length > 1) mirror(port + 2, Files.readAllBytes(Path.of(args[1])));
        Thread ann = new Thread(() -> announceLoop(port));
        ann.setDaemon(true);
        ann.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try { command(line.trim()); } catch (Exception e) { System.out.println("error: " + e); }
        }
        System.exit(0);
    }

    static void command(String line) throws IOException {
        if (line.isEmpty()) return;
        String[] p = line.split("\\s+", 2);
        String name = p[0].toUpperCase(), arg = p.length > 1 ? p[1] : "";
        if (name.equals("ANNOUNCE")) { announce = arg.isEmpty() ? null : arg; System.out.println(arg.isEmpty() ? "announce off" : "announcing " + arg); return; }
        if (name.equals("RAW")) { String[] q = (arg + " ").split(" ", 2); send(CONN[1], Integer.parseInt(q[0]), encode("11 s", q[1].trim()), false); return; }
        if (name.equals("BADSUM")) { send(CONN[1], IDS.get("CHAT"), encode("11 s", arg), true); return; }
        Integer id = IDS.get(name);
        if (id == null) { System.out.println("unknown command " + name); return; }
        if (name.equals("NGINXCONTENTS") && arg.isEmpty()) arg = String.valueOf(webPort);
        if (name.equals("NGINXDOWNLOAD") && !arg.startsWith("{")) arg = "{\"port\":" + webPort + ",\"path\":\"files/share/" + arg + "\"}";
        String layout = SEND.getOrDefault(name, arg.isEmpty() ? null : "11 s");
        if (name.equals("GROUP_SCREEN_SHARE") && !arg.startsWith("{")) { layout = "8 i i f"; arg = "0 0 " + arg; }
        Socket s = CONN[name.startsWith("RC") ? 3 : name.startsWith("F") && !name.startsWith("FILE_") ? 2 : 1];
        send(s, id, layout == null ? new byte[0] : encode(layout, arg), false);
    }

    static synchronized void send(Socket s, int id, byte[] data, boolean badSum) throws IOException {
        if (s == null || s.isClosed()) { System.out.println("no connection for that command"); return; }
        byte[] h = ByteBuffer.allocate(6).putInt(data.length).put((byte) id).array();
        int sum = 0;
        for (int i = 0; i < 5; i++) sum += h[i] & 0xFF;
        h[5] = (byte) (sum % 100 + (badSum ? 1 : 0));
        OutputStream o = s.getOutputStream();
        o.write(h);
        o.write(data);
        o.flush();
        System.out.println("-> " + NAMES.getOrDefault(id, String.valueOf(id)) + " " + decode(data));
    }

    static void serve(Socket s) {
        int type = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                byte[] h = new byte[6];
                in.readFully(h);
                byte[] data = new byte[ByteBuffer.wrap(h).getInt()];
                in.readFully(data);
                int id = h[4] & 0xFF, sum = 0;
                for (int i = 0; i < 5; i++) sum += h[i] & 0xFF;
                String name = NAMES.getOrDefault(id, String.valueOf(id));
                if (name.equals("LOGIN") && data.length > 1) { type = data[1]; CONN[type & 3] = s; }
                System.out.println("<- [" + new String[]{"?", "main", "file", "rc"}[type & 3] + "] " + name
                    + (sum % 100 == (h[5] & 0xFF) ? " " : " (bad checksum) ") + decode(data));
                if (name.equals("LOGIN") || name.equals("STATE")) send(s, IDS.get("OK"), new byte[0], false);
            }
        } catch (IOException e) {
            System.out.println("connection closed (" + e.getMessage() + ")");
        }
    }

    static void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes(), answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (method.equals("GET")) {
            Path zip = path.startsWith("/files/share/") ? Path.of(System.getProperty("share", "."), path.substring(13))
                : Path.of(System.getProperty("lesson", "cloudplatform.zip"));
            boolean ok = (path.equals("/files/contents/cloudplatform.zip") || path.startsWith("/files/share/")) && Files.isRegularFile(zip);
            answer = ok ? Files.readAllBytes(zip) : new byte[0];
            status = ok ? 200 : 404;
        } else {
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "teacher-uploads"));
            Files.write(dir.resolve(path.substring(path.lastIndexOf('/') + 1) + (method.equals("POST") ? ".json" : "")), body);
        }
        System.out.println("<- [web] " + method + " " + ex.getRequestURI() + " " + body.length + " bytes token=" + ex.getRequestHeaders().getFirst("X-AIClass-Upload-Token")
            + " meta=" + ex.getRequestHeaders().getFirst("X-AIClass-Upload-Meta") + " -> " + status);
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    static String decode(byte[] d) {
        if (d.length == 0) return "";
        ByteBuffer b = ByteBuffer.wrap(d);
        int cls = b.get();
        StringBuilder out = new StringBuilder("{");
        try { fields(b, cls > 0 && cls < CLS.length ? CLS[cls] : "", out); } catch (RuntimeException e) { out.append(" …"); }
        return out.append("}").toString();
    }

    static void fields(ByteBuffer b, String layout, StringBuilder out) {
        for (String f : layout.split(" ")) {
            String[] t = f.split(":");
            Object v;
            switch (t[0]) {
                case "b": v = b.get(); break;
                case "z": v = b.get() != 0; break;
                case "i": v = b.getInt(); break;
                case "l": v = b.getLong(); break;
                case "s": { byte[] x = new byte[b.getInt()]; b.get(x); v = new String(x, StandardCharsets.UTF_8); break; }
                case "a": { int n = b.getInt(); b.position(b.position() + n); v = n + " bytes"; break; }
                default: {
                    int n = b.getInt();
                    StringBuilder l = new StringBuilder("[");
                    for (int i = 0; i < n; i++) { b.get(); l.append(" {"); fields(b, CLS[3], l); l.append("}"); }
                    v = l.append(" ]");
                }
            }
            out.append(" ").append(t[1]).append("=").append(v);
        }
    }

    /** layout: the class byte, then field kinds; a first s, a or f field, or else the last one, takes the rest of the argument. */
    static byte[] encode(String layout, String arg) {
        String[] f = layout.split(" ");
        String[] a = f[1].matches("[saf]") ? new String[]{arg} : arg.isEmpty() ? new String[0] : arg.split("\\s+", f.length - 1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        try {
            d.writeByte(Integer.parseInt(f[0]));
            for (int i = 1; i < f.length; i++) {
                String v = i - 1 < a.length ? a[i - 1] : "";
                byte[] x = f[i].equals("f") ? Files.readAllBytes(Path.of(v)) : v.getBytes(StandardCharsets.UTF_8);
                switch (f[i]) {
                    case "z": d.writeBoolean(v.equals("1") || v.equalsIgnoreCase("true")); break;
                    case "i": d.writeInt(v.isEmpty() ? 0 : Integer.parseInt(v)); break;
                    case "l": d.writeLong(v.isEmpty() ? 0 : Long.parseLong(v)); break;
                    default: d.writeInt(x.length); d.write(x);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return o.toByteArray();
    }

    /** The mirror WebSocket: handshake, then RESYNC texts answered with the file's packets and a cursor. */
    static void mirror(int port, byte[] h264) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0, start = 0; i + 3 < h264.length; i++) {
            int type = h264[i + 3] & 0x1F;
            if (h264[i] != 0 || h264[i + 1] != 0 || h264[i + 2] != 1 || (type != 1 && type != 5)) continue;
            int next = i + 4;
            while (next + 2 < h264.length && !(h264[next] == 0 && h264[next + 1] == 0 && h264[next + 2] == 1)) next++;
            next = next + 2 >= h264.length ? h264.length : h264[next - 1] == 0 ? next - 1 : next;
            packets.add(Arrays.copyOfRange(h264, start, next));
            start = next;
            i = next - 1;
        }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("mirror on ws://127.0.0.1:" + port + "/ (" + packets.size() + " packets)");
        new Thread(() -> { while (true) try { Socket s = ss.accept(); new Thread(() -> mirrorClient(s, packets)).start(); } catch (IOException e) { return; } }).start();
    }

    static void mirrorClient(Socket s, List<byte[]> packets) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            String key = "";
            for (String line; !(line = headerLine(in)).isEmpty(); ) if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            byte[] sha = java.security.MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            System.out.println("mirror client connected");
            int n = 0;
            while (true) {
                int op = in.readUnsignedByte() & 0x0F, len = in.readUnsignedByte() & 0x7F;
                if (len == 126) len = in.readUnsignedShort();
                byte[] mask = new byte[4], data = new byte[len];
                in.readFully(mask);
                in.readFully(data);
                for (int i = 0; i < len; i++) data[i] ^= mask[i % 4];
                if (op == 8) break;
                String text = new String(data, StandardCharsets.UTF_8);
                System.out.println("<- [mirror] " + text);
                if (!text.startsWith("RESYNC|")) continue;
                for (byte[] p : packets) {
                    wsFrame(out, 2, p);
                    Thread.sleep(100);
                }
                n++;
                wsFrame(out, 1, ("CURSOR|1|" + (100 * n % 1280) + "|360|1280|720").getBytes(StandardCharsets.UTF_8));
                System.out.println("-> [mirror] " + packets.size() + " packets, cursor");
            }
        } catch (Exception e) {
            // the app closed the socket
        }
        System.out.println("mirror client closed");
    }

    static void wsFrame(OutputStream out, int op, byte[] data) throws IOException {
        out.write(0x80 | op);
        if (data.length < 126) out.write(data.length);
        else { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xFF); }
        out.write(data);
        out.flush();
    }

    static String headerLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) throw new EOFException(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }

    /** "code@uid@classname@ip;pin", the form the app's classroom discovery parses. */
    static void announceLoop(int port) {
        try (DatagramSocket ds = new DatagramSocket()) {
            while (true) {
                String a = announce;
                if (a != null) {
                    String[] p = a.split("\\s+");
                    byte[] msg = ("AICLASS@console@" + p[0] + "@127.0.0.1" + (p.length > 1 ? ";" + p[1] : "")).getBytes(StandardCharsets.UTF_8);
                    ds.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), port));
                }
                Thread.sleep(3000);
            }
        } catch (Exception e) {
            System.out.println("announce stopped: " + e);
        }
    }
}
