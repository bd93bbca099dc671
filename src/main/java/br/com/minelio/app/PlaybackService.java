/*
 * Runs video playback as a foreground service. Start commands carry a link, title and start
 * position into load, which prepares a MediaPlayer asynchronously and plays once it is prepared.
 * Every state change goes through publish, which pushes metadata and playback state to a
 * MediaSession and reposts the media notification under one fixed ID. Session callbacks,
 * notification PendingIntents delivered to onStartCommand, and direct calls through LocalBinder or
 * the static current field all end in play, pause, seek or jump. The shared ready, failed and
 * buffering flags decide which state is reported.
 */
package br.com.minelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.InputStream;

public class PlaybackService extends Service {
    /**
     * Gives a client bound in the same process the service instance itself, so it can call the
     * public methods and read the public fields directly.
     */
    public class LocalBinder extends Binder { public PlaybackService service() { return PlaybackService.this; } }

    private static final int ID = 301;
    private final IBinder binder = new LocalBinder();
    /**
     * player is replaced on every load and set to null by releasePlayer, and the listeners compare
     * against it to ignore callbacks from a discarded instance. displayHolder is kept so that a
     * player created later can be attached to the current surface.
     */
    public MediaPlayer player; private MediaSession session; private AudioManager audio; private AudioFocusRequest focus; private BroadcastReceiver noisy; private SurfaceHolder displayHolder; private Bitmap artwork;
    /**
     * ready becomes true only in the prepared callback and gates every read of player. In this
     * class published is only stored from the start intent. status and title feed both the
     * notification text and the session metadata.
     */
    public boolean ready = false, published = false; public String status = "Conectando…", title = "Minelio plus";
    /**
     * resumeOnFocus records whether a transient focus loss interrupted playback, so a later gain
     * can resume it. failed and buffering take priority over playing in the state that publish
     * reports.
     */
    private boolean resumeOnFocus = false; private boolean failed = false; private boolean buffering = true;
    private final Handler updates = new Handler(Looper.getMainLooper());
    /**
     * Republishes once a second while playing so the session position and notification stay
     * current. It reschedules itself in every case, so it keeps running until onDestroy clears the
     * handler.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() { if (isPlaying()) publish(); updates.postDelayed(this, 1000); }
    };

    @Override public void onCreate() {
        // current is set here and cleared in onDestroy, so other code can reach the running
        // instance without binding.
        super.onCreate(); PlaybackService.current = this; audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        session = new MediaSession(this, "Minelio plus Premium");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopSelf(); }
            @Override public void onFastForward() { jump(10000); }
            @Override public void onRewind() { jump(-10000); }
            // Session positions are long. Clamping into 0..Integer.MAX_VALUE keeps the int cast
            // from wrapping, so a request for -5 becomes 0.
            @Override public void onSeekTo(long pos) { seek((int) Math.min(Integer.MAX_VALUE, Math.max(0, pos))); }
            // These action names match the custom actions that publish adds to the playback state.
            @Override public void onCustomAction(String action, Bundle extras) {
                if ("rewind10".equals(action)) jump(-10000);
                else if ("forward10".equals(action)) jump(10000);
                else if ("stop".equals(action)) stopSelf();
            }
        });
        // The bitmap is built once and reused as the notification's large icon and as the session
        // art.
        artwork = artwork();
        NotificationChannel c = new NotificationChannel("minelio-playback", "Reprodução Minelio plus", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);
        // Pauses when audio is about to become noisy, such as when a headset is unplugged.
        noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { pause(); } };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The session must be configured before the first publish. The progress loop starts at
        // once, but it does nothing until a source is prepared and playing.
        initializeSession(); updates.post(progress);
    }
    private PendingIntent openPlayer() {
        // SINGLE_TOP with CLEAR_TOP brings back an existing player activity instead of stacking a
        // new one.
        Intent open = new Intent(this, PlaybackActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Builds a PendingIntent that delivers the given action back to onStartCommand. FLAG_IMMUTABLE
     * keeps whoever fires it from changing the intent.
     */
    private PendingIntent command(String action, int request) {
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        return PendingIntent.getService(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Draws the bundled icon into a 320-pixel square centred in a 512x512 fill, leaving a 96-pixel
     * margin. If the asset is missing or fails to decode, the plain fill is returned.
     */
    private Bitmap artwork() {
        Bitmap image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(image); canvas.drawColor(0xFF17131F);
        try (InputStream in = getAssets().open("minelio-icon.png")) {
            Bitmap icon = BitmapFactory.decodeStream(in);
            if (icon != null) { canvas.drawBitmap(icon, null, new Rect(96, 96, 416, 416), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); icon.recycle(); }
        } catch (Exception ignored) { }
        return image;
    }
    private void initializeSession() {
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setPlaybackToLocal(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        // publish runs before setActive so the session already has metadata and state when
        // controllers first see it.
        session.setSessionActivity(openPlayer()); publish(); session.setActive(true);
    }
    /**
     * Seeks relative to the current position, and seek clamps the result. For example, jumping
     * -10000 from 4000 ms lands at 0.
     */
    private void jump(int offset) { if (ready) seek(position() + offset); }

    private Notification notification() {
        // The play/pause icon and label follow the current state, so the notification is rebuilt
        // on every publish. It is marked ongoing only while playing or buffering.
        int main = isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        Notification.Builder builder = new Notification.Builder(this, "minelio-playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(artwork)
                .setColor(0xFF312047)
                .setColorized(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setContentTitle(title)
                .setContentText(status)
                .setSubText("Minelio plus · Toque para abrir o vídeo")
                .setContentIntent(openPlayer())
                .setOnlyAlertOnce(true)
                .setOngoing(isPlaying() || buffering)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_rew, "Voltar 10 segundos", command("rewind10", 3)).build());
        builder.addAction(new Notification.Action.Builder(main, isPlaying() ? "Pausar" : "Reproduzir", command("toggle", 1)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_ff, "Avançar 10 segundos", command("forward10", 4)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Encerrar", command("stop", 2)).build());
        // The compact view shows the first three actions in the order they were added: rewind,
        // play/pause and forward. The stop action appears only when the notification is expanded.
        builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }
    private void publish() {
        if (session == null) return;
        // failed outranks buffering, and buffering outranks playing. A player that still reports
        // isPlaying during a rebuffer is therefore published as BUFFERING.
        boolean active = isPlaying(); int state = failed ? PlaybackState.STATE_ERROR : buffering ? PlaybackState.STATE_BUFFERING : active ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, "Minelio plus").putString(MediaMetadata.METADATA_KEY_ALBUM, "Vídeos Minelio plus").putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, status).putLong(MediaMetadata.METADATA_KEY_DURATION, duration()).putBitmap(MediaMetadata.METADATA_KEY_ART, artwork).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork).build());
        // Speed 1 while playing and 0 otherwise lets controllers extrapolate the position from the
        // elapsedRealtime timestamp between the once-a-second updates.
        PlaybackState.Builder playback = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP).setState(state, position(), active ? 1f : 0f, SystemClock.elapsedRealtime())
                .addCustomAction("rewind10", "Voltar 10 segundos", android.R.drawable.ic_media_rew)
                .addCustomAction("forward10", "Avançar 10 segundos", android.R.drawable.ic_media_ff)
                .addCustomAction("stop", "Encerrar reprodução", android.R.drawable.ic_menu_close_clear_cancel);
        // The error message is attached only in the error state. The notification is reposted
        // under the same ID, which replaces the previous one.
        if (failed) playback.setErrorMessage(status); session.setPlaybackState(playback.build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, notification());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no command or source to act on, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if ("stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // Every remaining command first promotes the service to the foreground with the current
        // notification. From API 29 it also declares the media-playback type.
        Notification notice = notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(ID, notice);
        if ("rewind10".equals(intent.getAction())) { jump(-10000); return START_NOT_STICKY; }
        if ("forward10".equals(intent.getAction())) { jump(10000); return START_NOT_STICKY; }
        if ("toggle".equals(intent.getAction())) { if (isPlaying()) pause(); else play(); return START_NOT_STICKY; }
        String src = intent.getStringExtra("src");
        // Only an intent carrying src loads media. position is a start offset in milliseconds,
        // applied after preparation.
        if (src != null) { published = intent.getBooleanExtra("published", false); load(src, intent.getStringExtra("title"), intent.getIntExtra("position", 0)); }
        return START_NOT_STICKY;
    }
    // Aceita apenas links http(s) com host, sem credenciais e de tamanho limitado.
    private boolean valid(String src) { try { Uri u = Uri.parse(src); return src.length() < 12000 && ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) && u.getHost() != null && u.getUserInfo() == null; } catch (Exception e) { return false; } }
    private boolean gainFocus() {
        // The request is built once and reused, so onDestroy abandons the same request. A
        // permanent loss clears resumeOnFocus and pauses. A transient loss records whether
        // playback was running, then pauses. Ducking drops the volume to 20% without pausing.
        // Regaining focus restores full volume and resumes only if a transient loss had
        // interrupted playback.
        if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).setOnAudioFocusChangeListener(change -> { if (change == AudioManager.AUDIOFOCUS_LOSS) resumeOnFocus = false; else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) resumeOnFocus = isPlaying(); else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { if (player != null) player.setVolume(0.2f, 0.2f); return; } else { if (change == AudioManager.AUDIOFOCUS_GAIN) { if (player != null) player.setVolume(1f, 1f); if (resumeOnFocus) { resumeOnFocus = false; play(); } } return; } pause(); }).build();
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    public void load(String src, String label, int millis) {
        // Always releases the previous player first, and caps the title at 180 characters. An
        // invalid link publishes the error state and detaches the notification from the foreground
        // without creating a player.
        releasePlayer(); failed = false; buffering = true; title = label == null ? "Minelio plus" : label.substring(0, Math.min(label.length(), 180)); status = "Carregando vídeo…"; if (!valid(src)) { status = "Link de vídeo inválido."; failed = true; buffering = false; publish(); stopForeground(STOP_FOREGROUND_DETACH); return; }
        // created holds this instance while player may later be replaced. Each listener compares
        // its p with player to drop callbacks from a superseded player.
        player = new MediaPlayer(); MediaPlayer created = player; if (displayHolder != null) created.setDisplay(displayHolder); created.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        // Holds a partial wake lock during playback so the CPU keeps decoding while the screen is
        // off.
        created.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Clamps the start offset to the media length before playing. For example, 90000 on a
        // 60000 ms video starts at 60000. play then requests audio focus.
        created.setOnPreparedListener(p -> { if (player != p) return; ready = true; buffering = false; if (displayHolder != null) p.setDisplay(displayHolder); p.seekTo(Math.max(0, Math.min(millis, p.getDuration())), MediaPlayer.SEEK_CLOSEST); play(); });
        // Returning true marks the error as handled, so MediaPlayer does not then call the
        // completion listener.
        created.setOnErrorListener((p, what, extra) -> { if (player == p) { status = "Falha ao reproduzir. Volte ao Minelio plus e confira a conexão ou o formato."; failed = true; buffering = false; releasePlayer(); publish(); stopForeground(STOP_FOREGROUND_DETACH); } return true; });
        // Only buffering start and end change the status and trigger a republish. Every branch
        // returns false.
        created.setOnInfoListener((p, what, extra) -> { if (player != p) return false; if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { buffering = true; status = "Carregando vídeo…"; } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { buffering = false; status = isPlaying() ? "Reproduzindo no Minelio plus" : "Pausado"; } else return false; publish(); return false; });
        // Stopping the service on completion leads to onDestroy, which releases the player and the
        // session.
        created.setOnCompletionListener(p -> { status = "Reprodução encerrada"; publish(); stopSelf(); });
        try {
            Uri uri = Uri.parse(src);
            // The app.minelio.local host maps the path to a bundled asset opened by file descriptor.
            // For example, /videos/a.mp4 becomes the asset videos/a.mp4. Any path containing .. is
            // thrown into the catch branch.
            if ("app.minelio.local".equals(uri.getHost())) {
                String asset = uri.getPath().substring(1);
                if (asset.contains("..")) throw new IllegalArgumentException();
                try (AssetFileDescriptor file = getAssets().openFd(asset)) { created.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()); }
            } else { created.setDataSource(src); }
            // Preparation is asynchronous, so ready stays false until the prepared callback runs.
            created.prepareAsync();
        } catch (Exception e) { status = "Fonte não compatível. Volte ao Minelio plus para escolher outra."; failed = true; buffering = false; releasePlayer(); stopForeground(STOP_FOREGROUND_DETACH); }
        // Runs on both the success and the failure path, so the loading or error status is shown
        // at once.
        publish();
    }
    /**
     * The holder is stored even when there is no player, so load and the prepared callback can
     * attach it later. Errors from setDisplay are ignored.
     */
    public void display(SurfaceHolder holder) { displayHolder = holder; if (player != null) try { player.setDisplay(holder); } catch (Exception ignored) { } }
    public void play() {
        // Before preparation this only republishes. The prepared callback calls play again once
        // the player is ready.
        if (!ready || player == null) { publish(); return; }
        // The service enters the foreground before requesting focus. If focus is refused, the
        // notification is detached and the player is never started.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(ID, notification()); if (!gainFocus()) { status = "Áudio ocupado por outro aplicativo"; publish(); stopForeground(STOP_FOREGROUND_DETACH); return; } player.start(); buffering = false; failed = false; status = "Reproduzindo no Minelio plus"; } catch (Exception e) { status = "Não foi possível iniciar a reprodução"; } publish();
    }
    /**
     * Pausing always detaches the notification from the foreground but leaves it posted.
     */
    public void pause() { if (isPlaying()) player.pause(); buffering = false; status = "Pausado"; publish(); stopForeground(STOP_FOREGROUND_DETACH); }
    public void seek(int milliseconds) { if (ready && player != null) player.seekTo(Math.max(0, Math.min(milliseconds, player.getDuration()))); publish(); }
    /**
     * These getters return false or 0 before preparation or on any player exception, so publish
     * can run in any state.
     */
    public boolean isPlaying() { try { return ready && player != null && player.isPlaying(); } catch (Exception e) { return false; } }
    public int position() { try { return ready ? player.getCurrentPosition() : 0; } catch (Exception e) { return 0; } }
    public int duration() { try { return ready ? player.getDuration() : 0; } catch (Exception e) { return 0; } }
    /**
     * ready is cleared before release so the getters stop reading the player.
     */
    private void releasePlayer() { ready = false; if (player != null) { player.release(); player = null; } }

    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public void onDestroy() {
        // Clearing the handler ends the progress loop before the session is released and set to
        // null. The notification is cancelled too, as a pause or failure may have detached it.
        updates.removeCallbacksAndMessages(null); displayHolder = null; PlaybackService.current = null; releasePlayer();
        if (focus != null) audio.abandonAudioFocusRequest(focus); if (noisy != null) unregisterReceiver(noisy);
        session.release(); session = null;
        stopForeground(STOP_FOREGROUND_REMOVE); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID); super.onDestroy();
    }
    public static PlaybackService current = null;
}
