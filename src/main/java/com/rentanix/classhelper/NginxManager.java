/*
 * Routes the app's HTTP traffic to a local server through one shared OkHttp client. It proxies
 * WebView resources, sends streaming PUT uploads followed by JSON completion POSTs, and runs
 * background file downloads. Every public entry point first passes its URL through
 * canonicalizeUrl, so an unbracketed IPv6 host with a port gets brackets before OkHttp parses it.
 * The upload and POST paths block the calling thread and retry using shouldRetryHttp,
 * isRetryableNetworkFailure and sleepRetryDelay, and they return an UploadResult instead of
 * throwing. Each download runs on its own new thread, writes to a ".downloading" temp file, keeps
 * a ".old" copy of any previous file, and reports back through a Callback posted to the main
 * looper.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

/**
 * AIClass Nginx/HTTP 통신 유틸리티.
 * - WebView 리소스 요청을 위한 WebResourceResponse 프록시
 * - Nginx 파일 다운로드 유틸
 */
public final class NginxManager {
  private static final String TAG = "NginxManager";

  /**
   * Shared client whose resolver handles only the name "fe80-teacher.local", mapping it to the
   * link-local address in App.lastConntectedIP with a network interface attached as the IPv6
   * scope. Every other name, and any failure along the way, goes to Dns.SYSTEM. Example:
   * "fe80::1%wlan1" resolves to fe80::1 scoped to wlan1, or to wlan0 if no wlan1 interface exists.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .dns(new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
          if ("fe80-teacher.local".equals(hostname)) {
            String ip = App.lastConntectedIP;
            // Only values starting with "fe80:", in any case, are handled here; a null or other
            // address falls through to system DNS.
            if (ip != null && ip.toLowerCase().startsWith("fe80:")) {
              try {
                String ifName;
                String ipWithoutZone = ip;
                // The part after '%' names the interface; with no zone, wlan0 is assumed.
                if (ip.contains("%")) {
                  int idx = ip.indexOf('%');
                  ipWithoutZone = ip.substring(0, idx);
                  ifName = ip.substring(idx + 1);
                } else {
                  ifName = "wlan0";
                }
                InetAddress parsedIp = InetAddress.getByName(ipWithoutZone);
                NetworkInterface ni = NetworkInterface.getByName(ifName);
                // An unknown named interface falls back to wlan0 once; if wlan0 is missing too, ni
                // stays null and system DNS is used.
                if (ni == null && !"wlan0".equals(ifName)) {
                  ni = NetworkInterface.getByName("wlan0");
                }
                // getByAddress with a NetworkInterface builds a scoped Inet6Address, so the socket
                // knows which link to use; an IPv4 parse result is not returned here.
                if (parsedIp instanceof Inet6Address && ni != null) {
                  return Collections.singletonList(Inet6Address.getByAddress(hostname, parsedIp.getAddress(), ni));
                }
              } catch (Exception e) {
                // 무시하고 기본 DNS(SYSTEM) 동작으로 폴백
              }
            }
          }
          return Dns.SYSTEM.lookup(hostname);
        }
      })
      .build();

  /**
   * Built from HTTP, so it keeps the same resolver, with timeouts sized for large bodies: 15 s
   * connect, 60 s read and 180 s write. retryOnConnectionFailure lets OkHttp retry some connection
   * failures itself, beneath the manual attempt loops.
   */
  private static final OkHttpClient UPLOAD_HTTP = HTTP.newBuilder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(180, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build();

  /**
   * postSuccess and postError go through this handler, so Callback methods always run on the main
   * thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Outcome of uploadBlocking and postJsonBlocking. The constructor turns a null message or
   * responseBody into "", so callers never see null. code is 0 when no HTTP response was received.
   */
  public static final class UploadResult {
    public final boolean ok;
    public final int code;
    public final String message;
    public final String responseBody;

    UploadResult(boolean ok, int code, String message, String responseBody) {
      this.ok = ok;
      this.code = code;
      this.message = message == null ? "" : message;
      this.responseBody = responseBody == null ? "" : responseBody;
    }

    static UploadResult success(int code, String responseBody) {
      return new UploadResult(true, code, "", responseBody);
    }

    static UploadResult failure(int code, String message, String responseBody) {
      return new UploadResult(false, code, message, responseBody);
    }
  }

  /**
   * length must be known in advance because it becomes Content-Length. openStream is called once
   * per attempt, so every retry starts from the first byte. description appears only in log lines.
   */
  public interface UploadSource {
    long length();
    InputStream openStream() throws IOException;
    String description();
  }

  /**
   * WebView 리소스 요청을 가로채어 Nginx에서 fetch 후 응답.
   */
  @Nullable
  public static WebResourceResponse interceptWebResource(@Nullable String url) {
    // Null or blank URLs return null, which leaves the WebView to load the resource itself; any
    // exception below also returns null.
    if (url == null || url.trim().isEmpty()) return null;
    final String requestUrl = canonicalizeUrl(url);
    try {
      Request request = new Request.Builder()
          .url(requestUrl)
          .get()
          .build();
      // Blocking execute on the caller's thread. The Response is not closed here because its body
      // is handed to the WebView.
      final Response response = HTTP.newCall(request).execute();
      final ResponseBody body = response.body();
      if (body == null) {
        response.close();
        return null;
      }

      InputStream stream = body.byteStream();
      // The Response is closed only when the WebView closes this stream, so the connection is
      // released after the body has been read. Closing the response earlier would cut the body
      // off.
      InputStream wrappedStream = new FilterInputStream(stream) {
        @Override public void close() throws IOException {
          try {
            super.close();
          } finally {
            response.close();
          }
        }
      };

      // Splits the header into MIME type and charset. Example: 'text/html; charset="utf-8"' gives
      // mimeType "text/html" and encoding utf-8 with the quotes removed. With no ';', the whole
      // header is the MIME type and UTF-8 is kept. A missing header means
      // application/octet-stream.
      String contentType = response.header("Content-Type", "application/octet-stream");
      String mimeType = contentType;
      String encoding = "UTF-8";
      int sep = contentType.indexOf(';');
      if (sep >= 0) {
        mimeType = contentType.substring(0, sep).trim();
        String[] params = contentType.substring(sep + 1).split(";");
        for (String p : params) {
          p = p.trim();
          if (p.toLowerCase(Locale.US).startsWith("charset=")) {
            encoding = p.substring("charset=".length()).trim();
            if (encoding.startsWith("\"") && encoding.endsWith("\"") && encoding.length() > 1) {
              encoding = encoding.substring(1, encoding.length() - 1);
            }
          }
        }
      }

      // Keeps one value per header name, because WebResourceResponse takes a single-valued map.
      Map<String, String> headers = new HashMap<>();
      for (String name : response.headers().names()) {
        headers.put(name, response.header(name, ""));
      }

      // An empty reason phrase is replaced with "OK" because WebResourceResponse does not accept
      // an empty one.
      return new WebResourceResponse(
          mimeType,
          encoding,
          response.code(),
          response.message().isEmpty() ? "OK" : response.message(),
          headers,
          wrappedStream);
    } catch (Throwable t) {
      Log.w(TAG, "WebView resource proxy failed url=" + requestUrl, t);
      return null;
    }
  }

  private NginxManager() {}

  /** base URL(예: https://host:4464)에 경로 조각을 안전하게 붙임. */
  public static String appendPathSegments(String baseUrl, String... segments) {
    HttpUrl.Builder b = HttpUrl.Companion.get(canonicalizeUrl(baseUrl)).newBuilder();
    if (segments != null) {
      for (String s : segments) {
        if (s != null && !s.isEmpty()) b.addPathSegment(s);
      }
    }
    return b.build().toString();
  }

  /**
   * 지정 URL에 파일을 PUT로 업로드한다.
   * 네트워크 스레드에서만 호출한다. 실패 사유는 UploadResult에 담긴다.
   */
  public static UploadResult uploadBlocking(@NonNull String url,
                                            @Nullable String token,
                                            @Nullable String meta,
                                            @Nullable UploadSource source,
                                            int maxAttempts) {
    // These input checks fail with code 0 before any network call; a negative length means the
    // size is unknown, and the streaming body cannot send that.
    if (source == null) {
      return UploadResult.failure(0, "업로드 파일 입력원이 없습니다.", "");
    }
    long length = source.length();
    if (length < 0) {
      return UploadResult.failure(0, "업로드 파일 크기를 확인할 수 없습니다.", "");
    }

    String requestUrl = canonicalizeUrl(url);
    // A maxAttempts of 0 or less still makes one attempt.
    int attempts = Math.max(1, maxAttempts);
    String lastReason = "업로드 실패";
    String lastBody = "";
    int lastCode = 0;

    for (int attempt = 1; attempt <= attempts; attempt++) {
      try {
        RequestBody body = new StreamingUploadRequestBody(source, length);
        // A new body is built for each attempt, so openStream runs again and the whole file is
        // resent. A null token or meta is sent as an empty header value rather than left out.
        // "Connection: close" ends each connection after its response, so the next attempt opens a
        // fresh one.
        Request request = new Request.Builder()
            .url(requestUrl)
            .header("X-AIClass-Upload-Token", token == null ? "" : token)
            .header("X-AIClass-Upload-Meta", meta == null ? "" : meta)
            .header("Accept", "application/json")
            .header("Connection", "close")
            .put(body)
            .build();

        // try-with-resources closes the response on every path, including before the retry sleep.
        // The body is read first so that both status and text go into the result.
        try (Response response = UPLOAD_HTTP.newCall(request).execute()) {
          lastCode = response.code();
          lastBody = readResponseBody(response.body());
          if (response.isSuccessful()) {
            return UploadResult.success(lastCode, lastBody);
          }
          // Example: a 503 with body "busy" gives the reason "HTTP 503 - busy".
          lastReason = "HTTP " + lastCode + responseBodySuffix(lastBody);
          // Statuses that shouldRetryHttp rejects, and the last attempt, end the call at once; the
          // others wait, using Retry-After when it is given in seconds.
          if (!shouldRetryHttp(lastCode) || attempt >= attempts) {
            return UploadResult.failure(lastCode, lastReason, lastBody);
          }
          sleepRetryDelay(response.header("Retry-After"), attempt);
        }
      } catch (Throwable t) {
        // Any throwable lands here, including the IOException that StreamingUploadRequestBody
        // throws for a short file. lastCode and lastBody still hold the values from an earlier
        // HTTP attempt, if there was one.
        lastReason = buildUploadFailureReason(requestUrl, t);
        Log.w(TAG, "NGINXUPLOAD PUT failed attempt=" + attempt + "/" + attempts
            + " source=" + source.description() + " reason=" + lastReason, t);
        // The check looks at the root cause, so an IOException wrapped in another exception still
        // counts as retryable; other errors end the loop at once.
        if (attempt >= attempts || !isRetryableNetworkFailure(t)) {
          return UploadResult.failure(lastCode, lastReason, lastBody);
        }
        // A network failure has no Retry-After, so the wait is attempt seconds, capped at 10.
        sleepRetryDelay(null, attempt);
      }
    }
    // Fallback only; every path inside the loop already returns by the last attempt.
    return UploadResult.failure(lastCode, lastReason, lastBody);
  }

  /**
   * Same retry loop as uploadBlocking, but for a JSON POST without the meta header. The JSON is
   * encoded once before the loop and reused by every attempt, and a null json is sent as "{}".
   */
  public static UploadResult postJsonBlocking(@NonNull String url,
                                             @Nullable String token,
                                             @Nullable String json,
                                             int maxAttempts) {
    String requestUrl = canonicalizeUrl(url);
    byte[] bytes = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
    int attempts = Math.max(1, maxAttempts);
    String lastReason = "완료 통보 실패";
    String lastBody = "";
    int lastCode = 0;

    for (int attempt = 1; attempt <= attempts; attempt++) {
      try {
        Request request = new Request.Builder()
            .url(requestUrl)
            .header("X-AIClass-Upload-Token", token == null ? "" : token)
            .header("Accept", "application/json")
            .header("Connection", "close")
            .post(new ByteArrayJsonRequestBody(bytes))
            .build();

        try (Response response = UPLOAD_HTTP.newCall(request).execute()) {
          lastCode = response.code();
          lastBody = readResponseBody(response.body());
          if (response.isSuccessful()) return UploadResult.success(lastCode, lastBody);
          lastReason = "HTTP " + lastCode + responseBodySuffix(lastBody);
          if (!shouldRetryHttp(lastCode) || attempt >= attempts) {
            return UploadResult.failure(lastCode, lastReason, lastBody);
          }
          sleepRetryDelay(response.header("Retry-After"), attempt);
        }
      } catch (Throwable t) {
        lastReason = buildUploadFailureReason(requestUrl, t);
        Log.w(TAG, "NGINXUPLOAD completion POST failed attempt=" + attempt + "/" + attempts
            + " reason=" + lastReason, t);
        if (attempt >= attempts || !isRetryableNetworkFailure(t)) {
          return UploadResult.failure(lastCode, lastReason, lastBody);
        }
        sleepRetryDelay(null, attempt);
      }
    }
    return UploadResult.failure(lastCode, lastReason, lastBody);
  }

  /**
   * Returns at once. doDownload runs on a new thread named "Nginx-Download", and its result
   * arrives through cb on the main thread.
   */
  public static void download(Context context, String url, File outFile, Callback cb) {
    new Thread(() -> doDownload(context, canonicalizeUrl(url), outFile, cb), "Nginx-Download").start();
  }

  /** 고정 다운로드: /files/contents/cloudplatform.zip */
  public static void downloadContentsZip(Context context, String host, int port, File outFile, Callback cb) {
    // Always plain http with the fixed path files/contents/cloudplatform.zip. The URL is built
    // before the thread starts, so an invalid host or port throws in the caller.
    HttpUrl u = buildUrl(false, host, port, null,
        new String[]{ "files", "contents", "cloudplatform.zip" }, null);
    String requestUrl = u.toString();
    new Thread(() -> doDownload(context, requestUrl, outFile, cb), "Nginx-Download").start();
  } 
  /** 간편 버전: /files/contents/cloudplatform.zip을 filesDir에 직접 저장 */
  public static void downloadFixed(Context context, String host, int port) {
    // The file is saved to filesDir/cloudplatform.zip. Success is ignored and errors are only
    // logged.
    File out = new File(context.getFilesDir(), "cloudplatform.zip");
    downloadContentsZip(context, host, port, out, new Callback() {
      @Override public void onSuccess(File saved) { /* no-op */ }
      @Override public void onError(String msg, Throwable t) { Log.e(TAG, msg, t); }
    });
  }
  public static void downloadPath(Context context, String host, int port, String path,
                                  File outFile, Callback cb) {
    // path is split on '/' and empty pieces are dropped, so "/a//b/" becomes the segments a and b,
    // each encoded separately.
    HttpUrl u = buildUrl(false, host, port, path, null, null);
    new Thread(() -> doDownload(context, u.toString(), outFile, cb), "Nginx-Download").start();
  }
  public static void downloadParts(Context context, String host, int port,
                                   File outFile, Callback cb, String... segments) {
    HttpUrl u = buildUrl(false, host, port, null, segments, null);
    new Thread(() -> doDownload(context, u.toString(), outFile, cb), "Nginx-Download").start();
  }
  public static void downloadWithQuery(Context context, String host, int port,
                                       String[] segments, Map<String,String> query,
                                       File outFile, Callback cb) {
    // Query values are encoded by addQueryParameter, and the map's iteration order sets the
    // parameter order.
    HttpUrl u = buildUrl(false, host, port, null, segments, query);
    new Thread(() -> doDownload(context, u.toString(), outFile, cb), "Nginx-Download").start();
  }

  /**
   * Builds the URL from parts instead of parsing a string, so OkHttp encodes each piece; port()
   * throws IllegalArgumentException outside 1..65535. Path pieces come before segments, and both
   * come before the query.
   */
  private static HttpUrl buildUrl(boolean https, String host, int port,
                                  String path, String[] segments, Map<String,String> q) {
    HttpUrl.Builder b = new HttpUrl.Builder()
        .scheme(https ? "https" : "http")
        .host(host)
        .port(port);
    if (path != null && !path.isEmpty()) {
      String[] parts = path.split("/");
      for (String p : parts) if (!p.isEmpty()) b.addPathSegment(p);
    }
    if (segments != null) {
      for (String s : segments) if (s != null && !s.isEmpty()) b.addPathSegment(s);
    }
    if (q != null && !q.isEmpty()) {
      for (Map.Entry<String,String> e : q.entrySet()) b.addQueryParameter(e.getKey(), e.getValue());
    }
    return b.build();
  }


  
  /**
   * Returns OkHttp's normalized form when the URL parses. Otherwise it tries one repair and,
   * failing that, returns the input unchanged, so callers can still receive a string OkHttp
   * rejects.
   */
  private static String canonicalizeUrl(String url) {
    try {
      return HttpUrl.Companion.get(url).toString();
    } catch (Throwable ignore) {
      // OkHttp 표준 파서가 받지 않는 형태는 IPv6 호스트를 대괄호로 감싸 다시 시도하고, 그래도 안 되면 원문을 유지한다.
      int schemeEnd = url.indexOf("://");
      if (schemeEnd > 0) {
        // The authority runs from just after "://" to the first '/', '?' or '#', or to the end of
        // the string.
        int authorityStart = schemeEnd + 3;
        int authorityEnd = indexOfAny(url, authorityStart, '/', '?', '#');
        if (authorityEnd < 0) authorityEnd = url.length();
        String scheme = url.substring(0, schemeEnd);
        String authority = url.substring(authorityStart, authorityEnd);
        String rest = url.substring(authorityEnd);
        // A host that already has brackets is only reparsed; nothing more is changed.
        if (authority.startsWith("[") && authority.contains("]")) {
          try {
            return HttpUrl.Companion.get(scheme + "://" + authority + rest).toString();
          } catch (Throwable ignoreInner) {
            return scheme + "://" + authority + rest;
          }
        }
        int portSep = authority.lastIndexOf(':');
        if (portSep > 0 && portSep < authority.length() - 1) {
          String maybePort = authority.substring(portSep + 1);
          if (maybePort.chars().allMatch(Character::isDigit)) {
            String host = authority.substring(0, portSep);
            // A host with no ':' is a plain name or IPv4 address and is left as it is.
            if (host.indexOf(':') >= 0 && !host.startsWith("[") && !host.endsWith("]")) {
              String fixedAuthority = "[" + host + "]:" + maybePort;
              String fixedUrl = scheme + "://" + fixedAuthority + rest;
              try {
                return HttpUrl.Companion.get(fixedUrl).toString();
              } catch (Throwable ignoreInner) {
                return fixedUrl;
              }
            }
          }
        }
      }
      return url;
    }
  }

  /**
   * Linear scan starting at from; returns -1 when none of the characters appears.
   */
  private static int indexOfAny(String value, int from, char... needles) {
    for (int i = from; i < value.length(); i++) {
      char c = value.charAt(i);
      for (char needle : needles) if (c == needle) return i;
    }
    return -1;
  }
  /** 원자적(.downloading → 본파일) + .old 백업, 재시도(최대 5회) 포함 */
  private static void doDownload(Context context, String url, File outFile, Callback cb) {
    // Makes up to five attempts, 2 s apart. Each attempt moves an existing outFile aside to its
    // .old name (rename, or copy then delete if the rename fails), streams the body into
    // name.downloading, then puts that file in outFile's place. Files whose outFile has no parent
    // directory go to filesDir.
    final int MAX_RETRY = 5;
    String lastError = "알 수 없는 오류";
    for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
      File outDir = (outFile.getParentFile() != null) ? outFile.getParentFile()
          : context.getFilesDir();
      // A folder that cannot be created ends the download at once, with no retry.
      if (!outDir.exists() && !outDir.mkdirs()) {
        postError(cb, "저장 폴더 생성 실패: " + outDir.getAbsolutePath(), null);
        return;
      }

      // This runs on every attempt, but after the first one outFile no longer exists. The .old
      // copy made by the first attempt is therefore kept.
      File oldFile = makeOldFileName(outDir, outFile.getName());
      if (outFile.exists()) {
        if (!outFile.renameTo(oldFile)) {
          try { copyFile(outFile, oldFile); } catch (Exception ignore) {}
          outFile.delete();
        }
      }

      // 1) 원자적 저장을 위해 .downloading에 쓴다
      File tmp = new File(outDir, outFile.getName() + ".downloading");
      try {
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        try (Response response = HTTP.newCall(request).execute()) {
          // A non-2xx status becomes a RuntimeException whose message starts with "HTTP <code>".
          // buildDownloadFailureReason matches that prefix, and the status is retried like any
          // other failure.
          if (!response.isSuccessful()) {
            String statusMessage = response.message();
            if (statusMessage == null || statusMessage.trim().isEmpty()) statusMessage = "";
            throw new RuntimeException("HTTP " + response.code()
                + (statusMessage.isEmpty() ? "" : " " + statusMessage));
          }
          ResponseBody body = response.body();
          if (body == null) {
            throw new RuntimeException("응답 본문 없음");
          }

          try (InputStream in = body.byteStream();
               FileOutputStream fos = new FileOutputStream(tmp)) {
            // 64 KiB copy buffer. Both streams are closed before the move below, so the temp file
            // is complete when it is renamed.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
              fos.write(buf, 0, n);
            }
            fos.flush();
          }
        }

        // 2) 성공 시 tmp → outFile 이동
        if (outFile.exists()) outFile.delete();
        // outFile is deleted first because whether renameTo replaces an existing target depends on
        // the platform. If the rename still fails, the copy leaves outFile complete before tmp is
        // removed.
        if (!tmp.renameTo(outFile)) {
          // 이동 실패 시 마지막 수단: 복사 후 삭제
          copyFile(tmp, outFile);
          tmp.delete();
        }
        postSuccess(cb, outFile);
        return; // 성공 → 종료
      } catch (Throwable t) {
        // The partial temp file is deleted so the next attempt starts empty. The message is
        // rebuilt each time, so only the last failure is reported.
        try { tmp.delete(); } catch (Throwable ignore) {}
        lastError = buildDownloadFailureReason(url, t);
        Log.w(TAG, "⚠️ 다운로드 실패(" + attempt + "/" + MAX_RETRY + "): "
            + lastError + " url=" + url, t);
        if (attempt >= MAX_RETRY) {
          Log.e(TAG, "❌ 다운로드 최종 실패: " + lastError + " url=" + url, t);
          postError(cb, lastError, t);
          return;
        }
        // Fixed 2 s pause between attempts; an interrupt only cuts the pause short.
        try { Thread.sleep(2000L); } catch (InterruptedException ignore) {}
      }
    }
    // Fallback only; the last attempt already reports through postError.
    postError(cb, lastError, null);
  }

  /**
   * Chooses a message from the deepest cause found by rootCause. It checks network exception types
   * first, then the "HTTP ..." text that doDownload produces, then file errors, and otherwise uses
   * the exception's simple name. Endpoint suffixes look like " [host:port/path]".
   */
  private static String buildDownloadFailureReason(@NonNull String url, @NonNull Throwable t) {
    Throwable root = rootCause(t);
    String endpoint = shortEndpoint(url);
    String detail = root == null || root.getMessage() == null ? "" : root.getMessage().trim();

    if (root instanceof java.net.UnknownHostException) {
      return "교사 서버 주소를 찾을 수 없음" + endpointSuffix(endpoint) + suffix(detail);
    }
    if (root instanceof java.net.ConnectException) {
      return "교사 서버 연결 실패" + endpointSuffix(endpoint) + suffix(detail);
    }
    if (root instanceof java.net.SocketTimeoutException) {
      return "연결 또는 다운로드 시간 초과" + endpointSuffix(endpoint) + suffix(detail);
    }
    // Refusals of plain HTTP are matched by message text, since they carry no dedicated exception
    // type here.
    String lowerDetail = detail.toLowerCase();
    if (lowerDetail.contains("cleartext") || lowerDetail.contains("clear text")) {
      return "HTTP 다운로드가 차단됨(네트워크 보안 설정 확인)" + endpointSuffix(endpoint) + suffix(detail);
    }
    // 404 and 403 are tested before the general "HTTP 5" and "HTTP " prefixes, so each gets its
    // own message.
    if (detail.startsWith("HTTP 404")) {
      return "파일을 찾을 수 없음(HTTP 404, iOS 호스트 서빙 경로 확인)" + endpointSuffix(endpoint);
    }
    if (detail.startsWith("HTTP 403")) {
      return "다운로드 권한 거부(HTTP 403)" + endpointSuffix(endpoint);
    }
    if (detail.startsWith("HTTP 5")) {
      return "교사 HTTP 서버 오류(" + detail + ")" + endpointSuffix(endpoint);
    }
    if (detail.startsWith("HTTP ")) {
      return "HTTP 오류: " + detail + endpointSuffix(endpoint);
    }
    if (root instanceof java.io.FileNotFoundException) {
      return "저장 파일 생성 실패" + suffix(detail);
    }
    if (root instanceof SecurityException) {
      return "저장 권한 오류" + suffix(detail);
    }
    String kind = root == null ? "오류" : root.getClass().getSimpleName();
    return kind + (detail.isEmpty() ? "" : ": " + detail) + endpointSuffix(endpoint);
  }

  /**
   * Same scheme as buildDownloadFailureReason but without the HTTP status cases, because upload
   * status failures are reported straight from the response.
   */
  private static String buildUploadFailureReason(@NonNull String url, @NonNull Throwable t) {
    Throwable root = rootCause(t);
    String endpoint = shortEndpoint(url);
    String detail = root == null || root.getMessage() == null ? "" : root.getMessage().trim();

    if (root instanceof java.net.UnknownHostException) {
      return "교사 업로드 서버 주소를 찾을 수 없음" + endpointSuffix(endpoint) + suffix(detail);
    }
    if (root instanceof java.net.ConnectException) {
      return "교사 업로드 서버 연결 실패" + endpointSuffix(endpoint) + suffix(detail);
    }
    if (root instanceof java.net.SocketTimeoutException) {
      return "파일 업로드 시간 초과" + endpointSuffix(endpoint) + suffix(detail);
    }
    String lowerDetail = detail.toLowerCase();
    if (lowerDetail.contains("cleartext") || lowerDetail.contains("clear text")) {
      return "HTTP 업로드가 차단됨(네트워크 보안 설정 확인)" + endpointSuffix(endpoint) + suffix(detail);
    }
    String kind = root == null ? "오류" : root.getClass().getSimpleName();
    return kind + (detail.isEmpty() ? "" : ": " + detail) + endpointSuffix(endpoint);
  }

  /**
   * SocketTimeoutException, ConnectException and UnknownHostException are all IOExceptions, so any
   * I/O failure at the root is retried. RuntimeExceptions such as a URL parse error are not.
   */
  private static boolean isRetryableNetworkFailure(@NonNull Throwable t) {
    Throwable root = rootCause(t);
    return root instanceof java.io.IOException
        || root instanceof java.net.SocketTimeoutException
        || root instanceof java.net.ConnectException
        || root instanceof java.net.UnknownHostException;
  }

  /**
   * 408, 425, 429 and every status of 500 or more are retried; all other statuses fail at once.
   */
  private static boolean shouldRetryHttp(int code) {
    return code == 408 || code == 425 || code == 429 || code >= 500;
  }

  /**
   * Retry-After is honoured only as whole seconds and capped at 30 s; a date value fails to parse
   * and falls back. The fallback is attempt seconds capped at 10 s: attempt 1 waits 1 s, attempt 3
   * waits 3 s. An interrupt ends the sleep early and sets the thread's interrupt flag again.
   */
  private static void sleepRetryDelay(@Nullable String retryAfter, int attempt) {
    long delay = 0L;
    if (retryAfter != null) {
      try {
        long seconds = Long.parseLong(retryAfter.trim());
        if (seconds > 0) delay = Math.min(30_000L, seconds * 1000L);
      } catch (Throwable ignore) {}
    }
    if (delay <= 0L) {
      delay = Math.min(10_000L, Math.max(1, attempt) * 1000L);
    }
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Reads the whole body into memory, then keeps at most 4096 characters. A read error gives "",
   * so the status code is still reported.
   */
  private static String readResponseBody(@Nullable ResponseBody body) {
    if (body == null) return "";
    try {
      String text = body.string();
      if (text == null) return "";
      return text.length() > 4096 ? text.substring(0, 4096) : text;
    } catch (Throwable ignore) {
      return "";
    }
  }

  /**
   * Line breaks become spaces and text over 240 characters is cut with "...", keeping log and
   * result messages on one line.
   */
  private static String responseBodySuffix(@Nullable String body) {
    if (body == null) return "";
    String cleaned = body.replace('\r', ' ').replace('\n', ' ').trim();
    if (cleaned.isEmpty()) return "";
    if (cleaned.length() > 240) cleaned = cleaned.substring(0, 240) + "...";
    return " - " + cleaned;
  }

  /**
   * Follows getCause for at most 8 levels and stops at a cause that points to itself, so a cycle
   * cannot loop forever.
   */
  private static Throwable rootCause(@Nullable Throwable t) {
    Throwable root = t;
    int depth = 0;
    while (root != null && root.getCause() != null && root.getCause() != root && depth < 8) {
      root = root.getCause();
      depth++;
    }
    return root;
  }

  private static String endpointSuffix(@Nullable String endpoint) {
    return (endpoint == null || endpoint.isEmpty()) ? "" : " [" + endpoint + "]";
  }

  private static String suffix(@Nullable String detail) {
    return (detail == null || detail.trim().isEmpty()) ? "" : " - " + detail.trim();
  }

  private static String shortEndpoint(@Nullable String url) {
    try {
      HttpUrl parsed = HttpUrl.Companion.get(url);
      int port = parsed.port();
      String host = parsed.host();
      String path = parsed.encodedPath();
      if (path != null && path.length() > 80) path = path.substring(0, 80) + "...";
      return host + ":" + port + (path == null ? "" : path);
    } catch (Throwable ignore) {
      if (url == null) return "";
      return url.length() > 100 ? url.substring(0, 100) + "..." : url;
    }
  }

  // ───── 파일 유틸 ─────
  private static File makeOldFileName(File dir, String original) {
    // The extension is dropped only when the last dot is not at index 0, so ".config" becomes
    // ".config.old".
    String base = original;
    int dot = original.lastIndexOf('.');
    if (dot > 0) { base = original.substring(0, dot); }
    // 예: test.exe -> test.old
    return new File(dir, base + ".old");
  }

  /**
   * Overwrites dst. Both streams are closed even when a read or write throws, and the exception
   * goes to the caller.
   */
  private static void copyFile(File src, File dst) throws Exception {
    try (FileInputStream in = new FileInputStream(src);
         FileOutputStream out = new FileOutputStream(dst)) {
      byte[] buf = new byte[8 * 1024];
      int n;
      while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
  }

  // ───── 콜백 ─────
  public interface Callback {
    /**
     * Both methods run on the main thread. The Throwable may be null, for example when the save
     * folder cannot be created.
     */
    void onSuccess(File file);
    void onError(String message, Throwable t);
  }
  private static void postSuccess(Callback cb, File file) {
    // A null callback makes the result silent; the download still runs.
    if (cb == null) return;
    MAIN.post(() -> cb.onSuccess(file));
  }
  private static void postError(Callback cb, String msg, Throwable t) {
    if (cb == null) return;
    MAIN.post(() -> cb.onError(msg, t));
  }

  // ───── 토큰 유틸(st= 파라미터) ─────
  private static String makeSecureToken(String requestId, String name) {
    // Digests requestId, a space and name, then encodes the result as URL-safe Base64 with no
    // padding or line breaks, so it fits in a query string. The 16 digest bytes become a
    // 22-character token. Returns null if the digest or encoding is unavailable.
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] result = md5.digest((requestId + " " + name).getBytes("UTF-8"));
      return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (Exception e) {
      return null;
    }
  }
  /**
   * If no token can be made, baseUrl comes back unchanged and not canonicalized. Otherwise st is
   * added after any existing query parameters.
   */
  public static String appendSecureToken(String baseUrl, String requestId, String name) {
    String st = makeSecureToken(requestId, name);
    if (st == null) return baseUrl;
    HttpUrl url = HttpUrl.Companion.get(canonicalizeUrl(baseUrl))
        .newBuilder()
        .addQueryParameter("st", st)
        .build();
    return url.toString();
  }

  /**
   * Fixed-length JSON body. writeTo only writes the held array, so the one instance is reused by
   * every attempt of postJsonBlocking. contentLength lets OkHttp send a Content-Length header.
   */
  private static final class ByteArrayJsonRequestBody extends RequestBody {
    private static final MediaType TYPE = MediaType.Companion.parse("application/json; charset=utf-8");
    private final byte[] bytes;
    ByteArrayJsonRequestBody(@Nullable byte[] bytes) {
      this.bytes = bytes == null ? new byte[0] : bytes;
    }
    @Override public MediaType contentType() { return TYPE; }
    @Override public long contentLength() { return bytes.length; }
    @Override public void writeTo(BufferedSink sink) throws IOException {
      sink.write(bytes);
      sink.flush();
    }
  }

  /**
   * Streams the source in 128 KiB chunks, reopening it each time writeTo runs, and sends exactly
   * length bytes. Extra bytes in the source are never read. A source that runs out early throws
   * IOException, which uploadBlocking treats as a retryable network failure.
   */
  private static final class StreamingUploadRequestBody extends RequestBody {
    private static final MediaType TYPE = MediaType.Companion.parse("application/octet-stream");
    private final UploadSource source;
    private final long length;

    StreamingUploadRequestBody(UploadSource source, long length) {
      this.source = source;
      this.length = length;
    }

    @Override public MediaType contentType() { return TYPE; }
    @Override public long contentLength() { return length; }

    @Override public void writeTo(BufferedSink sink) throws IOException {
      byte[] buf = new byte[128 * 1024];
      long written = 0L;
      try (InputStream in = source.openStream()) {
        if (in == null) throw new IOException("업로드 입력 스트림을 열 수 없습니다.");
        while (written < length) {
          // want never exceeds the bytes still owed, so the loop cannot read past length; the int
          // cast holds because the value is at most 131072.
          int want = (int) Math.min(buf.length, length - written);
          int read = in.read(buf, 0, want);
          if (read < 0) {
            throw new IOException("업로드 파일이 예상보다 짧습니다: " + written + "/" + length);
          }
          // A zero-byte read just tries again without advancing written.
          if (read == 0) continue;
          sink.write(buf, 0, read);
          written += read;
        }
        sink.flush();
      }
      if (written != length) {
        throw new IOException("업로드 크기 불일치: " + written + "/" + length);
      }
    }
  }
}
