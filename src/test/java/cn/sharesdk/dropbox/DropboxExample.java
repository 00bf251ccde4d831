/*
 * Runs the Dropbox plug-in once under Robolectric, with its settings read from system properties:
 * key, secret, redirect, sso, file and image. run authorizes first and sets the access token only
 * afterwards, because the token comes out of the authorization's answer. The account and upload
 * calls then use that token. Answer turns the asynchronous AuthorizeListener callbacks into a
 * blocking await, and DropboxPlatformTest reuses it.
 */
package cn.sharesdk.dropbox;

import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// The start: does the host framework's part, with Robolectric as Android, and runs each job once (see README).
@RunWith(RobolectricTestRunner.class)
public class DropboxExample {
    @Test
    public void run() throws Throwable {
        try {
            String key = System.getProperty("key");
            String secret = System.getProperty("secret");
            DropboxPlatform dropbox = DropboxPlatform.getInstance(new Platform(RuntimeEnvironment.getApplication(), 1));
            dropbox.setClientId(key);
            dropbox.setClientSecret(secret);
            dropbox.setRedirectUri(System.getProperty("redirect"));
            dropbox.setSignatureParams(key, secret, "");
            Answer answer = new Answer();
            // Boolean.getBoolean is true only when the sso property reads true, so by default
            // webOnly is true and only the web flow runs.
            dropbox.doAuthorize(answer, !Boolean.getBoolean("sso"));
            Bundle token = answer.await();
            System.out.println("authorization: " + token);
            dropbox.setAccessToken(token.getString("access_token"));
            System.out.println("account: " + dropbox.getCurrentAccount());
            System.out.println("uploaded: " + dropbox.uploadFile(System.getProperty("file"), System.getProperty("image")));
        } catch (Throwable t) {
            // The same throwable is rethrown after printing, so the test still fails with it.
            System.out.println("failed: " + t);
            throw t;
        }
    }

    // Waits for the end of an authorization: its answer, or its error (a cancel as a CancellationException).
    static class Answer implements AuthorizeListener {
        /**
         * Released by whichever callback comes first; countDown happens-before await returns, so
         * the waiting thread sees values and error without volatile.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle values;
        private Throwable error;

        public void onComplete(Bundle values) {
            this.values = values;
            done.countDown();
        }

        public void onError(Throwable t) {
            error = t;
            done.countDown();
        }

        public void onCancel() {
            onError(new CancellationException("authorization cancelled"));
        }

        Bundle await() throws Throwable {
            // A flow that never calls back ends here as a TimeoutException after 30 seconds
            // instead of hanging the test.
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new TimeoutException("no answer to the authorization");
            }
            if (error != null) {
                throw error;
            }
            return values;
        }
    }
}
