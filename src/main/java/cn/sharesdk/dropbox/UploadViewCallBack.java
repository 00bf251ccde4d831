/*
 * Receives each non-final chunk-append response so the next chunk can be sent.
 */
package cn.sharesdk.dropbox;

public interface UploadViewCallBack {
    public void onResult(String result) throws Throwable;
}
