/*
 * Connects an app to Dropbox: it builds the OAuth2 authorize URL, exchanges the returned code for
 * a token, and then calls the Dropbox HTTP API with that bearer token to read the current account
 * or upload a file. getInstance hands out one lazily created instance, so the client settings, the
 * token set by setAccessToken and the upload progress all live in it. doAuthorize calls
 * b(listener) directly when webOnly is set; otherwise it tries a(...) and falls back to
 * b(listener) if that fails. Small files go up in a single request, while large ones use a start,
 * append and finish session that carries fileReader and uploadOffset between calls.
 */
package cn.sharesdk.dropbox;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.d;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.e;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.twitter.MappedFileReader;

import com.mob.tools.network.KVPair;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class DropboxPlatform extends e {
    /**
     * These must be set through the setters before getAuthorizeUrl, requestAccessToken or
     * getSSOProcessor run; getSecretHash reads clientSecret without a null check.
     */
    private String clientId, clientSecret, redirectUri;
    /**
     * Sent as "Bearer " plus this value on every API call, so setAccessToken must run before
     * getCurrentAccount or any upload.
     */
    private String accessToken;
    private cn.sharesdk.framework.utils.a signatureHelper;
    /**
     * Static and assigned in the constructor, which only getInstance calls, so in the shown code
     * it is set once.
     */
    private static cn.sharesdk.framework.a.b httpHelper;

    /**
     * Created by openUploadSession and read again by the append callback and the finish step, so
     * it keeps the file position across one chunked upload.
     */
    private MappedFileReader fileReader;
    /**
     * Files at or below this many bytes go up in one request; larger files take the session path,
     * where this value is also handed to MappedFileReader.
     */
    private int chunkSize = 113625200;
    /**
     * Bytes already sent in the current session. sendSessionStart sets it to the first chunk's
     * length, each append adds its chunk, and append and finish send it as the cursor offset.
     */
    private long uploadOffset;
    /**
     * The shared instance: the first getInstance call creates it, and later calls return it
     * unchanged and ignore their argument.
     */
    private static DropboxPlatform pf;

    public static DropboxPlatform getInstance(Platform subPlatform) {
        if (pf == null) {
            pf = new DropboxPlatform(subPlatform);
        }
        return pf;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    private DropboxPlatform(Platform subPlatform) {
        super(subPlatform);
        httpHelper = cn.sharesdk.framework.a.b.a();
        signatureHelper = new cn.sharesdk.framework.utils.a();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setSignatureParams(String consumerKey, String hash, String secret) {
        signatureHelper.a(consumerKey, hash, secret);
    }

    public cn.sharesdk.framework.authorize.c getAuthorizeWebviewClient(g authImpl) {
        return new DropboxWebViewClient(authImpl);
    }

    public cn.sharesdk.framework.authorize.e getSSOProcessor(d author) {
        DropboxSsoProcessor p = new DropboxSsoProcessor(author);
        // The consumer key comes from signatureHelper, the signature from getSecretHash, and a
        // fresh state from generateRandomHex; DropboxSsoProcessor rejects any result whose
        // AUTH_STATE differs from that state.
        p.setAuthParams(signatureHelper.a().a, getSecretHash(), generateRandomHex());
        return p;
    }

    public String getAuthorizeUrl() {
        StringBuilder builder = new StringBuilder();
        // Path and query are built first and the host is prefixed on return; the same path string
        // names the logged API event.
        builder.append("/oauth2/authorize").append('?');
        builder.append("client_id=").append(clientId).append('&');
        builder.append("redirect_uri=").append(redirectUri).append('&');
        builder.append("response_type=").append("code").append('&');
        builder.append("state=").append("moblie");
        ShareSDK.logApiEvent("/oauth2/authorize", c());
        return "https://www.dropbox.com" + builder.toString();
    }

    public String requestAccessToken(String code) throws Throwable {
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("client_id", clientId));
        params.add(new KVPair<String>("client_secret", clientSecret));
        params.add(new KVPair<String>("redirect_uri", redirectUri));
        params.add(new KVPair<String>("grant_type", "authorization_code"));
        params.add(new KVPair<String>("code", code));
        // POSTs the authorization_code grant to the token endpoint and returns the raw body for
        // DropboxWebViewClient.handleTokenResponse to parse.
        String token = httpHelper.b ("https://api.dropbox.com/oauth2/token", params, "/oauth2/token", c());
        SSDKLog.b().i("getAuthToken resp received");
        // A null or empty body becomes "{}", which parses to a map without access_token, so the
        // web client reports an error instead of meeting null.
        if (token == null || token.length() <= 0) {
            return "{}";
        } else {
            return token;
        }

    }

    /**
     * Hashes clientSecret with SHA-1 and formats the digest as 40 uppercase hex digits; %040X
     * zero-pads, so leading zero bytes still count. It then returns characters 32 to 39, the last
     * 8 hex digits.
     */
    private String getSecretHash() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected; the checked
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
        md.update(clientSecret.getBytes(), 0, clientSecret.length());
        BigInteger integer = new BigInteger(1, md.digest());
        String hash = String.format("%1$040X", integer);
        return hash.substring(32);
    }

    /**
     * Builds 32 lowercase hex characters, two per byte, which serve as the SSO state value.
     */
    private static String generateRandomHex() {
        byte[] buf = new byte[16]; //just 16 random bytes
        new SecureRandom().nextBytes(buf);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0–255 first; without it, byte -1 would
            // format as ffffffff instead of ff.
            builder.append(String.format("%02x", 0xFF & buf[i]));
        }
        return builder.toString();
    }

    /**
     * With webOnly, SSO is skipped entirely. Otherwise an SSO failure is logged and falls back to
     * b(listener), while completion and cancel pass straight to the caller's listener.
     */
    public void doAuthorize(final AuthorizeListener listener, boolean webOnly) {
        if (webOnly) {
            b(listener);
        } else {
            a(new SSOListener() {
                @Override
                public void onFailed(Throwable t) {
                    SSDKLog.b().d(t);
                    b(listener);
                }
                @Override
                public void onComplete(Bundle values) {
                    listener.onComplete(values);
                }
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    /**
     * Posts with no body to get_current_account and returns the parsed JSON map.
     */
    public HashMap<String, Object> getCurrentAccount() throws Throwable {
        String url = "https://api.dropboxapi.com/2/users/get_current_account";

        ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();
        ArrayList<KVPair<String>> statements = signatureHelper.c(url, urlParams, cn.sharesdk.framework.utils.a.a_2.b);

        ArrayList<KVPair<String>> headers = signatureHelper.a(statements);

        headers.add(new KVPair<String>("content-type", "text/plain; charset=dropbox-cors-hack"));
        headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

        String strResult = httpHelper.a().httpPost(url, headers, c(), null);

        // Any of these throws a Throwable: an empty body, a body that parses to null or an empty
        // map, or a JSON object with an "error" key. In the error case the raw response becomes
        // the message.
        if (TextUtils.isEmpty(strResult)) {
            throw new Throwable("response is empty");
        }

        Hashon hashon = new Hashon();
        HashMap<String, Object> hashMap  = hashon.fromJson(strResult);

        if (hashMap != null && hashMap.size() > 0) {
            if (hashMap.containsKey("error")) {
                throw new Throwable(strResult);
            }
            return hashMap;
        }
        throw new Throwable("response is empty");
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * The image path wins whenever it names an existing file and always goes up in one request.
     * Otherwise filePath is routed by size in uploadAdaptive, and if neither path exists a
     * Throwable is thrown.
     */
    public HashMap<String, Object> uploadFile(String filePath, String imagePath) throws Throwable {
        if (! TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            return uploadSmallFile(imagePath);
        }
        if (! TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            return uploadAdaptive(filePath);
        }
         throw new Throwable("Neither filePath nor imagePath is exist");
    }

    /**
     * Example with a file of 250,000,000 bytes, assuming each read returns a full chunk. It
     * exceeds chunkSize (113,625,200), so start sends 113,625,200 bytes. The first append brings
     * uploadOffset to 227,250,400, the callback appends the remaining 22,749,600 to reach
     * 250,000,000, and the chain stops.
     */
    private HashMap<String, Object> uploadAdaptive(String filePath) throws Throwable {
        final long size = ResHelper.getFileSize(filePath);
        if (size <= chunkSize) {
            return uploadSmallFile(filePath);
        } else {
            // openUploadSession reads the first chunk and sends it with the start request, so the
            // appends below begin at the second chunk.
            final String sessionId = openUploadSession(filePath);
            if (! TextUtils.isEmpty(sessionId)) {
                //分片上传，fileReader
                appendUploadChunk(readChunk(fileReader), sessionId, uploadOffset, new UploadViewCallBack() {
                    @Override
                    public void onResult(String result) throws Throwable {
                        // Each callback reads the next chunk from the shared fileReader and
                        // appends it with this same callback. The appends therefore nest until
                        // appendUploadChunk finds uploadOffset has reached size.
                        byte[] buf = readChunk(fileReader);
                        appendUploadChunk(buf, sessionId, uploadOffset, this,size);
                    }
                }, size);
                //关闭，提交
                return finishUploadSession(readChunk(fileReader), sessionId, filePath);
            }
        }
        // Reached when openUploadSession yields no session id.
        return null;
    }

    /**
     * Creates the reader for the whole upload, sends the first chunk through sendSessionStart and
     * returns the session_id from the response. It returns null when the file gives no first
     * chunk.
     */
    private String openUploadSession(String filePath) throws Throwable {

        fileReader = new MappedFileReader(filePath, chunkSize);

        byte[] buf = readChunk(fileReader);
        if (buf == null) {
            return null;
        }
        HashMap<String, Object> hashMap = sendSessionStart(buf);

        if (hashMap == null) {
            return null;
        }

        String sessionId = (String) hashMap.get("session_id");

        return sessionId;
    }

    /**
     * Returns null when there is no reader or read() reports -1; otherwise it returns the reader's
     * buffer from getArray.
     */
    private byte[] readChunk(MappedFileReader fileReader) throws IOException {
        if (fileReader == null || fileReader.read() == -1) {
            return null;
        }
        return fileReader.getArray();
    }

    private HashMap<String, Object> sendSessionStart(byte[] buf) throws Throwable {
        String url = "https://content.dropboxapi.com/2/files/upload_session/start";

        //请求参数
        ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();
        // The start request carries the first chunk, so the session offset begins at its length.
        uploadOffset = buf.length;

        ArrayList<KVPair<String>> statements = signatureHelper.c(url, urlParams, cn.sharesdk.framework.utils.a.a_2.b);
        ArrayList<KVPair<String>> headers =  signatureHelper.a(statements);

        HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
        // close=false keeps the session open for the append and finish calls.
        hashMap1.put("close", false);

        Hashon hashon1 = new Hashon();
        String dropboxAPIArg = hashon1.fromHashMap(hashMap1);

        headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
        headers.add(new KVPair<String>("Dropbox-API-Arg", dropboxAPIArg));
        headers.add(new KVPair<String>("Content-Type", "application/octet-stream"));

        String strResult = cn.sharesdk.framework.a.b.a().httpPostFilesChecked(url, urlParams, buf, headers, c(), null);

        if (TextUtils.isEmpty(strResult)) {
            throw new Throwable("response is empty");
        }

        Hashon hashon = new Hashon();
        HashMap<String, Object> hashMap  = hashon.fromJson(strResult);

        if (hashMap != null && hashMap.size() > 0) {
            if (hashMap.containsKey("error")) {
                throw new Throwable(strResult);
            }
            return hashMap;
        }
        throw new Throwable("response is empty");
    }

    /**
     * Sends the given bytes with a cursor at uploadOffset and a commit with mode add, autorename
     * on, and filePath used as given. The response is judged by the same rules as
     * getCurrentAccount.
     */
    private HashMap<String, Object> finishUploadSession(byte[] buf, String sessionId, String filePath) throws Throwable {
        String url = "https://content.dropboxapi.com/2/files/upload_session/finish";
        //请求参数
        ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();
        ArrayList<KVPair<String>> statements = signatureHelper.c(url, urlParams, cn.sharesdk.framework.utils.a.a_2.b);
        ArrayList<KVPair<String>> headers =  signatureHelper.a(statements);

        HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
        hashMap1.put("session_id", sessionId);
        hashMap1.put("offset", uploadOffset);
        Hashon hashon1 = new Hashon();
        //两个请求参数
        HashMap<String, Object> hashMapCommit = new HashMap<String, Object>();
        hashMapCommit.put("mute", false);
        hashMapCommit.put("autorename", true);
        hashMapCommit.put("mode", "add");
        hashMapCommit.put("path", filePath);

        //整个dropboxAPIArg
        HashMap<String, Object> hashMapFinal = new HashMap<String, Object>();
        hashMapFinal.put("cursor", hashMap1);
        hashMapFinal.put("commit", hashMapCommit);

        String dropboxAPIArg = hashon1.fromHashMap(hashMapFinal);

        headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
        headers.add(new KVPair<String>("Dropbox-API-Arg", dropboxAPIArg));
        headers.add(new KVPair<String>("Content-Type", "application/octet-stream"));

        String strResult = cn.sharesdk.framework.a.b.a().httpPostFilesChecked(url, urlParams, buf, headers, c(), null);
        if (TextUtils.isEmpty(strResult)) {
            throw new Throwable("response is empty");
        }
        Hashon hashon = new Hashon();
        HashMap<String, Object> hashMap  = hashon.fromJson(strResult);
        if (hashMap != null && hashMap.size() > 0) {
            if (hashMap.containsKey("error")) {
                throw new Throwable(strResult);
            }
            return hashMap;
        }

        throw new Throwable("response is empty");
    }

    /**
     * Posts one chunk to append_v2 with a cursor holding session_id and uploadOffset. When the new
     * offset reaches size, it returns the parsed response. Otherwise it passes the raw body to
     * uploadCallBack.onResult and returns null once that call unwinds.
     */
    private HashMap<String, Object> appendUploadChunk(byte[] buf, String sessionId, final long nextOffset, UploadViewCallBack uploadCallBack, long size) throws Throwable {
        String url = "https://content.dropboxapi.com/2/files/upload_session/append_v2";

        //请求参数
        ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();

        ArrayList<KVPair<String>> statements = signatureHelper.c(url, urlParams, cn.sharesdk.framework.utils.a.a_2.b);
        ArrayList<KVPair<String>> headers =  signatureHelper.a(statements);

        HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
        hashMap1.put("session_id", sessionId);
        hashMap1.put("offset", uploadOffset);

        Hashon hashon1 = new Hashon();
        HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
        hashMap2.put("cursor", hashMap1);
        hashMap2.put("close", false); //close, no
        String dropboxAPIArg = hashon1.fromHashMap(hashMap2);

        headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
        headers.add(new KVPair<String>("Dropbox-API-Arg", dropboxAPIArg));
        headers.add(new KVPair<String>("Content-Type", "application/octet-stream"));

        // Updated only after the cursor JSON is built, so the cursor names where this chunk
        // starts, and before the size check, so the check counts this chunk. Example: offset 100
        // plus a 50-byte chunk sends cursor offset 100 and leaves uploadOffset at 150.
        uploadOffset += buf.length; //after

        String strResult = cn.sharesdk.framework.a.b.a().httpPostFilesChecked(url, urlParams, buf, headers, c(), null);

        if (TextUtils.isEmpty(strResult)) {
            throw new Throwable("response is empty");
        }
        if (uploadOffset >= size) {
            Hashon hashon = new Hashon();
            return hashon.fromJson(strResult);
        }

        uploadCallBack.onResult(strResult);

        return null;
    }

    /**
     * Uploads in one request to files/upload. The mute, autorename, mode and path settings go both
     * as URL parameters and in the Dropbox-API-Arg JSON header, and the file travels as the "file"
     * pair.
     */
    private HashMap<String, Object> uploadSmallFile(String filePath) throws Throwable {
        String url = "https://content.dropboxapi.com/2" + "/files/upload";
        ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();

        urlParams.add(new KVPair<String>("mute", "true"));
        urlParams.add(new KVPair<String>("autorename", "true"));
        urlParams.add(new KVPair<String>("mode", "add"));
        urlParams.add(new KVPair<String>("path", filePath));

        //请求参数
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        //请求参数实例
        hashMap.put("mute", true);
        hashMap.put("autorename", true);
        hashMap.put("mode", "add");
        hashMap.put("path", filePath);

        Hashon hashon = new Hashon();
        String dropboxAPIArg = hashon.fromHashMap(hashMap);

        ArrayList<KVPair<String>> statements = signatureHelper.c(url, urlParams, cn.sharesdk.framework.utils.a.a_2.b);
        ArrayList<KVPair<String>> headers =  signatureHelper.a(statements);
        headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
        headers.add(new KVPair<String>("Content-Type", "application/octet-stream"));
        headers.add(new KVPair<String>("Dropbox-API-Arg", dropboxAPIArg));

        KVPair fileKv = new KVPair<String>("file", filePath);
        String strResult = cn.sharesdk.framework.a.b.a().a(url, urlParams, fileKv, headers, null, "/2/files/upload", c());

        if (TextUtils.isEmpty(strResult)) {
            throw new Throwable("response is empty");
        }

        Hashon hashonresult = new Hashon();
        HashMap<String, Object>  hashMapResult = hashonresult.fromJson(strResult);

        // Same rules as getCurrentAccount: an error key, or a null or empty map, throws.
        if (hashMapResult != null && hashMapResult.size() > 0) {
            if (hashMapResult.containsKey("error")) {
                throw new Throwable(strResult);
            }
        } else {
            throw new Throwable("response is empty");
        }

        return  hashMapResult;
    }

    public String getRedirectUri(){
        return redirectUri;
    }

}
