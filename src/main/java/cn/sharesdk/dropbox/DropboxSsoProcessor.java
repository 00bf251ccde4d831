/*
 * Performs Dropbox sign-in through the installed Dropbox app. a() first confirms, through
 * isDropboxInstalled, that an app answering Dropbox's authenticate intent is signed with one of
 * validSignatures. It then starts the AUTHENTICATE_V1 activity with the key, signature and state
 * stored by setAuthParams. a(Intent) accepts the reply only if its AUTH_STATE equals the stored
 * state and hands the extras to c.onComplete as a Bundle; every failure goes to c.onFailed after
 * a.finish().
 */
package cn.sharesdk.dropbox;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.d;
import cn.sharesdk.framework.authorize.e;
import cn.sharesdk.framework.utils.SSDKLog;

import java.util.List;

public class DropboxSsoProcessor extends e {
    private String consumerKey;
    private String consumerSig;
    private String authState;

    /**
     * Hex strings compared for exact equality with Signature.toCharsString() of each certificate
     * of the resolving package; one match is enough.
     */
    private static final String[] validSignatures = new String[] {
            "308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b30" +
                    "09060355040613025553310b3009060355040813024341311630140603550407130d" +
                    "53616e204672616e636973636f3110300e060355040a130744726f70626f7831123010" +
                    "06035504031309546f6d204d65796572301e170d3130303432333230343930315a170d" +
                    "3430303431353230343930315a3058310b3009060355040613025553310b3009060355" +
                    "040813024341311630140603550407130d53616e204672616e636973636f3110300e06" +
                    "0355040a130744726f70626f78311230100603550403130954" +
                    "6f6d204d657965723081" +
                    "9f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a95" +
                    "77f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084" +
                    "a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed731358" +
                    "02f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a" +
                    "6152945fb53fef5bac534425" +
                    "1595b729d481020301" +
                    "0001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3" +
                    "516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74" +
                    "662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292" +
                    "144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b76570" +
                    "83b2aa76225c0c56ffc",

            "308201e53082014ea00302010202044e17e115300d06092a864886f70d0101050500303" +
                    "7310b30090603550406130255533110300e060355040a1307416e64726f696431163014" +
                    "0603550403130d416e64726f6964204465627567301e170d3131303730393035303331" +
                    "375a170d3431303730313035303331375a3037310b30090603550406130255533110300" +
                    "e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446" +
                    "56275673" +
                    "081" +
                    "9f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a075" +
                    "7039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa1" +
                    "3ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0" +
                    "e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc3" +
                    "4b48e801bb1321e0fa49e4d575d7f02030" +
                    "10001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d87" +
                    "8064d47" +
                    "b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235" +
                    "c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e29571498" +
                    "6c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b" +
                    "29b9c2c8639"
    };

    public DropboxSsoProcessor(d authImpl) {
        super(authImpl);
    }

    /**
     * Must run before a(), since these values go into the intent, and authState is the value the
     * reply has to echo back.
     */
    public void setAuthParams(String consumerKey, String consumerSig,
                        String authState) {
        this.consumerKey = consumerKey;
        this.consumerSig = consumerSig;
        this.authState = authState;
    }

    // Launches the Dropbox app's authentication activity.
    public void a() {
        if (isDropboxInstalled()) {
            try {
                Intent intent = new Intent();
                intent.setPackage("com.dropbox.android");
                intent.setAction("com.dropbox.android.AUTHENTICATE_V1");
                intent.putExtra("CONSUMER_KEY", consumerKey);
                intent.putExtra("CONSUMER_SIG", consumerSig);
                intent.putExtra("AUTH_STATE", authState);

                a.startActivity(intent);
            } catch (Throwable t) {
                a.finish();
                c.onFailed(t);
            }
        } else {
            // Without a matching app, the failure is reported as DropboxClientNotExistsException.
            a.finish();
            c.onFailed(new DropboxClientNotExistsException());
        }
    }

    /**
     * Returns true only when an activity resolves for this package and action and one of that
     * package's signatures matches validSignatures. Having no resolver, no match, or any exception
     * (which is logged) gives false.
     */
    public boolean isDropboxInstalled() {
        Intent intent = new Intent();
        intent.setPackage("com.dropbox.android");
        intent.setAction("com.dropbox.android.AUTHENTICATE_V2");

        PackageManager pm = a.getContext().getPackageManager();

        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);

        if (infoList != null && infoList.size() > 0) {
            // queryIntentActivities only shows that some match exists; resolveActivity picks the
            // one whose package signatures are then checked.
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                return false;
            }

            try {
                PackageInfo pi = pm.getPackageInfo(info.activityInfo.packageName,
                        PackageManager.GET_SIGNATURES);
                for (Signature hash : pi.signatures) {
                    for (String valid : validSignatures) {
                        if (valid.equals(hash.toCharsString())) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Throwable t) {
                SSDKLog.b().d(t);
            }
        }
        return false;
    }

    // Handles the authentication result returned by the Dropbox app.
    protected void a(Intent data) {
        // Called first, so this step ends whether the reply is accepted or rejected.
        a.finish();
        Bundle authTokens = new Bundle();
        Bundle responseExtras = data.getExtras();
        // String.valueOf turns a missing extra into the text "null", so a reply without AUTH_STATE
        // fails the comparison below.
        String returnedState = String.valueOf(responseExtras.get("AUTH_STATE"));
        // A null stored state always fails, so setAuthParams must have run before the reply
        // arrives.
        if (authState == null || !authState.equals(returnedState)) {
            c.onFailed(new Throwable("authorization state mismatch"));
            return;
        }
        // The extras are renamed to oauth_token, oauth_token_secret and uid; a missing extra
        // becomes the text "null" rather than being left out.
        authTokens.putString("oauth_token", String.valueOf(responseExtras.get("ACCESS_TOKEN")));
        authTokens.putString("oauth_token_secret", String.valueOf(responseExtras.get("ACCESS_SECRET")));
        authTokens.putString("uid", String.valueOf(responseExtras.get("UID")));
        authTokens.putString("state", returnedState);
        c.onComplete(authTokens);
    }
}
