// Stand-in for the host framework: an OAuth 1.0 signer, with the PLAINTEXT method, the only one the plug-in uses.
package cn.sharesdk.framework.utils;

import com.mob.tools.network.KVPair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

public class a {
    public enum a_2 {
        b // PLAINTEXT
    }

    public static class Keys {
        public String a; // the consumer key
        private String hash; // the consumer secret
        private String secret; // the token secret
    }

    private final Keys keys = new Keys();

    public void a(String consumerKey, String hash, String secret) {
        keys.a = consumerKey;
        keys.hash = hash;
        keys.secret = secret;
    }

    public Keys a() {
        return keys;
    }

    // The oauth_* protocol parameters of a request: PLAINTEXT signs with the two secrets, not the URL or its params.
    public ArrayList<KVPair<String>> c(String url, ArrayList<KVPair<String>> params, a_2 method) {
        ArrayList<KVPair<String>> list = new ArrayList<KVPair<String>>();
        list.add(new KVPair<String>("oauth_consumer_key", keys.a));
        list.add(new KVPair<String>("oauth_nonce", Long.toHexString(new SecureRandom().nextLong())));
        list.add(new KVPair<String>("oauth_signature_method", "PLAINTEXT"));
        list.add(new KVPair<String>("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        list.add(new KVPair<String>("oauth_version", "1.0"));
        list.add(new KVPair<String>("oauth_signature", encode(keys.hash) + "&" + encode(keys.secret)));
        return list;
    }

    // A new list with the one Authorization header made from the protocol parameters.
    public ArrayList<KVPair<String>> a(ArrayList<KVPair<String>> statements) {
        StringBuilder header = new StringBuilder();
        for (KVPair<String> p : statements) {
            header.append(header.length() == 0 ? "OAuth " : ", ");
            header.append(encode(p.name)).append("=\"").append(encode(p.value)).append('"');
        }
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("Authorization", header.toString()));
        return headers;
    }

    // RFC 3986 percent-encoding
    private static String encode(String text) {
        if (text == null) {
            return "";
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
