/*
 * Turns host strings typed by users or cut from URLs into a bare host (no scheme, port, brackets
 * or URL-encoded scope). It detects link-local IPv6 (fe80::/10) and adds a missing scope by
 * picking a Wi-Fi interface. Those normalized hosts feed socket address building, Android Network
 * binding and link-local source binding for Socket, DatagramSocket, FTPClient and a custom
 * SocketFactory, where each binding step runs before connect. Shared state is
 * App.lastConntectedIP: rememberConnectedHost writes it (from connectFtp and hostForOkHttpUrl),
 * and it is read, followed by App.DB.SVR_IP, whenever a caller gives no host. Link-local hosts are
 * kept out of persisted and displayed settings and are replaced in HTTP URLs by a fixed host name.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTPClient;

/**
 * App-wide host/socket/HTTP helper for classhelper.
 * <p>
 * 링크 로컬 IPv6 접속을 위해 host 문자열을 정리/복구하고,
 * IPv6 scope-id(%wlan0 / %42)를 유지한 채 Socket/SocketFactory/FTPClient/URL host를 만든다.
 */
public final class NetworkHostUtil {
    private static final String TAG = "NetworkHostUtil";

    /**
     * 링크 로컬 IPv6 서버를 HTTP URL에 넣을 때 실제 주소 대신 쓰는 host 이름.
     * FTP/Socket 경로는 여전히 연결된 실제 host를 사용한다.
     */
    public static final String OKHTTP_LINKLOCAL_HOST = "fe80-teacher.local";

    private NetworkHostUtil() {
    }

    public static String cleanHostForStorage(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";

        int schemeIndex = s.indexOf("://");
        if (schemeIndex >= 0) {
            // URI.create throws on malformed text, such as a raw scope in brackets, so the catch
            // repeats the manual cut: text after "://" up to the first '/', '?' or '#'.
            try {
                URI uri = URI.create(s);
                if (uri.getHost() != null && !uri.getHost().trim().isEmpty()) {
                    s = uri.getHost().trim();
                } else {
                    s = s.substring(schemeIndex + 3);
                    int slash = indexOfAny(s, '/', '?', '#');
                    if (slash >= 0) s = s.substring(0, slash);
                }
            } catch (Throwable ignore) {
                s = s.substring(schemeIndex + 3);
                int slash = indexOfAny(s, '/', '?', '#');
                if (slash >= 0) s = s.substring(0, slash);
            }
        }

        // Computed before brackets are stripped, because the "%25" decoding below must still know
        // the text came from a URL or bracket form.
        boolean urlForm = schemeIndex >= 0 || s.startsWith("[");
        if (s.startsWith("[") && s.contains("]")) {
            s = s.substring(1, s.indexOf(']'));
        } else {
            int firstColon = s.indexOf(':');
            int lastColon = s.lastIndexOf(':');
            if (firstColon > 0 && lastColon < s.length() - 1 && allDigits(s.substring(lastColon + 1))) {
                if (firstColon == lastColon || (s.lastIndexOf('%') > 0 && s.lastIndexOf('%') < lastColon)) {
                    s = s.substring(0, lastColon);
                }
            }
        }

        // "%25" is the URL-encoded '%'. For example, "fe80::1%25wlan0" becomes "fe80::1%wlan0",
        // the form every other method here expects. Outside a URL or brackets, a digits-only
        // text after "%25" (such as "fe80::1%25" or "fe80::1%250") is a numeric scope and is kept.
        int enc = s.indexOf("%25");
        if (enc >= 0 && (urlForm || !s.substring(enc + 3).trim().matches("\\d*"))) {
            s = s.replace("%25", "%");
        }
        s = s.trim();
        return s;
    }

    /**
     * Writes the shared App.lastConntectedIP that resolveRuntimeHost and getConnectedServerHost
     * fall back to; blank input leaves the previous value in place.
     */
    public static void rememberConnectedHost(String host) {
        String clean = cleanHostForStorage(host);
        if (clean.isEmpty()) return;
        App.lastConntectedIP = clean;
    }

