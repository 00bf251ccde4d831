package cn.sharesdk.dropbox;

// The Dropbox app is not installed, or not signed with a known signature.
public class DropboxClientNotExistsException extends Throwable {
}
