/*
 * Connects a WebView page to native playlist downloads and full-screen stream playback. fetch
 * downloads a playlist on a daemon thread, making up to six requests and validating each redirect,
 * then sends the text to the page's MinelioIPTV.nativeChunk function in 24000-character slices. A
 * newer fetch or cancelFetch stops the older one through the shared activeRequest id. play builds
 * a dialog with a VideoView, a top control bar and a related-channels list taken from playRelated,
 * and keeps those views in fields so configurationChanged, revealControls and fitVideo can lay
 * them out again. sourceRevision changes on every channel switch or close, so late quality lookups
 * for an older source are dropped.
 */
package br.com.minelio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches M3U playlists for the web page in chunks and plays IPTV streams
 * in a native full-screen player dialog with a channel bar and related channels.
 */
public class IptvSupport {
    private final Activity activity;
    private final WebView web;
    /**
     * Id of the fetch that may still report to the page; each worker compares its own copy of the
     * id with this by reference to detect cancellation or replacement, even by a fetch with the
     * same id. It is volatile because the caller's thread writes it and the worker thread reads it.
     */
    private volatile String activeRequest;
    /**
     * Most recently opened fetch connection, published so cancelFetch can disconnect it from
     * another thread and unblock a pending read.
     */
    private volatile HttpURLConnection connection;

    public IptvSupport(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    private boolean valid(String value) {
        try {
            Uri uri = Uri.parse(value);
            return value.length() <= 4096 && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clearing activeRequest first makes the worker fail its next id check. Disconnecting unblocks
     * a read in progress, and the worker's catch then sends no error chunk because the id no
     * longer matches.
     */
    public void cancelFetch() {
        activeRequest = null;
        // The field is copied to a local so the null check and the disconnect act on the same
        // object even if a worker replaces the field in between.
        HttpURLConnection current = connection;
        connection = null;
        if (current != null) current.disconnect();
    }

    /**
     * Runs on the UI thread because WebView must be driven from it. id, data and error are each
     * turned into JavaScript string literals by JSONObject.quote, and done is inserted as a bare
     * true or false. The window.MinelioIPTV guard makes the call do nothing when the page has not
     * defined the receiver.
     */
    private void chunk(String id, String data, boolean done, String error) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            web.evaluateJavascript("window.MinelioIPTV&&MinelioIPTV.nativeChunk(" + JSONObject.quote(id) + "," + JSONObject.quote(data) + "," + done + "," + JSONObject.quote(error) + ")", null);
        });
    }