    /**
     * 접속 후보를 만든다.
     * 링크 로컬 IPv6 주소이면 아래 순서로 후보를 넣는다.
     * 1) scope가 보정된 주소 (예: fe80::...%wlan0)
     * 2) 찾은 인터페이스 이름을 scope로 붙인 주소
     * 3) 찾은 인터페이스 index를 scope로 붙인 주소
     * 4) bare fe80::... 는 마지막 후보로만 둔다.
     */
    public static List<String> expandConnectionCandidates(List<String> original) {
        // LinkedHashSet keeps the first insertion order and drops repeats, so a candidate produced
        // twice keeps its earlier position.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (original == null) return new ArrayList<>();
        for (String raw : original) {
            String host = cleanHostForStorage(raw);
            if (host.isEmpty()) continue;
            // Names and non-link-local addresses need no scope and pass through as a single
            // candidate.
            if (!isLinkLocalIpv6Literal(host)) {
                out.add(host);
                continue;
            }

            String addressOnly = stripScope(host);
            String scoped = ensureLinkLocalScope(host);
            if (!scoped.isEmpty()) out.add(scoped);

            // The interface is taken from the scope first, else the preferred Wi-Fi one; for
            // "fe80::1" on a wlan0 with index 30 this yields "fe80::1%wlan0" (once, as the repeat
            // is dropped), "fe80::1%30", then "fe80::1".
            NetworkInterface ni = getScopedInterfaceQuiet(scoped);
            if (ni == null) ni = findPreferredWifiInterface();
            if (ni != null) {
                try {
                    if (ni.getName() != null && !ni.getName().isEmpty()) {
                        out.add(addressOnly + "%" + ni.getName());
                    }
                } catch (Throwable ignore) {
                }
                try {
                    int idx = ni.getIndex();
                    if (idx > 0) out.add(addressOnly + "%" + idx);
                } catch (Throwable ignore) {
                }
            }
            // The unscoped form always comes last for a link-local entry, even when no interface
            // was found.
            out.add(addressOnly);
        }
        return new ArrayList<>(out);
    }

    /**
     * Link-local addresses are never persisted, because their scope names a local interface.
     */
    public static boolean shouldPersistHost(String host) {
        String clean = cleanHostForStorage(host);
        return !clean.isEmpty() && !isLinkLocalIpv6Literal(clean);
    }

    /**
     * Shows an empty field instead of a link-local address; other hosts are shown cleaned.
     */
    public static String hostForSettingsDisplay(String host) {
        String clean = cleanHostForStorage(host);
        if (isLinkLocalIpv6Literal(clean)) return "";
        return clean;
    }

    public static String hostForDbStorage(String host) {
        String clean = cleanHostForStorage(host);
        return shouldPersistHost(clean) ? clean : "";
    }

    public static boolean isIpv6Literal(String host) {
        String h = cleanHostForStorage(host);
        // Any colon left after cleaning means IPv6, since cleaning already removed a single
        // host:port colon.
        return h.indexOf(':') >= 0;
    }

    public static boolean isLinkLocalIpv6Literal(String host) {
        String h = cleanHostForStorage(host);
        if (h.isEmpty() || h.indexOf(':') < 0) return false;
        String bare = stripScope(h);
        try {
            int colon = bare.indexOf(':');
            String first = colon >= 0 ? bare.substring(0, colon) : bare;
            if (first.isEmpty()) return false;
            // fe80::/10 check on the first group: "fe80" and "febf" mask to 0xfe80, "fec0" masks
            // to 0xfec0 and fails; "::1" has an empty first group and returned false above.
            int value = Integer.parseInt(first, 16);
            return (value & 0xffc0) == 0xfe80;
        } catch (Throwable ignore) {
            // Reached when the first group is not hex, so only a literal "fe80:" prefix counts.
            return bare.toLowerCase(Locale.ROOT).startsWith("fe80:");
        }
    }

    public static String stripScope(String host) {
        String h = cleanHostForStorage(host);
        int percent = h.indexOf('%');
        // Everything before the first '%', so "fe80::1%wlan0" -> "fe80::1"; hosts without '%' come
        // back cleaned but unchanged.
        return percent >= 0 ? h.substring(0, percent) : h;
    }

