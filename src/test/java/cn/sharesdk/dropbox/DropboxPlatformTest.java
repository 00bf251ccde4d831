/*
 * Tests the Dropbox plug-in end to end against the local DropboxApi server. setUp starts a fresh
 * server with its own folder on a free port and points the HTTP helper at it through api.base. It
 * then clears the plug-in's static platform and configures a new one. Each test authorizes through
 * DropboxExample.Answer and then uses the token for account or upload calls. tearDown stops the
 * server and clears the static userDeclines flag.
 */
package cn.sharesdk.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.g;

import com.sun.net.httpserver.HttpServer;

import dropboxapi.DropboxApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class DropboxPlatformTest {
    private static final String KEY = "app-key", SECRET = "app-secret";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File stored;
    private HttpServer server;
    private DropboxPlatform dropbox;

    @Before
    public void setUp() throws Exception {
        stored = temp.newFolder("dropbox");
        // Port 0 lets the system choose a free port; the port actually bound is read back on the
        // next line.
        server = DropboxApi.start(0, stored.toPath(), KEY, SECRET);
        System.setProperty("api.base", "http://localhost:" + server.getAddress().getPort());
        // the host makes one platform a process; each test is a new app
        Field pf = DropboxPlatform.class.getDeclaredField("pf");
        pf.setAccessible(true);
        pf.set(null, null);
        dropbox = DropboxPlatform.getInstance(new Platform(RuntimeEnvironment.getApplication(), 1));
        dropbox.setClientId(KEY);
        dropbox.setClientSecret(SECRET);
        // The server stores this redirect_uri with each code and the token call must send the same
        // one, or the token call gets invalid_grant.
        dropbox.setRedirectUri("http://localhost/callback");
        dropbox.setSignatureParams(KEY, SECRET, "");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // userDeclines is static and shared by every server, so a test that fails while it is true
        // would otherwise leave later tests declined.
        DropboxApi.userDeclines = false;
    }

    private Bundle authorize(boolean webOnly) throws Throwable {
        DropboxExample.Answer answer = new DropboxExample.Answer();
        dropbox.doAuthorize(answer, webOnly);
        return answer.await();
    }

    @Test
    public void webAuthorization() throws Throwable {
        // The server answers every granted token with token_type bearer.
        assertEquals("bearer", authorize(true).getString("token_type"));
        DropboxApi.userDeclines = true;
        // The server redirects with error=access_denied instead of a code, and the test expects
        // this to reach Answer as a cancel, which Answer turns into CancellationException.
        assertThrows(CancellationException.class, () -> authorize(true));
        DropboxApi.userDeclines = false;
        dropbox.setClientSecret("wrong");
        // With the wrong secret the token endpoint answers 400 invalid_client; any Throwable from
        // the listener passes.
        assertThrows(Throwable.class, () -> authorize(true));
    }

    @Test
    public void currentAccount() throws Throwable {
        dropbox.setAccessToken(authorize(true).getString("access_token"));
        // The server builds account_id as dbid: plus user.name, and it runs in this JVM, so both
        // sides read the same property.
        assertEquals("dbid:" + System.getProperty("user.name"), dropbox.getCurrentAccount().get("account_id"));
        dropbox.setAccessToken("wrong");
        // The server answers 401 to a bearer token it never issued.
        assertThrows(Throwable.class, dropbox::getCurrentAccount);
    }

    @Test
    public void upload() throws Throwable {
        dropbox.setAccessToken(authorize(true).getString("access_token"));
        File file = temp.newFile("note.txt");
        Files.write(file.toPath(), "hello".getBytes());
        File image = temp.newFile("image.png");
        // path_display of the answer locates the stored copy under the server folder, which must
        // hold the note's bytes.
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(storedFile(dropbox.uploadFile(file.getPath(), null)).toPath()));
        // With an image path the stored name is expected to be the image's file name, image.png.
        assertEquals("image.png", dropbox.uploadFile(file.getPath(), image.getPath()).get("name"));
        assertThrows(Throwable.class, () -> dropbox.uploadFile(file.getPath() + ".gone", null));
    }

    @Test
    public void uploadOverChunkSizeGoesThroughASession() throws Throwable {
        dropbox.setAccessToken(authorize(true).getString("access_token"));
        File big = temp.newFile("big.bin");
        RandomAccessFile out = new RandomAccessFile(big, "rw");
        // 150 * 1024 * 1024 + 1 = 157286401 bytes, one more than the server's MAX_PAYLOAD, so a
        // single upload request is refused with 409 and the file must be sent in session chunks of
        // at most that size.
        int size = 150 * 1024 * 1024 + 1; // more than one request may carry
        out.setLength(size);
        out.seek(size - 1);
        // setLength leaves the new bytes zero; a 7 in the last byte makes a lost or misplaced tail
        // show up in the comparison below.
        out.write(7);
        out.close();
        for (int i = 0; i < 2; i++) { // a second upload keeps the chunk size
            // The second upload of the same name is stored by the server as big (1).bin;
            // storedFile follows path_display, so each pass compares its own copy.
            HashMap<String, Object> answer = dropbox.uploadFile(big.getPath(), null);
            assertEquals(size, answer.get("size"));
            // Files.mismatch gives -1 only when both files have the same length and bytes.
            assertEquals(-1, Files.mismatch(big.toPath(), storedFile(answer).toPath()));
        }
    }

    @Test
    public void appAuthorization() throws Throwable {
        // With no Dropbox app installed, doAuthorize(false) is expected to fall back to the web
        // flow, which yields access_token.
        assertNotNull(authorize(false).getString("access_token")); // no app: the web flow
        installDropboxApp("3082");
        assertNotNull(authorize(false).getString("access_token")); // an app not signed by Dropbox: the web flow
        // The private static validSignatures of DropboxSsoProcessor is read by reflection so that
        // element 1 of it can be installed as a genuine app's signature.
        Field signatures = DropboxSsoProcessor.class.getDeclaredField("validSignatures");
        signatures.setAccessible(true);
        installDropboxApp(((String[]) signatures.get(null))[1]);
        DropboxExample.Answer answer = new DropboxExample.Answer();
        dropbox.doAuthorize(answer, false);
        // Robolectric records the started intent instead of launching anything, so its action and
        // extras can be checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.dropbox.android.AUTHENTICATE_V1", started.getAction());
        assertEquals(KEY, started.getStringExtra("CONSUMER_KEY"));
        assertEquals("942C7409", started.getStringExtra("CONSUMER_SIG"));
        String state = started.getStringExtra("AUTH_STATE");
        // The answer echoes the AUTH_STATE the plug-in sent; g.onNewIntent hands it to the SSO
        // processor of the page that is waiting.
        g.onNewIntent(new Intent().putExtra("AUTH_STATE", state).putExtra("ACCESS_TOKEN", "token")
                .putExtra("ACCESS_SECRET", "secret").putExtra("UID", "42"));
        Bundle values = answer.await();
        // The app's extras are expected to come back renamed: ACCESS_TOKEN as oauth_token,
        // ACCESS_SECRET as oauth_token_secret, UID as uid and AUTH_STATE as state.
        assertEquals("token", values.getString("oauth_token"));
        assertEquals("secret", values.getString("oauth_token_secret"));
        assertEquals("42", values.getString("uid"));
        assertEquals(state, values.getString("state"));

        answer = new DropboxExample.Answer();
        dropbox.doAuthorize(answer, false);
        // An AUTH_STATE that differs from the one sent is expected to be rejected, and the plug-in
        // then falls back to the web flow.
        g.onNewIntent(new Intent().putExtra("AUTH_STATE", "another"));
        assertNotNull(answer.await().getString("access_token")); // a state mismatch: the web flow
    }

    private File storedFile(HashMap<String, Object> metadata) {
        // path_display starts with a slash, and File(parent, child) still joins it under stored.
        return new File(stored, (String) metadata.get("path_display"));
    }

    /**
     * Registers the package with the given signature and an activity with an intent filter for
     * AUTHENTICATE_V2, so a package manager query for that action finds this app.
     */
    private static void installDropboxApp(String signature) {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.dropbox.android";
        app.signatures = new Signature[] {new Signature(signature)};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(app);
        ComponentName auth = new ComponentName(app.packageName, "com.dropbox.android.AuthActivity");
        pm.addActivityIfNotPresent(auth);
        pm.addIntentFilterForActivity(auth, new IntentFilter("com.dropbox.android.AUTHENTICATE_V2"));
    }
}
