// Stand-in for the host framework: its HTTP helper. The setting api.base (a system property such as
// http://localhost:8080) sends each https://host URL to that base instead, path and query kept.
package cn.sharesdk.framework.a;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.KVPair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class b {
    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    // POSTs the params as a form.
    public String b(String url, ArrayList<KVPair<String>> params, String api, int platformId) throws IOException {
        ShareSDK.logApiEvent(api, platformId);
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("Content-Type", "application/x-www-form-urlencoded"));
        return post(url, headers, query(params).getBytes(StandardCharsets.UTF_8));
    }

    public String httpPost(String url, ArrayList<KVPair<String>> headers, int platformId, Object unused) throws IOException {
        return post(url, headers, new byte[0]);
    }

    public String httpPostFilesChecked(String url, ArrayList<KVPair<String>> params, byte[] body,
            ArrayList<KVPair<String>> headers, int platformId, Object unused) throws IOException {
        return post(url + "?" + query(params), headers, body == null ? new byte[0] : body);
    }

    // POSTs the bytes of the file whose path is file.value.
    public String a(String url, ArrayList<KVPair<String>> params, KVPair<String> file, ArrayList<KVPair<String>> headers,
            Object unused, String api, int platformId) throws IOException {
        ShareSDK.logApiEvent(api, platformId);
        return post(url + "?" + query(params), headers, Files.readAllBytes(new File(file.value).toPath()));
    }

    public HttpURLConnection open(String url) throws IOException {
        String base = System.getProperty("api.base");
        if (base != null && url.startsWith("https://")) {
            int path = url.indexOf('/', "https://".length());
            url = base + (path < 0 ? "" : url.substring(path));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    // The response body, whatever the status.
    public String read(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private String post(String url, ArrayList<KVPair<String>> headers, byte[] body) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        for (KVPair<String> header : headers) {
            conn.addRequestProperty(header.name, header.value);
        }
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        return read(conn);
    }

    private static String query(ArrayList<KVPair<String>> params) {
        StringBuilder query = new StringBuilder();
        for (KVPair<String> p : params) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.name, StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(p.value, StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