    public static String scopeOf(String host) {
        String h = cleanHostForStorage(host);
        int percent = h.indexOf('%');
        // A trailing '%' with nothing after it gives "", the same as no scope.
        if (percent >= 0 && percent + 1 < h.length()) {
            return h.substring(percent + 1).trim();
        }
        return "";
    }

    public static String ensureLinkLocalScope(String host) {
        String h = cleanHostForStorage(host);
        if (h.isEmpty()) return "";
        // Only unscoped link-local hosts are changed; when no usable Wi-Fi interface exists the
        // host is returned still unscoped.
        if (isLinkLocalIpv6Literal(h) && !h.contains("%")) {
            NetworkInterface ni = findPreferredWifiInterface();
            if (ni != null && ni.getName() != null && !ni.getName().isEmpty()) {
                return h + "%" + ni.getName();
            }
        }
        return h;
    }

    /**
     * Builds an address whose scope matches the host's scope text, either interface name or
     * numeric id; non-link-local hosts go through InetAddress.getByName, which may query DNS.
     */
    public static InetAddress toInetAddressForSocket(String host) throws UnknownHostException {
        String h = ensureLinkLocalScope(host);
        if (h.isEmpty()) throw new UnknownHostException("empty host");
        if (!isLinkLocalIpv6Literal(h)) {
            return InetAddress.getByName(h);
        }

        String bare = stripScope(h);
        String scope = scopeOf(h);
        // The bare part is a literal, so this parses it without a lookup; the scope is re-attached
        // below because parsing drops it.
        InetAddress raw = InetAddress.getByName(bare);
        if (!(raw instanceof Inet6Address)) return raw;

        try {
            if (!scope.isEmpty()) {
                // The scope is tried as an interface name first, then as a numeric scope id
                // ("fe80::1%30" -> id 30); any failure here is logged and falls through to the
                // Wi-Fi interface.
                NetworkInterface byName = NetworkInterface.getByName(scope);
                if (byName != null) {
                    return Inet6Address.getByAddress(null, raw.getAddress(), byName);
                }
                if (allDigits(scope)) {
                    return Inet6Address.getByAddress(null, raw.getAddress(), Integer.parseInt(scope));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "scope resolve failed host=" + h + " scope=" + scope, t);
        }

        NetworkInterface ni = findPreferredWifiInterface();
        if (ni != null) {
            try {
                return Inet6Address.getByAddress(null, raw.getAddress(), ni);
            } catch (Throwable ignore) {
            }
        }
        // Last resort is the unscoped address, which the OS may not be able to route.
        return raw;
    }

    public static InetSocketAddress toInetSocketAddress(String host, int port) throws UnknownHostException {
        return new InetSocketAddress(toInetAddressForSocket(host), port);
    }

    /**
     * Binding must happen before connect: link-local hosts get the Android network for their
     * interface, then a local link-local source address, then the connect with the caller's
     * timeout.
     */
    public static void connectSocket(Socket socket, String host, int port, int timeoutMs) throws IOException {
        if (socket == null) throw new IOException("Socket is null");
        String h = ensureLinkLocalScope(host);
        if (h.isEmpty()) throw new UnknownHostException("empty host");

        if (!isLinkLocalIpv6Literal(h)) {
            try {
                // Network binding is best effort here; with no interface given it matches on the
                // host's scope text or falls back to Wi-Fi, Ethernet or any network.
                bindSocketToBestNetworkIfPossible(socket, null, h);
            } catch (Throwable ignore) {
            }
            socket.connect(new InetSocketAddress(InetAddress.getByName(h), port), timeoutMs);
            return;
        }

        InetAddress addr = toInetAddressForSocket(h);
        try {
            bindSocketToBestNetworkIfPossible(socket, getScopedInterface(addr, h), h);
        } catch (Throwable t) {
            // 링크로컬 bind 실패를 치명 오류로 만들지 않는다.
            Log.w(TAG, "network bind failed, continue. host=" + h + " / " + t.getMessage());
        }

        try {
            // Runs after the network bind and is skipped if that already left the socket bound;
            // failure only logs, so the connect still runs.
            bindLinkLocalSourceIfNeeded(socket, h);
        } catch (Throwable t) {
            Log.w(TAG, "link-local source bind failed, try connect with network binding only. host=" + h, t);
        }

        socket.connect(new InetSocketAddress(addr, port), timeoutMs);
    }

    /**
     * 웨이크업 패킷.
     * host가 링크 로컬 IPv6일 때만 1바이트 UDP datagram을 보낸다.
     */
    public static void sendWakeUpDatagram(String host, int port) throws IOException {
        // A null or blank host falls back to the last connected or stored server; only link-local
        // targets are sent anything.
        String h = ensureLinkLocalScope(resolveRuntimeHost(host));
        if (!isLinkLocalIpv6Literal(h)) return;

        InetAddress dst = toInetAddressForSocket(h);
        Inet6Address srcIp = findLocalLinkLocalAddress(getScopedInterface(dst, h));
        // Created unbound so the source address can be chosen before bind; try-with-resources
        // closes it even when send fails.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            if (srcIp != null) {
                try {
                    // 로컬 링크로컬 주소로 source bind를 시도하고, 실패하면 임의 주소로 bind한다.
                    socket.bind(new InetSocketAddress(srcIp, 0));
                } catch (Throwable ignore) {
                    // Port 0 lets the system pick an ephemeral port on the wildcard address.
                    socket.bind(new InetSocketAddress(0));
                }
            } else {
                socket.bind(new InetSocketAddress(0));
            }
            // The payload is a single zero byte.
            byte[] buf = new byte[1];
            socket.send(new DatagramPacket(buf, 1, dst, port));
        }
    }

    /**
     * Fallback order is the given host, App.lastConntectedIP, then App.DB.SVR_IP; a failure
     * reading the database gives "".
     */
    private static String resolveRuntimeHost(String host) {
        String h = cleanHostForStorage(host);
        if (!h.isEmpty()) return h;
        h = cleanHostForStorage(App.lastConntectedIP);
        if (!h.isEmpty()) return h;
        try {
            return cleanHostForStorage(App.DB != null ? App.DB.SVR_IP : "");
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * 직접 소켓을 쓰는 경로용 SocketFactory.
     * 요청 host(없으면 lastConntectedIP, DB의 SVR_IP)가 링크 로컬 IPv6이면
     * scope-id를 보정하고 해당 인터페이스에 소켓을 묶어 접속한다.
     */
    public static SocketFactory socketFactoryForLinkLocal(final String requestedHost) {
        // Every create method ignores the host or address it is passed and connects to
        // resolveRuntimeHost(requestedHost) on the caller's port with a 10-second timeout.
        return new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                // Returns an unconnected socket that is already bound, so the caller's own connect
                // still goes out through the link-local interface.
                Socket s = newBoundSocket();
                return s;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket s = newBoundSocket();
                try {
                    NetworkHostUtil.connectSocket(s, NetworkHostUtil.resolveRuntimeHost(requestedHost), port, 10_000);
                } catch (IOException | RuntimeException e) {
                    // The socket is closed before rethrowing so a failed connect does not leave it
                    // open.
                    closeQuietly(s);
                    throw e;
                }
                return s;
            }

            @Override
            public Socket createSocket(InetAddress address, int port) throws IOException {
                Socket s = newBoundSocket();
                try {
                    NetworkHostUtil.connectSocket(s, NetworkHostUtil.resolveRuntimeHost(requestedHost), port, 10_000);
                } catch (IOException | RuntimeException e) {
                    closeQuietly(s);
                    throw e;
                }
                return s;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket();
                try {
                    // A caller-supplied local address wins; otherwise the link-local source
                    // binding is used, and a localPort of 0 means an ephemeral port.
                    if (localAddress != null) {
                        s.bind(new InetSocketAddress(localAddress, localPort));
                    } else {
                        NetworkHostUtil.bindLinkLocalSourceIfNeeded(s, requestedHost);
                    }
                    NetworkHostUtil.connectSocket(s, NetworkHostUtil.resolveRuntimeHost(requestedHost), port, 10_000);
                } catch (IOException | RuntimeException e) {
                    closeQuietly(s);
                    throw e;
                }
                return s;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket();
                try {
                    if (localAddress != null) {
                        s.bind(new InetSocketAddress(localAddress, localPort));
                    } else {
                        NetworkHostUtil.bindLinkLocalSourceIfNeeded(s, requestedHost);
                    }
                    NetworkHostUtil.connectSocket(s, NetworkHostUtil.resolveRuntimeHost(requestedHost), port, 10_000);
                } catch (IOException | RuntimeException e) {
                    closeQuietly(s);
                    throw e;
                }
                return s;
            }

            // The Android network binding is best effort and skipped for non-link-local hosts; a
            // source bind failure propagates as IOException.
            private Socket newBoundSocket() throws IOException {
                Socket s = new Socket();
                String h = NetworkHostUtil.ensureLinkLocalScope(NetworkHostUtil.resolveRuntimeHost(requestedHost));
                if (NetworkHostUtil.isLinkLocalIpv6Literal(h)) {
                    try {
                        NetworkHostUtil.bindSocketToBestNetworkIfPossible(s, NetworkHostUtil.getScopedInterface(
                                NetworkHostUtil.toInetAddressForSocket(h), h), h);
                    } catch (Throwable ignore) {
                    }
                }
                NetworkHostUtil.bindLinkLocalSourceIfNeeded(s, requestedHost);
                return s;
            }

            private void closeQuietly(Socket s) {
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
        };
    }

    /**
     * Binding an already bound socket throws, hence the isBound check; non-link-local hosts leave
     * the socket unbound.
     */
    private static void bindLinkLocalSourceIfNeeded(Socket socket, String host) throws IOException {
        if (socket == null || socket.isBound()) return;
        String h = ensureLinkLocalScope(resolveRuntimeHost(host));
        if (!isLinkLocalIpv6Literal(h)) return;

        Inet6Address src = findLocalLinkLocalAddress(getScopedInterface(toInetAddressForSocket(h), h));
        // Port 0 picks an ephemeral source port; with no local link-local address the system
        // chooses the source.
        if (src != null) socket.bind(new InetSocketAddress(src, 0));
    }

    /** URL authority에 넣을 host를 만든다. IPv6 scope-id는 RFC 표기로 %25xxx 를 쓴다. */
    public static String formatHostForUrl(String host) {
        // "fe80::1%wlan0" -> "[fe80::1%25wlan0]" and "2001:db8::1" -> "[2001:db8::1]";
        // cleanHostForStorage turns the bracketed form back into the bare scoped host.
        String h = ensureLinkLocalScope(host);
        if (h.isEmpty()) return "";
        if (!isIpv6Literal(h)) return h;
        String bare = stripScope(h);
        String scope = scopeOf(h);
        if (scope.isEmpty()) return "[" + bare + "]";
        return "[" + bare + "%25" + scope + "]";
    }

    /** 현재 서버 주소: lastConntectedIP, 없으면 DB의 SVR_IP. */
    public static String getConnectedServerHost() {
        // Same fallback chain as resolveRuntimeHost with no requested host, returning "" when
        // neither source has a value.
        String h = cleanHostForStorage(App.lastConntectedIP);
        if (!h.isEmpty()) return h;
        try {
            h = cleanHostForStorage(App.DB != null ? App.DB.SVR_IP : "");
            if (!h.isEmpty()) return h;
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * 서버 URL의 host를 현재 서버 host로 바꿔 써서 통신 URL을 통일한다.
     * 링크 로컬 IPv6 서버는 OKHTTP_LINKLOCAL_HOST로 대체한다.
     */
    public static String rewriteUrlToConnectedServer(String raw) {
        // Keeps the scheme, port, raw path, query and fragment and replaces only the host; user
        // info is not copied, and input with no scheme, or with no known server, comes back
        // trimmed but unchanged.
        if (raw == null) return "";
        String url = raw.trim();
        if (url.isEmpty()) return "";

        String targetHost = getConnectedServerHost();
        if (targetHost.isEmpty()) return url;

        try {
            URI u = URI.create(url);
            String scheme = u.getScheme();
            if (scheme == null || scheme.trim().isEmpty()) return url;

            int port = u.getPort();
            String path = u.getRawPath();
            String query = u.getRawQuery();
            String fragment = u.getRawFragment();

            StringBuilder out = new StringBuilder();
            out.append(scheme).append("://");
            String urlHost = isLinkLocalIpv6Literal(targetHost)
                    ? hostForOkHttpUrl(targetHost)
                    : formatHostForUrl(targetHost);
            out.append(urlHost);
            // URI reports -1 when the URL has no port, so none is added.
            if (port >= 0) out.append(':').append(port);

            if (path != null && !path.isEmpty()) out.append(path);
            else out.append('/');

            if (query != null && !query.isEmpty()) out.append('?').append(query);
            if (fragment != null && !fragment.isEmpty()) out.append('#').append(fragment);
            return out.toString();
        } catch (Throwable t) {
            Log.w(TAG, "server URL host rewrite failed. raw=" + url + " host=" + targetHost, t);
            return url;
        }
    }

    /**
     * OkHttp/HttpURLConnection URL용 host.
     * 링크로컬 IPv6는 실제 주소를 lastConntectedIP로 기억하고, HTTP URL에는 고정 host를 반환한다.
     */
    public static String hostForOkHttpUrl(String host) {
        // Other hosts come back cleaned but without URL brackets; rewriteUrlToConnectedServer
        // calls formatHostForUrl for those instead.
        String h = ensureLinkLocalScope(host);
        if (!h.isEmpty() && isLinkLocalIpv6Literal(h)) {
            rememberConnectedHost(h);
            return OKHTTP_LINKLOCAL_HOST;
        }
        return h;
    }
    /**
     * Non-link-local hosts are handed to FTPClient as text; link-local ones are resolved with a
     * scope and connected from a local link-local source when one exists.
     */
    public static void connectFtp(FTPClient client, String host, int port) throws IOException {
        if (client == null) throw new IOException("FTPClient is null");
        String clean = cleanHostForStorage(host);

        if (!isLinkLocalIpv6Literal(clean)) {
            client.connect(clean, port);
            return;
        }

        String scoped = ensureLinkLocalScope(clean);
        // Recorded before connecting, so the shared host changes even if the connect below fails.
        rememberConnectedHost(scoped);

        InetAddress addr = toInetAddressForSocket(scoped);
        NetworkInterface ni = getScopedInterface(addr, scoped);
        Inet6Address src = findLocalLinkLocalAddress(ni);

        // local link-local 주소를 알 수 있으면 source bind를 사용한다.
        if (src != null) {
            // Local port 0 lets the system pick the source port.
            client.connect(addr, port, src, 0);
        } else {
            client.connect(addr, port);
        }
    }

    /**
     * Gives the text form of a resolved address to store; a null or blank address falls back to
     * the cleaned original host.
     */
    public static String hostAddressForStorage(InetAddress addr, String originalHost) {
        String clean = cleanHostForStorage(originalHost);
        String hostAddress = addr != null ? addr.getHostAddress() : null;
        if (hostAddress == null || hostAddress.trim().isEmpty()) return clean;
        // Any URL-encoded scope is decoded to '%' so the result matches the form used everywhere
        // else here.
        String h = hostAddress.replace("%25", "%");
        try {
            // A link-local address without a scope takes one from the original host, then from the
            // address's own interface, then from the preferred Wi-Fi interface; if all are empty
            // it stays unscoped.
            if (addr instanceof Inet6Address && ((Inet6Address) addr).isLinkLocalAddress() && !h.contains("%")) {
                String scope = scopeOf(clean);
                if (scope.isEmpty()) {
                    NetworkInterface ni = ((Inet6Address) addr).getScopedInterface();
                    if (ni != null) scope = ni.getName();
                }
                if (scope.isEmpty()) scope = scopeOf(ensureLinkLocalScope(h));
                if (!scope.isEmpty()) h = stripScope(h) + "%" + scope;
            }
        } catch (Throwable ignore) {
        }
        return h;
    }

    /**
     * A host counts as this device when it is "localhost" in any case, resolves to a wildcard or
     * loopback address, or matches an address on a usable interface.
     */
    public static boolean isLocalDeviceHost(String host) {
        String clean = cleanHostForStorage(host);
        if (clean.isEmpty()) return false;
        String bare = stripScope(clean);
        String lower = bare.toLowerCase(Locale.ROOT);
        if ("localhost".equals(lower)) return true;

        List<InetAddress> targets = new ArrayList<>();
        try {
            InetAddress targetAddr = toInetAddressForSocket(clean);
            if (targetAddr != null) targets.add(targetAddr);
        } catch (Throwable ignore) {
        }
        try {
            // Adds every address the bare name resolves to, which may involve DNS; lookup failures
            // are ignored.
            InetAddress[] all = InetAddress.getAllByName(bare);
            if (all != null) {
                for (InetAddress a : all) {
                    if (a != null) targets.add(a);
                }
            }
        } catch (Throwable ignore) {
        }
        if (targets.isEmpty()) return false;

        for (InetAddress target : targets) {
            if (target == null) continue;
            // Loopback interfaces are excluded by isUsable, so loopback targets are caught here
            // before the interface scan.
            if (target.isAnyLocalAddress() || target.isLoopbackAddress()) return true;
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                if (ifaces == null) continue;
                for (NetworkInterface ni : Collections.list(ifaces)) {
                    if (!isUsable(ni)) continue;
                    for (Enumeration<InetAddress> addrs = ni.getInetAddresses(); addrs != null && addrs.hasMoreElements(); ) {
                        InetAddress addr = addrs.nextElement();
                        if (sameInetAddressIgnoringScope(target, addr)) return true;
                        String addrClean = cleanHostForStorage(addr.getHostAddress());
                        // Also compares text forms ignoring scope and case, for matches the byte
                        // comparison above misses.
                        if (!addrClean.isEmpty() && stripScope(addrClean).equalsIgnoreCase(stripScope(clean))) return true;
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    /**
     * getAddress returns raw bytes without the scope, so scoped and unscoped forms of one address
     * compare equal; IPv4 (4 bytes) and IPv6 (16 bytes) never do.
     */
    private static boolean sameInetAddressIgnoringScope(InetAddress a, InetAddress b) {
        if (a == null || b == null) return false;
        try {
            return Arrays.equals(a.getAddress(), b.getAddress());
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Looks the scope up as an interface name, then as an index; returns null when there is no
     * scope, no match or the match is unusable.
     */
    private static NetworkInterface getScopedInterfaceQuiet(String host) {
        try {
            String scope = scopeOf(cleanHostForStorage(host));
            if (scope.isEmpty()) return null;
            try {
                NetworkInterface byName = NetworkInterface.getByName(scope);
                if (isUsable(byName)) return byName;
            } catch (Throwable ignore) {
            }
            if (allDigits(scope)) {
                NetworkInterface byIndex = NetworkInterface.getByIndex(Integer.parseInt(scope));
                if (isUsable(byIndex)) return byIndex;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Network.bindSocket routes the socket's traffic through that Android network and must precede
     * connect; with no application context nothing is bound.
     */
    private static void bindSocketToBestNetworkIfPossible(Socket socket, NetworkInterface ni, String host) throws IOException {
        if (socket == null || App.CTX == null) return;
        Network net = findBestAndroidNetwork(ni, host);
        if (net != null) net.bindSocket(socket);
    }

    /**
     * Returns the first network whose interface name equals the wanted name, else the first Wi-Fi
     * or Ethernet network, else the first one listed; a numeric scope such as "30" never equals an
     * interface name.
     */
    private static Network findBestAndroidNetwork(NetworkInterface ni, String host) {
        try {
            if (App.CTX == null) return null;
            ConnectivityManager cm = (ConnectivityManager) App.CTX.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network[] all = cm.getAllNetworks();
            if (all == null || all.length == 0) return null;

            String wanted = null;
            try {
                wanted = ni != null ? ni.getName() : scopeOf(host);
            } catch (Throwable ignore) {
            }
            Network wifi = null;
            Network fallback = null;
            for (Network n : all) {
                if (n == null) continue;
                LinkProperties lp = null;
                NetworkCapabilities caps = null;
                try { lp = cm.getLinkProperties(n); } catch (Throwable ignore) {}
                try { caps = cm.getNetworkCapabilities(n); } catch (Throwable ignore) {}
                String iface = lp != null ? lp.getInterfaceName() : null;
                // An exact interface match returns at once, even ahead of a Wi-Fi network seen
                // earlier.
                if (wanted != null && !wanted.isEmpty() && wanted.equals(iface)) return n;
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    if (wifi == null) wifi = n;
                }
                if (fallback == null) fallback = n;
            }
            return wifi != null ? wifi : fallback;
        } catch (Throwable t) {
            Log.w(TAG, "findBestAndroidNetwork failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Tries the address's own scoped interface, then the host's scope as a name and then as an
     * index, and finally the preferred Wi-Fi interface; may return null.
     */
    private static NetworkInterface getScopedInterface(InetAddress addr, String host) {
        try {
            if (addr instanceof Inet6Address) {
                NetworkInterface ni = ((Inet6Address) addr).getScopedInterface();
                if (isUsable(ni)) return ni;
            }
        } catch (Throwable ignore) {
        }
        String scope = scopeOf(host);
        if (!scope.isEmpty()) {
            try {
                NetworkInterface byName = NetworkInterface.getByName(scope);
                if (isUsable(byName)) return byName;
            } catch (Throwable ignore) {
            }
            if (allDigits(scope)) {
                try {
                    NetworkInterface byIndex = NetworkInterface.getByIndex(Integer.parseInt(scope));
                    if (isUsable(byIndex)) return byIndex;
                } catch (Throwable ignore) {
                }
            }
        }
        return findPreferredWifiInterface();
    }

    /**
     * Returns the first link-local IPv6 address in the interface's enumeration order, or null for
     * an unusable interface or none found.
     */
    private static Inet6Address findLocalLinkLocalAddress(NetworkInterface ni) {
        if (!isUsable(ni)) return null;
        try {
            for (Enumeration<InetAddress> eia = ni.getInetAddresses(); eia != null && eia.hasMoreElements(); ) {
                InetAddress addr = eia.nextElement();
                if (addr instanceof Inet6Address && ((Inet6Address) addr).isLinkLocalAddress()) {
                    return (Inet6Address) addr;
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * "wlan0" is preferred; otherwise the first usable interface whose lowercased name contains
     * "wl" (which covers the "wlan" prefix) or starts with "wifi".
     */
    private static NetworkInterface findPreferredWifiInterface() {
        try {
            NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
            if (isUsable(wlan0)) return wlan0;
        } catch (Throwable ignore) {
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) return null;
            for (NetworkInterface ni : Collections.list(en)) {
                if (!isUsable(ni)) continue;
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
                if (name.startsWith("wlan") || name.startsWith("wifi") || name.contains("wl")) return ni;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Up, non-loopback interfaces pass unless their lowercased name contains any listed fragment;
     * the match is by substring, so any name containing "lo" or "tun" is also rejected.
     */
    private static boolean isUsable(NetworkInterface ni) {
        try {
            if (ni == null || !ni.isUp() || ni.isLoopback()) return false;
            String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
            if (name.contains("rmnet") || name.contains("ccmni") || name.contains("dummy") || name.contains("tun") || name.contains("lo") || name.contains("p2p") || name.contains("aware")) {
                return false;
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Empty and null give false, so an empty scope is never parsed as a number.
     */
    private static boolean allDigits(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Returns the index of the earliest character matching any of the given ones, or -1 when none
     * occur.
     */
    private static int indexOfAny(String s, char... chars) {
        if (s == null) return -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (char cc : chars) if (c == cc) return i;
        }
        return -1;
    }
}
