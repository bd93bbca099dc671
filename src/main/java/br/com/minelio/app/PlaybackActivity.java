/*
 * Builds the player screen in code, starts the playback service when given a source, binds to it,
 * and copies its state into the UI on a 700 ms poll. The service owns the player; the activity
 * only lends it the surface while one exists and resizes that surface to the video's aspect ratio.
 * backgroundOnly records that the user chose background play, so leaving the app then does not
 * force picture-in-picture.
 */
package br.com.minelio.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Rational;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class PlaybackActivity extends Activity implements SurfaceHolder.Callback {
    private PlaybackService service; private SurfaceView surface; private BrandWatermark watermark;
    private LinearLayout bar; private LinearLayout controls; private Button toggle; private TextView status; private SeekBar seek;
    private boolean bound = false;
    private boolean backgroundOnly = false;
    private boolean surfaceReady = false;
    private boolean wasPip = false;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself even while unbound, so the UI catches up once the connection arrives.
     * Duration is floored at 1 so the seek bar's maximum is never zero.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (service != null) {
            watermark.setVisibility(service.published ? View.VISIBLE : View.GONE); status.setText(service.title+" · "+service.status);
            toggle.setText(service.isPlaying()?"Pausar":"Reproduzir"); seek.setMax(Math.max(1, service.duration())); seek.setProgress(service.position());
            fit();
        }
        handler.postDelayed(this, 700);
    } };
    /**
     * The surface may already exist when the bind completes, so it is handed over here; otherwise
     * surfaceCreated does it. A "pip" mode request waits for the service and is posted to run
     * after this callback.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName n, IBinder b) {
            service = ((PlaybackService.LocalBinder)b).service();
            if (surfaceReady) service.display(surface.getHolder());
            if ("pip".equals(getIntent().getStringExtra("mode"))) handler.post(() -> pip());
        }
        public void onServiceDisconnected(ComponentName n) { service=null; }
    };
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        bar = new LinearLayout(this); Button close = new Button(this); close.setText("‹ Minelio plus"); Button pip = new Button(this); pip.setText("Tela pequena");
        Button bg = new Button(this); bg.setText("Segundo plano"); bar.addView(close); bar.addView(pip); bar.addView(bg); root.addView(bar);
        FrameLayout videoArea = new FrameLayout(this); surface = new SurfaceView(this); surface.getHolder().addCallback(this);
        videoArea.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        watermark = BrandWatermark.add(videoArea, this); watermark.setVisibility(View.GONE);
        // Height 0 with weight 1 gives the video area all the space left between the top bar and
        // the controls.
        root.addView(videoArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); status = new TextView(this); status.setTextColor(Color.WHITE); status.setPadding(16,10,16,10); status.setText("Carregando Minelio plus…");
        controls.addView(status); seek = new SeekBar(this); controls.addView(seek);
        LinearLayout row = new LinearLayout(this); toggle = new Button(this); toggle.setText("Reproduzir"); Button stop = new Button(this); stop.setText("Encerrar vídeo");
        row.addView(toggle); row.addView(stop); controls.addView(row); root.addView(controls); setContentView(root);
        // Background hides the task without finishing it and sets backgroundOnly, so
        // onUserLeaveHint will not enter picture-in-picture.
        close.setOnClickListener(v -> finish()); pip.setOnClickListener(v -> pip()); bg.setOnClickListener(v -> { backgroundOnly = true; moveTaskToBack(true);} );
        toggle.setOnClickListener(v -> { if(service!=null) { if(service.isPlaying()) service.pause(); else service.play(); } });
        stop.setOnClickListener(v -> { stopService(new Intent(this, PlaybackService.class)); finish(); });
        // Seeks only when the thumb is released, so the tick's own setProgress calls never trigger
        // a seek.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean u){} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){ if(service!=null) service.seek(s.getProgress()); }});
        Intent start = new Intent(this, PlaybackService.class);
        // The service is started only when a source is supplied; otherwise the activity only
        // binds, with BIND_AUTO_CREATE.
        if (getIntent().hasExtra("src")) {
            start.putExtra("published", getIntent().getBooleanExtra("published", false));
        start.putExtra("src", getIntent().getStringExtra("src")).putExtra("title", getIntent().getStringExtra("title")).putExtra("position", getIntent().getIntExtra("position",0));
            startForegroundService(start);
        }
        bound = bindService(new Intent(this, PlaybackService.class), connection, Context.BIND_AUTO_CREATE); handler.post(tick);
        if ("audio".equals(getIntent().getStringExtra("mode"))) { backgroundOnly = true; handler.post(() -> moveTaskToBack(true)); }
    }
    /**
     * Scales by the smaller of the width and height ratios so the video fits inside the area: for
     * a 1080x1920 area and a 1280x720 video, min(0.84375, 2.67) gives 1080x607. It returns until
     * the service is ready and both sizes are known, and it sets layout params only when the size
     * changed.
     */
    private void fit() {
        if (service == null || service.player == null || !service.ready) return;
        try {
            int videoWidth = service.player.getVideoWidth(); int videoHeight = service.player.getVideoHeight();
            View area = (View) surface.getParent(); int areaWidth = area.getWidth(); int areaHeight = area.getHeight();
            if (videoWidth <= 0 || videoHeight <= 0 || areaWidth <= 0 || areaHeight <= 0) return;
            float scale = Math.min(areaWidth / (float) videoWidth, areaHeight / (float) videoHeight);
            FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) surface.getLayoutParams();
            int width = (int) (videoWidth * scale); int height = (int) (videoHeight * scale);
            if (parameters.width != width || parameters.height != height) {
                parameters.width = width; parameters.height = height; surface.setLayoutParams(parameters);
            }
        } catch (Exception ignored) { }
    }
    /**
     * Clears backgroundOnly, since the window stays visible. A toast is shown if the device lacks
     * the feature, the system returns false, or the call throws; the ratio is fixed at 16:9.
     */
    private void pip() { backgroundOnly = false;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) { Toast.makeText(this, "Tela pequena não disponível neste aparelho", Toast.LENGTH_LONG).show(); return; }
        try { if (!enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).build())) Toast.makeText(this, "Permita a tela pequena nas configurações do Android", Toast.LENGTH_LONG).show(); }
        catch (Exception error) { Toast.makeText(this, "O Android não permitiu a tela pequena", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Leaving while playing enters picture-in-picture unless background or audio mode was chosen.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (!backgroundOnly && service != null && service.isPlaying()) pip(); }
    /**
     * wasPip stays true once set. The bar and controls are hidden in the small window.
     */
    @Override public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig); if (isInPip) wasPip = true;
        bar.setVisibility(isInPip ? View.GONE : View.VISIBLE); controls.setVisibility(isInPip ? View.GONE : View.VISIBLE);
    }
    /**
     * The service gets the holder on create and change, and null on destroy; surfaceReady covers a
     * service that binds later.
     */
    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){ if(service!=null) service.display(holder); }
    public void surfaceCreated(SurfaceHolder holder){ surfaceReady = true; if(service!=null) service.display(holder); }
    public void surfaceDestroyed(SurfaceHolder holder){ surfaceReady = false; if(service!=null) service.display(null); }
    /**
     * If the activity was ever in picture-in-picture, finishing it also stops the service.
     */
    @Override protected void onStop() { super.onStop(); if (isFinishing() && wasPip) stopService(new Intent(this, PlaybackService.class)); }
    /**
     * Drops pending ticks first so none run after destruction, and unbinds only if bindService
     * succeeded.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if(service!=null) service.display(null); if(bound) unbindService(connection); super.onDestroy(); }
}
