package uz.nvermatch.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://nvermatch.uz/";
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    WebView web;
    NverBridge bridge;
    ServiceController<MusicService> service;

    @Before public void start() {
        a = Robolectric.setupActivity(MainActivity.class);
        web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (NverBridge) shadowOf(web).getJavascriptInterface("NverBridge");
    }

    @After public void stop() {
        if (service != null) service.destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    Intent opened() {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    String pageHeard() {
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** saveBase64 fonda yozadi: navbatdagi toast kutiladi. */
    String saved(String name, String mime, String data) throws InterruptedException {
        int count = ShadowToast.shownToastCount();
        bridge.saveBase64(name, mime, data);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == count; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Bridge so'ragan xizmatni Android kabi shu intent bilan ishga tushiradi. */
    Notification media(String action) {
        bridge.media(action, "Yulduz", "Sevara");
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7701);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test public void startLoadsSiteWithBridge() {
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertSame(a, MainActivity.current());
    }

    @Test public void pageLinksStayOnSiteOrOpenOutside() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.nvermatch.uz/a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://nvermatch.uz.evil.com/"));
        assertEquals(Uri.parse("https://nvermatch.uz.evil.com/"), opened().getData());
        client.shouldOverrideUrlLoading(web, "tel:+998901234567");
        assertEquals(Intent.ACTION_VIEW, opened().getAction());
        client.shouldOverrideUrlLoading(web, "intent://x#Intent;scheme=tg;package=org.telegram;end");
        assertEquals("org.telegram", opened().getPackage());
        assertTrue(client.shouldOverrideUrlLoading(web, "javascript:alert(1)"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/a"));
        assertNull(opened());
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "mailto:a@b.uz");
        assertEquals("Buni ochadigan ilova topilmadi", toast());
    }

    @Test public void bridgeOpensExitsAndRetries() {
        bridge.openExternal("tg://resolve?domain=nver");
        assertEquals("tg", opened().getData().getScheme());
        bridge.close();
        idle();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        web.loadUrl(SITE + "xato");
        bridge.retry();
        idle();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void bridgeDownloadsBlobSameSiteAndOthers() {
        bridge.download("blob:https://nvermatch.uz/1", "qo'shiq.mp3");
        String js = pageHeard();
        assertTrue(js, js.contains("fetch(\"blob:https:\\/\\/nvermatch.uz\\/1\")")
                && js.contains("NverBridge.saveBase64(\"qo'shiq.mp3\""));
        bridge.download(SITE + "f.mp3", "../f.mp3");
        assertEquals("Yuklab olish boshlandi", toast());
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Download/.._f.mp3"));
        bridge.download("https://boshqa.uz/f.mp3", "f.mp3");
        assertEquals(Uri.parse("https://boshqa.uz/f.mp3"), opened().getData());
    }

    @Test public void saveBase64WritesFilesOrFails() throws Exception {
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream one = new ByteArrayOutputStream(), two = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), one);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), two);
        assertEquals("Yuklanmalar papkasiga saqlandi", saved("a/b.txt", "text/plain", "c2Fsb20="));
        assertEquals("Yuklanmalar papkasiga saqlandi", saved("c.bin", null, "AAEC"));
        assertEquals("salom", one.toString());
        assertArrayEquals(new byte[]{0, 1, 2}, two.toByteArray());
        assertEquals("a_b.txt", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Yuklab bo'lmadi", saved("d.txt", null, ""));
        assertEquals("Yuklab bo'lmadi", saved("d.txt", null, "A"));
    }

    @Test public void bridgeMediaPlaysPausesAndStops() {
        bridge.media("pause", "", "");
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = media("play");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertSame(n, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("Yulduz", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sevara", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Oldingi Pauza Keyingi", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        n = media("pause");
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals("Ijro", n.actions[1].title);
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        bridge.media("stop", null, null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test public void buttonsReachPageAndSwipeCloses() throws Exception {
        media("play").actions[2].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(pageHeard().contains("'nver-media',{detail:\"next\"}"));
        // Tizim media sessiyaga binder orqali yuboradigan "oldingi" buyrug'i.
        Object session = ((MediaSessionCompat) field(service.get(), "session")).getMediaSession();
        ((ISessionCallback) field(session, "mCbStub")).onPrevious(app.getPackageName(), 0, 0);
        assertTrue(pageHeard().contains("\"prev\""));
        media("pause").deleteIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(pageHeard().contains("\"pause\""));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test public void fileChooserReturnsPickOrCancel() {
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("Fayl tanlang", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri image = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, got[0]);
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test public void backGoesHistoryThenAsksThenLeaves() {
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertEquals("Chiqish uchun yana bir marta bosing", toast());
        SystemClock.sleep(2500);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
