/*
 * Exposes methods to the WebView page's JavaScript; they run off the main thread and forward to
 * MainActivity or MusicService, posting UI work with runOnUiThread. External links pass a fixed
 * list of scheme prefixes, and same-site or blob downloads go to the activity's downloader.
 */
package uz.nvermatch.app;

import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

/**
 * Web sahifa uchun JavaScript bridge.
 */
public class NverBridge {
    private final MainActivity activity;

    NverBridge(MainActivity activity) {
        this.activity = activity;
    }

    private static boolean safeScheme(String url) {
        if (url == null) return false;
        // Lower-cased only for the prefix test; the original url is passed on.
        String u = url.toLowerCase();
        return u.startsWith("https://") || u.startsWith("http://") || u.startsWith("tg://")
                || u.startsWith("tel:") || u.startsWith("mailto:") || u.startsWith("intent:")
                || u.startsWith("market://");
    }

    @JavascriptInterface
    public void open(String url) {
        // Any other scheme is ignored without feedback.
        if (!safeScheme(url)) return;
        activity.runOnUiThread(() -> activity.openExternal(url));
    }

    /**
     * Alias of open with the same scheme check.
     */
    @JavascriptInterface
    public void openExternal(String url) { open(url); }

    @JavascriptInterface
    public void exit() {
        // Sends the task to the background instead of finishing it, so the music service keeps
        // running.
        activity.runOnUiThread(() -> activity.moveTaskToBack(true));
    }

    @JavascriptInterface
    public void close() { exit(); }

    @JavascriptInterface
    public void retry() {
        // Called directly on the bridge thread, not posted to the UI thread.
        activity.retry();
    }

    @JavascriptInterface
    public String version() {
        return "2.0";
    }

    @JavascriptInterface
    public void download(String url, String name) {
        if (url == null) return;
        // http and cross-site https links fall back to open and its scheme filter.
        if (url.startsWith("blob:") || (url.startsWith("https://")
                && activity.sameSite(Uri.parse(url)))) {
            activity.runOnUiThread(() -> activity.download(url, MainActivity.safeName(name), null));
        } else open(url);
    }

    @JavascriptInterface
    public void saveBase64(String name, String mime, String data) {
        // The 60,000,000-character cap bounds the decoded size to about 45,000,000 bytes (3 bytes
        // per 4 characters).
        if (data == null || data.isEmpty() || data.length() > 60_000_000) {
            activity.toast(activity.getString(R.string.dl_fail));
            return;
        }
        try {
            // Decoding happens on the bridge thread; a malformed string throws and shows the
            // failure toast, and writing runs on a new thread.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            new Thread(() -> activity.saveBytes(name, mime, bytes)).start();
        } catch (IllegalArgumentException e) {
            activity.toast(activity.getString(R.string.dl_fail));
        }
    }

    @JavascriptInterface
    public void media(String action, String title, String artist) {
        String command = action == null ? "" : action;
        // Notification permission is requested only on play, before the foreground service posts
        // its notification.
        if (command.equals("play")) activity.askNotifications();
        // Null title and artist become empty, so the service keeps the previous track.
        MusicService.update(activity, command, title == null ? "" : title,
                artist == null ? "" : artist);
    }
}