    public void fetch(final String source, final String id) {
        // Ids must be 1 to 100 ASCII letters or digits; any other id, including null, returns
        // without sending any reply to the page.
        if (id == null || !id.matches("[A-Za-z0-9]{1,100}")) return;
        // An invalid source gets a single final chunk carrying an error and leaves any earlier
        // fetch running.
        if (!valid(source)) { chunk(id, "", true, "Use um link HTTP ou HTTPS válido."); return; }
        // The previous fetch is cancelled before the new id is published, so the old worker sees
        // the mismatch and stays silent.
        cancelFetch();
        final String request = new String(id);
        activeRequest = request;
        Thread t = new Thread(() -> {
            HttpURLConnection current = null;
            try {
                URL url = new URL(source);
                // Redirects are followed manually so every hop is validated.
                for (int redirects = 0; redirects < 6; redirects++) {
                    // Checked before every request, so a cancellation between redirect hops stops
                    // the chain.
                    if (request != activeRequest) throw new IOException("cancelled");
                    current = (HttpURLConnection) url.openConnection();
                    connection = current;
                    current.setInstanceFollowRedirects(false);
                    current.setConnectTimeout(15000);
                    current.setReadTimeout(30000);
                    current.setRequestProperty("Accept", "application/vnd.apple.mpegurl,audio/x-mpegurl,text/plain,*/*");
                    // Blocks until the response headers arrive; the connect and read timeouts
                    // bound this wait.
                    int code = current.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = current.getHeaderField("Location");
                        if (location == null) throw new IOException("redirect");
                        // A relative Location such as "/b.m3u" resolves against the URL just
                        // requested.
                        url = new URL(url, location);
                        // Every hop is checked with the same rules as the original source, so a
                        // redirect cannot move to another scheme or to a URL carrying user-info.
                        if (!valid(url.toString())) throw new IOException("redirect");
                        current.disconnect();
                        continue;
                    }
                    if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                    // A declared length over 16 MB (16777216 bytes) fails early. An unknown length
                    // (-1) passes, and the running total below still enforces the limit.
                    if (current.getContentLength() > 16 * 1024 * 1024) throw new IOException("size");
                    byte[] bytes;
                    try (InputStream input = current.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int total = 0, read;
                        while ((read = input.read(buffer)) != -1) {
                            // The cancellation check runs after every 16 KB read, so a long
                            // download stops within one buffer of cancelFetch.
                            if (request != activeRequest) throw new IOException("cancelled");
                            total += read;
                            if (total > 16 * 1024 * 1024) throw new IOException("size");
                            output.write(buffer, 0, read);
                        }
                        bytes = output.toByteArray();
                    }
                    // The whole body is decoded as UTF-8 at once, whatever charset the server
                    // declares, so multi-byte sequences are never split between byte reads.
                    String text = new String(bytes, "UTF-8");
                    // Slices by character offset. A 50000-character text sends slices of 24000,
                    // 24000 and 2000 characters, then the empty final chunk with done set to true.
                    for (int offset = 0; offset < text.length(); offset += 24000) {
                        // A cancellation while sending ends the thread without a final chunk; the
                        // finally block still disconnects.
                        if (request != activeRequest) return;
                        chunk(id, text.substring(offset, Math.min(text.length(), offset + 24000)), false, "");
                    }
                    chunk(id, "", true, "");
                    return;
                }
                // Reached only when all six responses were redirects.
                throw new IOException("redirect");
            } catch (Exception e) {
                String message = "Não foi possível carregar a lista. Confira o link, sua conexão e o acesso com o provedor.";
                if ("size".equals(e.getMessage()))
                    message = "Lista acima de 16 MB. Divida a lista no provedor.";
                else if (e.getMessage() != null && e.getMessage().startsWith("HTTP "))
                    message = "O provedor respondeu " + e.getMessage() + ". Confira seu acesso.";
                // A cancelled or replaced fetch reports nothing; only the still-active request
                // receives the error.
                if (request == activeRequest) chunk(id, "", true, message);
            } finally {
                if (current != null) current.disconnect();
                // Shared state is cleared only while this worker still owns it, so a newer fetch's
                // id and connection are not wiped. The finally block also runs after the normal
                // return.
                if (request == activeRequest) {
                    activeRequest = null;
                    connection = null;
                }
            }
        });
        // A daemon thread does not keep the process alive during a long download.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Views and state of the single open player dialog. play replaces them, and the dismiss
     * listener clears most of them.
     */
    private Dialog dialog;
    private VideoView player;
    private FrameLayout playerRoot;
    private LinearLayout chrome;
    private MediaController activeControls;
    private Runnable hideChrome;
    /**
     * Orientation last applied by configurationChanged. revealControls and fitVideo change their
     * behaviour on it.
     */
    private boolean landscape = false;
    /**
     * Channel-switch action bound to the current dialog's views. The related-channel cards call
     * whatever value it holds when they are clicked.
     */
    private BiConsumer<String, String> changeChannel;
    private ScrollView recommendations;
    /**
     * Related channels last supplied by playRelated, read only when a dialog is built.
     */
    private JSONArray relatedCatalog = new JSONArray();
    /**
     * originalSource is the channel's own URL. selectedSource is what the VideoView actually
     * plays: either that URL or a chosen quality variant's URL.
     */
    private String originalSource = "";
    /**
     * Incremented on every new dialog, channel switch and close; quality lookups compare it with
     * the value they captured to discard stale results.
     */
    private long sourceRevision = 0;
    private Handler ui = new Handler(Looper.getMainLooper());
    private String selectedSource = "";
    /**
     * 0 fits the whole picture in view and 1 fills the screen by cropping. Fill only takes effect
     * in landscape.
     */
    private int fitMode = 0;
    /**
     * Video dimensions passed to the layout code. They default to 16:9 until the player reports a
     * real size.
     */
    private int sourceWidth = 16, sourceHeight = 9;
    /**
     * ARGB colours read while views are built, so setTheme must run before play to affect a
     * dialog.
     */
    private int themeBg = 0xFF0F0F0F, themeSurface = 0xFF191919, themeText = 0xFFF5F5F5, themeAccent = 0xFFEEEEEE;

