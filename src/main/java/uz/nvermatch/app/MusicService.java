/*
 * Keeps music playback alive in the background as a foreground service with a media session, while
 * the player itself runs in the activity's web page. The static update and stop calls turn page
 * play, pause and stop into service starts and stops. onStartCommand records the track, sets the
 * playing flag, pushes metadata and playback state to the session, and rebuilds the notification.
 * Notification buttons come back as "cmd" extras and session callbacks come back as callbacks;
 * both are forwarded to the current MainActivity through send. The static running and playing
 * flags are shared across threads, and the wake lock is acquired on play and released on pause or
 * destroy.
 */
package uz.nvermatch.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Musiqa fonda ham ishlashi uchun foreground service.
 */
public class MusicService extends Service {
    private static final String CHANNEL_ID = "nver_music";
    private static final int NOTIFICATION_ID = 7701;
    /**
     * EXTRA_CMD is set only by notification button intents; EXTRA_STATE, EXTRA_TITLE and
     * EXTRA_ARTIST are set only by update.
     */
    private static final String EXTRA_CMD = "cmd";
    private static final String EXTRA_STATE = "s";
    private static final String EXTRA_TITLE = "t";
    private static final String EXTRA_ARTIST = "a";

    /**
     * running is true from onCreate until onDestroy, so update can tell whether a service instance
     * exists.
     */
    private static volatile boolean running = false;
    private static volatile boolean playing = false;

    private MediaSessionCompat session;
    private PowerManager.WakeLock lock;
    private String title = "";
    private String artist = "";

    static boolean isPlaying() {
        return playing;
    }

    static void update(Context ctx, String action, String title, String artist) {
        if ("stop".equals(action)) {
            stop(ctx);
            return;
        }
        if (!"play".equals(action) && !"pause".equals(action)) return;
        // A pause while nothing plays and no service exists would start the service just to post a
        // paused notification, so it is dropped.
        if ("pause".equals(action) && !playing && !running) return;
        Intent intent = new Intent(ctx, MusicService.class)
                .putExtra(EXTRA_STATE, action)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ARTIST, artist);
        try {
            // Only play uses startForegroundService, because only the playing branch of
            // onStartCommand calls startForeground, which the system requires after such a start;
            // failures to start are swallowed.
            if ("play".equals(action)) ContextCompat.startForegroundService(ctx, intent);
            else ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    static void stop(Context ctx) {
        // Cleared at once so isPlaying reports false before onDestroy runs.
        playing = false;
        try { ctx.stopService(new Intent(ctx, MusicService.class)); } catch (Exception ignored) { }
    }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        // Notification channels exist from API 26; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, getString(R.string.music_channel),
                    NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(c);
        }
        session = new MediaSessionCompat(this, "NverMusic");
        // Lock-screen and headset controls do not drive playback here; they are relayed to the
        // page, and onStop maps to pause so the service stays up.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { send("play"); }
            @Override public void onPause() { send("pause"); }
            @Override public void onSkipToNext() { send("next"); }
            @Override public void onSkipToPrevious() { send("prev"); }
            @Override public void onStop() { send("pause"); }
        });
        session.setActive(true);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Nver:music");
        // Without reference counting, the acquire on every play does not stack, and one release
        // frees the lock.
        lock.setReferenceCounted(false);
    }

    /**
     * When no activity is current, the command is dropped.
     */
    private void send(String command) {
        MainActivity activity = MainActivity.current();
        if (activity != null) activity.mediaCommand(command);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = intent == null ? null : intent.getStringExtra(EXTRA_CMD);
        if (cmd != null) {
            // "close" comes from the delete intent when a paused notification is swiped away: the
            // page is paused and the service stopped.
            if (cmd.equals("close")) { send("pause"); stop(this); return START_NOT_STICKY; }
            send(cmd);
            // next and prev are only forwarded and leave the notification unchanged; the page is
            // expected to report the new track through update.
            if (!cmd.equals("play") && !cmd.equals("pause")) return START_NOT_STICKY;
        }
        // A null intent is treated as pause; a missing state extra becomes the string "null",
        // which also counts as not playing.
        String state = cmd != null ? cmd
                : (intent == null ? "pause" : String.valueOf(intent.getStringExtra(EXTRA_STATE)));
        // An empty title keeps the previous title and artist, so a play from the notification
        // button goes on showing the current track.
        if (intent != null && intent.getStringExtra(EXTRA_TITLE) != null
                && !intent.getStringExtra(EXTRA_TITLE).isEmpty()) {
            title = intent.getStringExtra(EXTRA_TITLE);
            artist = intent.getStringExtra(EXTRA_ARTIST) == null
                    ? "" : intent.getStringExtra(EXTRA_ARTIST);
        }
        playing = "play".equals(state);

        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        title.isEmpty() ? getString(R.string.music_playing) : title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist.isEmpty() ? "Nver" : artist)
                .build());
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());

        Notification notification = build();
        if (playing) {
            // The media playback service type is passed only on API 29 and later, where the type
            // argument is available.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
            // Six hours at most; each play restarts the timeout.
            lock.acquire(6 * 60 * 60 * 1000L);
        } else {
            // Pauza tugmasi ham ko'rinadigan media bildirishnomasi bo'lib qolsin.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // After detaching, the notification is re-posted so the play button stays visible; it
            // is not ongoing while paused, so it can be swiped, which fires "close".
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
            if (lock.isHeld()) lock.release();
        }
        return START_NOT_STICKY;
    }

    /**
     * Every button intent targets the same service and differs only in extras, which intent
     * matching ignores, so a distinct request code per action keeps each PendingIntent separate.
     */
    private PendingIntent action(String action, int code) {
        Intent intent = new Intent(this, MusicService.class).putExtra(EXTRA_CMD, action);
        return PendingIntent.getService(this, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification build() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Reads title, artist and playing, so it must run after onStartCommand updates them;
        // compact view shows prev, play/pause and next at indexes 0 to 2.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_splash)
                .setContentTitle(title.isEmpty() ? getString(R.string.music_playing) : title)
                .setContentText(artist.isEmpty() ? "Nver" : artist)
                .setContentIntent(openPi)
                .setDeleteIntent(action("close", 15))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.act_prev),
                        action("prev", 11))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.act_pause : R.string.act_play),
                        action(playing ? "pause" : "play", 12))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.act_next), action("next", 13))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Clearing running makes a later pause from the page a no-op until a play recreates the
     * service.
     */
    @Override public void onDestroy() {
        playing = false;
        running = false;
        if (lock != null && lock.isHeld()) lock.release();
        if (session != null) {
            session.setActive(false);
            session.release();
        }
        try { getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID); } catch (Exception ignored) { }
        super.onDestroy();
    }
}
