package cn.sharesdk.dropbox;

public interface UploadViewCallBack {
    public void onResule(String result) throws Throwable;
}