    /**
     * Sources that fail validation are ignored without any feedback. All view work happens on the
     * UI thread.
     */
    public void play(final String source, final String title) {
        if (!valid(source)) return;
        activity.runOnUiThread(() -> {
            // If the old dialog's dismiss listener runs after the new fields are set, its identity
            // checks stop it from clearing them.
            if (this.dialog != null) this.dialog.dismiss();
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            this.dialog = dialog;
            selectedSource = source;
            originalSource = source;
            // The bump, together with the dialog identity checks, makes lookups started for the
            // previous dialog drop their results.
            sourceRevision += 1;
            fitMode = 0;
            sourceWidth = 16;
            sourceHeight = 9;
            landscape = false;
            FrameLayout root = new FrameLayout(activity);
            playerRoot = root;
            root.setBackgroundColor(Color.BLACK);
            root.setClipChildren(true);
            VideoView video = new VideoView(activity);
            player = video;
            // fitVideo later replaces these params with a computed size and offset.
            root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            LinearLayout controls = new LinearLayout(activity);
            chrome = controls;
            controls.setOrientation(LinearLayout.VERTICAL);
            controls.setBackgroundColor(themeSurface);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(10), dp(4), dp(10), dp(4));
            Button exitBtn = playerButton("‹", "Voltar aos canais");
            exitBtn.setTextSize(26);
            header.addView(exitBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout brandBox = new LinearLayout(activity);
            brandBox.setOrientation(LinearLayout.HORIZONTAL);
            brandBox.setGravity(Gravity.CENTER_VERTICAL);
            brandBox.setPadding(dp(12), 0, dp(8), 0);
            brandBox.setContentDescription("MINELIO TV");
            
            ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setAdjustViewBounds(true);
            logo.setContentDescription("MINELIO");
            // A missing or unreadable logo asset leaves the image empty instead of failing the
            // dialog.
            try (InputStream in = activity.getAssets().open("minelio-logo.png")) {
                logo.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception ignored) {}
            brandBox.addView(logo, new LinearLayout.LayoutParams(dp(92), dp(30)));
            
            TextView tvSuffix = new TextView(activity);
            tvSuffix.setText("TV");
            tvSuffix.setTextSize(16);
            tvSuffix.setTypeface(null, Typeface.BOLD);
            tvSuffix.setTextColor(themeText);
            tvSuffix.setIncludeFontPadding(false);
            tvSuffix.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(30));
            tvParams.leftMargin = dp(8);
            brandBox.addView(tvSuffix, tvParams);
            
            header.addView(brandBox, new LinearLayout.LayoutParams(0, dp(48), 1));
            
            Button reconnectBtn = playerButton("↻", "Reconectar transmissão");
            header.addView(reconnectBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
            controls.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
            TextView titleView = new TextView(activity);
            // A null title shows "IPTV", and longer titles are cut to 180 characters before
            // single-line ellipsizing.
            titleView.setText(title == null ? "IPTV" : title.substring(0, Math.min(180, title.length())));
            titleView.setTextColor(themeText);
            titleView.setTextSize(13);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setPadding(dp(16), 0, dp(16), 0);
            controls.addView(titleView);
            LinearLayout actions = new LinearLayout(activity);
            actions.setPadding(dp(10), 0, dp(10), dp(4));
            Button qualityBtn = playerButton("Qualidade · Auto", "Selecionar qualidade até 1080p");
            Button fitBtn = playerButton("Ajustar", "Ajustar ou preencher a imagem");
            actions.addView(qualityBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
            LinearLayout.LayoutParams fitParams = new LinearLayout.LayoutParams(dp(110), dp(48));
            fitParams.leftMargin = dp(8);
            actions.addView(fitBtn, fitParams);
            controls.addView(actions);
            TextView status = new TextView(activity);
            status.setTextColor(themeAccent);
            status.setTextSize(11);
            status.setMaxLines(1);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setPadding(dp(16), 0, dp(16), dp(6));
            status.setText("Conectando à fonte…");
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            controls.addView(status);
            // The bar overlays the top of the root at its natural height;
            // fitVideo reads its measured height to place the video.
            root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

            ScrollView relatedList = new ScrollView(activity);
            recommendations = relatedList;
            relatedList.setFillViewport(true);
            relatedList.setBackgroundColor(themeBg);
            LinearLayout relatedContent = new LinearLayout(activity);
            relatedContent.setOrientation(LinearLayout.VERTICAL);
            relatedContent.setPadding(dp(12), dp(8), dp(12), dp(16));
            // Cards are built from relatedCatalog and the theme colours as they are now, and the
            // current source is left out.
            populateRelated(relatedContent, source);
            relatedList.addView(relatedContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Starts with zero height; in portrait fitVideo moves it below the video and gives it
            // the remaining height.
            root.addView(relatedList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));

            MediaController media = new MediaController(activity);
            activeControls = media;
            media.setAnchorView(video);
            video.setMediaController(media);
            video.setFocusable(true);
            video.setFocusableInTouchMode(true);

            // A one-element array lets the lambdas swap the prepared player. It is cleared on
            // every reconnect so the quality dialog never reads a height from a stale stream.
            final MediaPlayer[] prepared = new MediaPlayer[] {null};
            video.setOnPreparedListener(player -> {
                prepared[0] = player;
                if (player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
                    sourceWidth = player.getVideoWidth();
                    sourceHeight = player.getVideoHeight();
                }
                // Streams that change resolution mid-play refit the view. The identity check
                // ignores callbacks once this dialog's VideoView is no longer the active player.
                player.setOnVideoSizeChangedListener((changed, width, height) -> {
                    if (this.player == video && width > 0 && height > 0) {
                        sourceWidth = width;
                        sourceHeight = height;
                        fitVideo();
                    }
                });
                status.setText("Reproduzindo");
                video.start();
                fitVideo();
                // In landscape the bar stays hidden until touched, and revealControls schedules
                // its auto-hide.
                if (!landscape) revealControls();
            });
            // Only updates the status line; returning false leaves other info handling to the
            // VideoView.
            video.setOnInfoListener((changed, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) status.setText("Carregando vídeo…");
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) status.setText("Reproduzindo");
                return false;
            });
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog and the bar stays visible for the reconnect button.
            video.setOnErrorListener((changed, what, extra) -> {
                status.setText("Fonte indisponível ou formato incompatível. Tente reconectar.");
                revealControls();
                return true;
            });
            // Shared by the first start, the reconnect button and quality selection. It always
            // plays selectedSource, so a chosen variant survives a reconnect.
            Runnable connect = () -> {
                prepared[0] = null;
                status.setText("Conectando à fonte…");
                video.setVideoURI(Uri.parse(selectedSource));
            };
            // Ignored when it comes from an older dialog, when the URL fails validation, or when
            // it is already the current channel. The revision bump discards any quality lookup in
            // flight, and the quality choice resets to automatic.
            changeChannel = (url, name) -> {
                if (this.dialog != dialog || !valid(url) || url.equals(originalSource)) return;
                sourceRevision += 1;
                originalSource = url;
                selectedSource = url;
                titleView.setText(name);
                qualityBtn.setText("Qualidade · Auto");
                qualityBtn.setEnabled(true);
                if (activeControls != null) activeControls.hide();
                status.setText("Mudando de canal…");
                prepared[0] = null;
                video.setVideoURI(Uri.parse(url));
            };
            reconnectBtn.setOnClickListener(v -> connect.run());
            exitBtn.setOnClickListener(v -> dialog.dismiss());
            fitBtn.setOnClickListener(v -> {
                // Toggles between 0 and 1. The refit is posted so it runs after the button's own
                // relayout.
                fitMode = 1 - fitMode;
                fitBtn.setText(fitMode == 0 ? "Ajustar" : "Preencher");
                root.post(this::fitVideo);
                revealControls();
            });
            // Captures the channel URL and revision at click time, then a background thread
            // fetches that URL with 8-second timeouts, up to six requests and a 512 KB cap. If the
            // trimmed body starts with #EXTM3U, it goes to HlsQualityCatalog.parse with the final
            // URL as the base. Any failure leaves the list empty and masterChecked false.
            qualityBtn.setOnClickListener(v -> {
                final String requestSource = originalSource;
                final long revision = sourceRevision;
                revealControls();
                qualityBtn.setEnabled(false);
                status.setText("Consultando qualidades da fonte…");
                new Thread(() -> {
                    final List<HlsQualityCatalog.Variant> result = new ArrayList<>();
                    boolean masterChecked = false;
                    HttpURLConnection metadata = null;
                    try {
                        URL current = new URL(requestSource);
                        for (int redirect = 0; redirect < 6; redirect++) {
                            // Checked at the top of the loop, so the first URL and every redirect
                            // target pass the same validation.
                            if (!valid(current.toString())) throw new IOException();
                            HttpURLConnection get = (HttpURLConnection) current.openConnection();
                            metadata = get;
                            get.setInstanceFollowRedirects(false);
                            get.setConnectTimeout(8000);
                            get.setReadTimeout(8000);
                            int code = get.getResponseCode();
                            if (code >= 300 && code < 400) {
                                current = new URL(current, get.getHeaderField("Location"));
                                get.disconnect();
                                metadata = null;
                                continue;
                            }
                            // Only an exact 200 is read; other success codes count as failures.
                            if (code != 200) throw new IOException();
                            byte[] body;
                            try (InputStream input = get.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] part = new byte[4096];
                                int total = 0, read;
                                while ((read = input.read(part)) != -1) {
                                    total += read;
                                    if (total > 512 * 1024) throw new IOException();
                                    output.write(part, 0, read);
                                }
                                body = output.toByteArray();
                            }
                            String playlist = new String(body, "UTF-8");
                            if (playlist.trim().startsWith("#EXTM3U")) {
                                result.addAll(HlsQualityCatalog.parse(playlist, current.toString()));
                                masterChecked = true;
                            }
                            // The first non-redirect response ends the loop, whether or not it was
                            // a playlist.
                            break;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Holds the last connection still open; redirect hops disconnect and null
                        // it themselves.
                        if (metadata != null) metadata.disconnect();
                    }
                    final boolean parsed = masterChecked;
                    activity.runOnUiThread(() -> {
                        // Results are dropped if the dialog closed or the channel changed. In both
                        // cases the button was re-enabled or rebuilt elsewhere.
                        if (this.dialog != dialog || sourceRevision != revision) return;
                        qualityBtn.setEnabled(true);
                        status.setText("Qualidade disponível conforme a transmissão.");
                        ArrayList<String> labels = new ArrayList<>();
                        labels.add("Automática (fonte original)");
                        for (HlsQualityCatalog.Variant option : result)
                            labels.add(option.height + "p" + (option.height == 1080 ? " · Full HD" : ""));
                        AlertDialog.Builder qualityDialog;
                        // With no variants, an information dialog shows the playing height if the
                        // player is prepared. Its wording differs depending on whether a playlist
                        // was actually parsed.
                        if (result.isEmpty()) {
                            String current = "Resolução original";
                            try {
                                if (prepared[0] != null && prepared[0].getVideoHeight() > 0)
                                    current = prepared[0].getVideoHeight() + "p · resolução original";
                            } catch (Exception ignored) {}
                            qualityDialog = new AlertDialog.Builder(activity)
                                .setTitle("Qualidade da transmissão")
                                .setMessage(current + ". " + (parsed ? "Esta fonte não oferece resoluções alternativas." : "Não foi possível consultar resoluções alternativas.") + " O botão 1080p fica disponível quando a fonte oferece Full HD.")
                                .setPositiveButton("OK", null);
                        } else qualityDialog = new AlertDialog.Builder(activity)
                            .setTitle("Qualidade até 1080p")
                            .setItems(labels.toArray(new String[0]), (selection, index) -> {
                                // Checked again because the list dialog can stay open while the
                                // channel changes.
                                if (this.dialog != dialog || sourceRevision != revision) return;
                                // Index 0 returns to the captured channel URL; any other index
                                // plays that variant's URL and shows its height on the button.
                                selectedSource = index == 0 ? requestSource : result.get(index - 1).url;
                                qualityBtn.setText(index == 0 ? "Qualidade · Auto" : result.get(index - 1).height + "p");
                                connect.run();
                                revealControls();
                            });
                        qualityDialog.show();
                    });
                }).start();
            });
            // Returning false lets the event reach the VideoView's own handling, so the media
            // controller still responds.
            video.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) revealControls();
                return false;
            });
            // Only real size changes, such as a rotation or window resize, trigger a relayout, not
            // every layout pass.
            root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) configurationChanged();
            });
            dialog.setContentView(root);
            // Stops playback and, only if this dialog's VideoView is still the active player,
            // clears the shared view fields and bumps the revision so pending lookups drop their
            // results.
            dialog.setOnDismissListener(closed -> {
                if (hideChrome != null) ui.removeCallbacks(hideChrome);
                video.stopPlayback();
                if (player == video) {
                    player = null;
                    chrome = null;
                    playerRoot = null;
                    activeControls = null;
                    recommendations = null;
                    changeChannel = null;
                    sourceRevision += 1;
                }
                if (this.dialog == dialog) this.dialog = null;
            });
            dialog.show();
            // Forces the dialog window to fill the screen; this call comes after show().
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Posted so the first relayout runs after layout; before that fitVideo exits because
            // the root has zero size.
            controls.post(this::configurationChanged);
            connect.run();
        });
    }

    /**
     * guide must be a JSON array of at most 81 entries. A longer array drops the whole call, so
     * nothing plays and neither the catalog nor the theme changes. Malformed or null JSON just
     * empties the catalog. The theme is applied before play because play reads the colours when
     * building views.
     */
    public void playRelated(final String url, final String title, final String theme, final String guide) {
        if (!valid(url)) return;
        activity.runOnUiThread(() -> {
            try {
                JSONArray parsed = new JSONArray(guide);
                if (parsed.length() > 81) return;
                relatedCatalog = parsed;
            } catch (Exception ignored) {
                relatedCatalog = new JSONArray();
            }
            setTheme(theme);
            play(url, title);
        });
    }

    /**
     * Skips entries that are not objects, that match the current URL, or whose URL fails
     * validation; a missing url defaults to the empty string, which fails validation. The list is
     * not rebuilt after a channel switch, but clicking the card of the now-current channel does
     * nothing because changeChannel ignores it.
     */
    private void populateRelated(LinearLayout parent, String currentUrl) {
        TextView heading = new TextView(activity);
        heading.setText("Canais relacionados");
        heading.setTextColor(themeText);
        heading.setTextSize(17);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(dp(4), dp(8), dp(4), dp(12));
        parent.addView(heading);
        int shown = 0;
        for (int i = 0; i < relatedCatalog.length(); i++) {
            JSONObject channel = relatedCatalog.optJSONObject(i);
            if (channel == null) continue;
            final String url = channel.optString("url");
            final String name = channel.optString("name", "Canal");
            String group = channel.optString("group", "");
            if (url.equals(currentUrl) || !valid(url)) continue;
            LinearLayout card = new LinearLayout(activity);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(buttonShape(themeSurface, Color.argb(35, 128, 128, 128)));
            
            LinearLayout textBox = new LinearLayout(activity);
            textBox.setOrientation(LinearLayout.VERTICAL);
            
            TextView nameText = new TextView(activity);
            nameText.setText(name);
            nameText.setTextColor(themeText);
            nameText.setTextSize(14);
            nameText.setTypeface(null, Typeface.BOLD);
            nameText.setMaxLines(2);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            textBox.addView(nameText);
            
            TextView groupText = new TextView(activity);
            // Removes the literal prefix "TESTE · " wherever it appears in the group label.
            groupText.setText(group.replace("TESTE · ", ""));
            groupText.setTextColor(themeAccent);
            groupText.setTextSize(11);
            groupText.setSingleLine(true);
            groupText.setEllipsize(TextUtils.TruncateAt.END);
            textBox.addView(groupText);
            card.addView(textBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            
            TextView play = new TextView(activity);
            play.setText("▶");
            play.setTextColor(themeAccent);
            play.setGravity(Gravity.CENTER);
            card.addView(play, new LinearLayout.LayoutParams(dp(40), dp(40)));
            card.setMinimumHeight(dp(68));
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription("Assistir " + name);
            // Reads the changeChannel field at click time, so a card left over from a closed
            // dialog does nothing.
            card.setOnClickListener(v -> { if (changeChannel != null) changeChannel.accept(url, name); });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(8);
            parent.addView(card, cardParams);
            shown++;
        }
        // Shown when every entry was filtered out or the catalog is empty.
        if (shown == 0) {
            TextView empty = new TextView(activity);
            empty.setText("Não há outros canais deste grupo na sua lista.");
            empty.setTextColor(themeText);
            empty.setTextSize(13);
            parent.addView(empty);
        }
    }

    /**
     * Runs from the root's size-change listener, from the post after show, and possibly from the
     * activity. It does nothing without an open dialog. Landscape sets immersive full-screen flags
     * and portrait clears them.
     */
    public void configurationChanged() {
        if (dialog == null || chrome == null || player == null) return;
        boolean previous = landscape;
        int orientation = activity.getResources().getConfiguration().orientation;
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        Window window = dialog.getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(landscape ?
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        // On a real orientation change the auto-hide is cancelled, the bar is hidden in landscape
        // and shown in portrait, and the media controller is hidden.
        if (landscape != previous) {
            if (hideChrome != null) ui.removeCallbacks(hideChrome);
            chrome.setVisibility(landscape ? View.INVISIBLE : View.VISIBLE);
            if (activeControls != null) activeControls.hide();
        } else if (!landscape) {
            chrome.setVisibility(View.VISIBLE);
        }
        fitVideo();
    }

    /**
     * Shows the bar and restarts a 2.2-second hide timer, but only in landscape. The runnable
     * checks landscape again in case the device rotated back before it fires.
     */
    private void revealControls() {
        if (chrome == null) return;
        chrome.setVisibility(View.VISIBLE);
        if (hideChrome != null) ui.removeCallbacks(hideChrome);
        hideChrome = () -> { if (landscape && chrome != null) chrome.setVisibility(View.INVISIBLE); };
        if (landscape) ui.postDelayed(hideChrome, 2200);
    }

    /**
     * Returns early until the root has been laid out. PlayerGeometry.fit returns width, height,
     * left margin and top margin, in that order, from the root size, the bar's measured height,
     * the source size and the orientation.
     */
    private void fitVideo() {
        if (player == null || playerRoot == null || chrome == null || playerRoot.getWidth() == 0 || playerRoot.getHeight() == 0) return;
        int[] fit = PlayerGeometry.fit(playerRoot.getWidth(), playerRoot.getHeight(), chrome.getMeasuredHeight(), sourceWidth, sourceHeight, landscape);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fit[0], fit[1], Gravity.TOP | Gravity.LEFT);
        params.leftMargin = fit[2];
        params.topMargin = fit[3];
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) player.getLayoutParams();
        // Params are replaced only when something differs, which avoids needless relayout
        // requests.
        if (current.width != params.width || current.height != params.height || current.topMargin != params.topMargin || current.leftMargin != params.leftMargin || current.gravity != params.gravity)
            player.setLayoutParams(params);
        // Fill mode scales the view about its centre until it covers the root. With a 2000x1000
        // root and a 1600x900 fit, the scale is max(1.25, 1.11) = 1.25.
        float crop = fitMode == 1 && landscape ? Math.max((float) playerRoot.getWidth() / fit[0], (float) playerRoot.getHeight() / fit[1]) : 1;
        player.setPivotX(fit[0] / 2f);
        player.setPivotY(fit[1] / 2f);
        player.setScaleX(crop);
        player.setScaleY(crop);
        // The list is hidden in landscape. In portrait it starts right below the video: a video at
        // top 200 with height 600 in a 2000-high root puts the list at 800 with height 1200, and
        // the height is clamped at 0.
        if (recommendations != null) {
            recommendations.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if (!landscape) {
                int top = fit[3] + fit[1], height = Math.max(0, playerRoot.getHeight() - top);
                FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP);
                listParams.topMargin = top;
                recommendations.setLayoutParams(listParams);
            }
        }
    }

    /**
     * Only views built afterwards pick up the colours. Unknown or null modes fall back to the dark
     * default.
     */
    public void setTheme(String mode) {
        if ("white".equals(mode) || "light".equals(mode)) {
            themeBg = 0xFFF8F9FC; themeSurface = 0xFFFFFFFF; themeText = 0xFF171721; themeAccent = 0xFF7755CC;
        } else if ("purple".equals(mode)) {
            themeBg = 0xFF0C0C10; themeSurface = 0xFF191622; themeText = 0xFFF5F2FF; themeAccent = 0xFFA382F2;
        } else {
            themeBg = 0xFF0F0F0F; themeSurface = 0xFF191919; themeText = 0xFFF5F5F5; themeAccent = 0xFFEEEEEE;
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(10) is
     * 27.5, rounded to 28.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private GradientDrawable buttonShape(int color, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * The state list takes the first matching entry, so pressed wins over focused. The empty state
     * matches everything and therefore must come last. The pressed fill uses the accent colour at
     * alpha 55.
     */
    private Button playerButton(String label, String accessibility) {
        Button button = new Button(activity);
        button.setText(label);
        button.setContentDescription(accessibility);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(themeText);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setElevation(0);
        int accentTranslucent = Color.argb(55, Color.red(themeAccent), Color.green(themeAccent), Color.blue(themeAccent));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, buttonShape(accentTranslucent, themeAccent));
        states.addState(new int[] {android.R.attr.state_focused}, buttonShape(themeSurface, themeAccent));
        states.addState(new int[] {}, buttonShape(themeSurface, Color.argb(45, Color.red(themeText), Color.green(themeText), Color.blue(themeText))));
        button.setBackground(states);
        return button;
    }

    /**
     * Pauses only; the dialog stays open and can resume from the media controller.
     */
    public void pause() { if (player != null) player.pause(); }

    /**
     * Dismissing runs the dismiss listener, which stops playback and clears the view fields. The
     * direct stop and null also cover a player left without a dialog.
     */
    public void destroy() {
        cancelFetch();
        if (dialog != null) dialog.dismiss();
        if (player != null) player.stopPlayback();
        player = null;
    }
}
