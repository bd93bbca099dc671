/*
 * Tests MainActivity under Robolectric by driving it from the outside. Tests call the bridge
 * object registered as MinelioAndroid, the WebViewClient and WebChromeClient given to its WebView,
 * and lifecycle steps on the ActivityController. Results are checked through shadows: started
 * activities, results and services, shown dialogs, toasts, and the last script or URL the WebView
 * received. Helpers set the shadow package manager and app-ops for picture-in-picture, and make
 * unresolvable intents fail so that toast fallbacks can be reached. Each test gets a fresh resumed
 * activity from open().
 */
package br.com.minelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can send lifecycle events such as userLeaving after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.BackupBridge bridge;

    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        bridge = Page.bridge(activity);
    }

    private ShadowWebView web() { return shadowOf(Page.web(activity)); }

    /** Dialog clicks and dismissals arrive through the main looper. */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * With checkActivities(true), the shadow makes startActivity throw ActivityNotFoundException
     * for intents nothing resolves, which sends the activity into its toast branches.
     */
    private void noActivities() { shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true); }

    /**
     * Sets both conditions the activity checks: the device feature flag and the picture-in-picture
     * app-op mode for this package and uid.
     */
    private void pip(boolean feature, int mode) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, feature);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Returns true when the activity consumes the navigation itself, and false when the WebView
     * should load the URL.
     */
    private boolean override(String url, boolean mainFrame) {
        WebView view = Page.web(activity);
        return web().getWebViewClient().shouldOverrideUrlLoading(view, Page.request(url, mainFrame));
    }

    @Test public void startShowsThePageFromAssets() throws Exception {
        // The page is served from a local https origin through shouldInterceptRequest, not from a
        // file URL. The CORS header echoes that origin.
        assertEquals("https://app.minelio.local/index.html", web().getLastLoadedUrl());
        WebResourceResponse page = Page.load(activity, web().getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        assertEquals("https://app.minelio.local", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        String html = Page.body(page);
        assertTrue(html.contains("window.MinelioPlayback") && html.contains("window.MinelioIPTV"));
        assertTrue(web().getJavascriptInterface("MinelioAndroid") instanceof MainActivity.BackupBridge);
    }

    @Test public void assetRules() throws Exception {
        // "/" must serve the same bytes as index.html.
        assertEquals(Page.body(Page.load(activity, "https://app.minelio.local/index.html")), Page.body(Page.load(activity, "https://app.minelio.local/")));
        // A path that climbs out of the asset root yields an empty text/plain body instead of the
        // file. A missing asset gives 404 with no headers, and another host returns null so the
        // WebView loads it normally.
        WebResourceResponse escape = Page.load(activity, "https://app.minelio.local/../AndroidManifest.xml");
        assertEquals("text/plain", escape.getMimeType());
        assertEquals("", Page.body(escape));
        WebResourceResponse missing = Page.load(activity, "https://app.minelio.local/missing.js");
        assertEquals(404, missing.getStatusCode());
        assertNull(missing.getResponseHeaders());
        assertEquals("image/png", Page.load(activity, "https://app.minelio.local/minelio-logo.png").getMimeType());
        assertNull(Page.load(activity, "https://example.com/index.html"));
    }

    @Test public void linksLeaveTheApp() {
        // mailto goes to ACTION_SENDTO and outside https to ACTION_VIEW. The app's own origin and
        // subframe loads stay in the WebView. An ftp link is consumed without starting anything.
        assertTrue(override("mailto:ajuda@minelio.com.br", true));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ajuda@minelio.com.br", mail.getDataString());
        assertTrue(override("https://example.com/a", true));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertFalse(override("https://app.minelio.local/index.html", true));
        assertFalse(override("https://example.com/frame", false));
        assertTrue(override("ftp://example.com/file", true));
        assertNull(started());
        noActivities();
        // Once no activity resolves, each kind of link falls back to its own toast message.
        override("https://example.com/b", true);
        assertEquals("Nenhum navegador disponível", ShadowToast.getTextOfLatestToast());
        override("mailto:ajuda@minelio.com.br", true);
        assertEquals("Nenhum aplicativo de e-mail disponível", ShadowToast.getTextOfLatestToast());
    }

    /**
     * While publishing is on, the fullscreen view goes at child 1 with a BrandWatermark at child
     * 2, and the WebView is hidden. A second request while one is showing is refused by calling
     * its callback at once. Back hides the view and restores the layout; with publishing off only
     * the video view is added.
     */
    @Test public void fullscreenVideoCarriesTheWatermarkWhenPublished() {
        bridge.setPublishedVideo(true);
        ViewGroup root = (ViewGroup) Page.web(activity).getParent();
        View video = new View(activity);
        boolean[] hidden = {false, false};
        web().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, Page.web(activity).getVisibility());
        assertEquals(video, root.getChildAt(1));
        assertTrue(root.getChildAt(2) instanceof BrandWatermark);
        web().getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue("a second fullscreen request is refused", hidden[1]);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(1, root.getChildCount());
        assertEquals(View.VISIBLE, Page.web(activity).getVisibility());
        bridge.setPublishedVideo(false);
        web().getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(2, root.getChildCount());
        web().getWebChromeClient().onHideCustomView();
        assertEquals(1, root.getChildCount());
    }

    /**
     * Only the accept type varies; the other FileChooserParams members return fixed values. The
     * picked Uri array, or null, lands in answer[0].
     */
    private ValueCallback<Uri[]> choose(String accept, Uri[][] answer) {
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        web().getWebChromeClient().onShowFileChooser(Page.web(activity), callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return callback;
    }

    @Test public void fileChooserReturnsThePickedFile() {
        Uri[][] answer = {null};
        choose("text/vtt", answer);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(40, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        Uri file = Uri.parse("content://docs/video.mp4");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answer[0][0]);
        choose("image/png", answer);
        assertEquals("image/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        choose("video/*", answer);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick still calls back, with null, so the page is not left waiting.
        assertNull(answer[0]);
    }

    @Test public void pageVideoEntersPictureInPicture() {
        pip(true, AppOpsManager.MODE_ALLOWED);
        bridge.enterVideoPip();
        assertTrue(activity.isInPictureInPictureMode());
        // Besides entering picture-in-picture, the page is told through
        // MinelioPlayback.systemPip(true).
        assertEquals("window.MinelioPlayback&&MinelioPlayback.systemPip(true)", web().getLastEvaluatedJavascript());
    }

    @Test public void pictureInPictureExplainsWhenRefused() {
        // With the app-op refused, no picture-in-picture starts. A dialog opens instead, whose
        // positive button leads to the system picture-in-picture settings for this package.
        pip(true, AppOpsManager.MODE_ERRORED);
        bridge.enterVideoPip();
        assertFalse(activity.isInPictureInPictureMode());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's effect is posted to the main looper, so it must run before the started
        // intent is read.
        Page.idle();
        Intent settings = started();
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", settings.getAction());
        assertEquals("package:br.com.minelio.app", settings.getDataString());
        // With the feature absent, openPipPermission shows a toast instead of opening settings.
        pip(false, AppOpsManager.MODE_ALLOWED);
        bridge.openPipPermission();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este aparelho não oferece tela pequena"));
    }

    @Test public void shareTextOpensTheChooser() {
        // The text is wrapped in ACTION_SEND inside a chooser, so the user picks the target app.
        bridge.shareText("Minelio https://v.example/a.mp4");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Minelio https://v.example/a.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void castSettingsOrToast() {
        bridge.openCastSettings();
        assertEquals(Settings.ACTION_CAST_SETTINGS, started().getAction());
        noActivities();
        // When no settings screen resolves, a toast is shown instead.
        bridge.openCastSettings();
        assertEquals("Transmissão de tela não disponível neste aparelho", ShadowToast.getTextOfLatestToast());
    }

    @Test public void officialChannelOpensInItsOwnBrowser() {
        // The URL opens in an in-app dialog with its own WebView. The dialog shows the name as a
        // title and a "Conectando · <name>" status line.
        bridge.openOfficialChannel("https://globoplay.globo.com/agora-na-tv/", "Globo");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(Page.text(content, "Globo"));
        assertNotNull(Page.text(content, "Conectando · Globo"));
        WebView browser = Page.all(content, WebView.class).get(0);
        assertEquals("https://globoplay.globo.com/agora-na-tv/", shadowOf(browser).getLastLoadedUrl());
        // Closing with × dismisses the dialog and destroys its WebView.
        Page.text(content, "×").performClick();
        Page.idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(browser).wasDestroyCalled());
        bridge.openYouTubeSite();
        View youtube = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Page.text(youtube, "YouTube"));
        assertEquals("https://m.youtube.com/", shadowOf(Page.all(youtube, WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test public void inAppBrowserKeepsYouTubeLinksInside() {
        bridge.openYouTubeSite();
        WebView browser = Page.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        android.webkit.WebViewClient client = shadowOf(browser).getWebViewClient();
        // YouTube https pages load in place. vnd.youtube ids are rewritten to an m.youtube.com
        // watch URL.
        assertFalse(client.shouldOverrideUrlLoading(browser, Page.request("https://m.youtube.com/watch?v=abc", true)));
        assertTrue(client.shouldOverrideUrlLoading(browser, Page.request("vnd.youtube://dQw4w9WgXcQ", true)));
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(browser).getLastLoadedUrl());
        // An intent URL with scheme=https is rebuilt from its own host and path, so a fallback to
        // another host is ignored. Without a scheme, a youtu.be fallback is used instead.
        client.shouldOverrideUrlLoading(browser, Page.request("intent://www.youtube.com/watch?v=1#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fevil.example%2F;end", true));
        assertEquals("https://www.youtube.com/watch?v=1", shadowOf(browser).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(browser, Page.request("intent://x#Intent;S.browser_fallback_url=https%3A%2F%2Fyoutu.be%2Fabc;end", true));
        assertEquals("https://youtu.be/abc", shadowOf(browser).getLastLoadedUrl());
        // market links are consumed and load nothing, so the last URL stays unchanged.
        assertTrue(client.shouldOverrideUrlLoading(browser, Page.request("market://details?id=x", true)));
        assertEquals("https://youtu.be/abc", shadowOf(browser).getLastLoadedUrl());
    }

    @Test public void youTubeVideoOpensTheEmbed() {
        // The embed is loaded as data under a fixed base URL. A start of 90000 is capped at 86400
        // and -5 is raised to 0.
        bridge.openYouTube("dQw4w9WgXcQ", 90000);
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(Page.all(content, WebView.class).get(0)).getLastLoadDataWithBaseURL();
        assertEquals("https://br.com.minelio.app/", page.baseUrl);
        assertTrue(page.data.contains("src='https://www.youtube.com/embed/dQw4w9WgXcQ?playsinline=1&amp;rel=0&amp;start=86400'"));
        Page.text(content, "×").performClick();
        bridge.openYouTube("dQw4w9WgXcQ", -5);
        assertTrue(shadowOf(Page.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("start=0'"));
    }

    @Test public void bridgeGuardsDropBadInput() {
        Dialog before = ShadowDialog.getLatestDialog();
        // Each of these is dropped: an id of the wrong length, an id with a disallowed character,
        // an official-channel URL on another host, share text over 10000 characters, a playback
        // URL over the length limit, and preferences over 2000000 characters. None opens a dialog
        // or starts an activity or result request.
        bridge.openYouTube("short", 0);
        bridge.openYouTube("dQw4w9WgXc<", 0);
        bridge.openOfficialChannel("https://evil.example/agora-na-tv/", "Globo");
        assertEquals(before, ShadowDialog.getLatestDialog());
        bridge.shareText("x".repeat(10001));
        bridge.playBackground("https://v.example/" + "x".repeat(12000), "T", 0, "pip");
        bridge.savePreferences("x".repeat(2000001));
        assertNull(started());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void preferencesAreExportedAsUtf8() {
        bridge.savePreferences("{\"theme\":\"purple\",\"title\":\"Início\"}");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 41 routes the result to the export. The JSON is written as UTF-8 to the
        // chosen document, with a confirmation toast.
        assertEquals(41, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("Minelio plus-preferencias.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://docs/prefs.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("{\"theme\":\"purple\",\"title\":\"Início\"}", written.toString(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals("Preferências exportadas", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClosesPageLayersThenAsksToLeave() {
        activity.onBackPressed();
        // Back first asks the page, through script, to close its own layers or go to the start
        // screen; the reply arrives in the evaluation callback.
        String script = web().getLastEvaluatedJavascript();
        assertTrue(script.contains("closeDialog()") && script.contains("go('Início')"));
        // A reply of "dialog" means the page handled back, so no native dialog appears. "exit"
        // brings up a confirmation, and its positive button finishes the activity.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"dialog\"");
        assertNull(ShadowDialog.getLatestDialog());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sair do Minelio plus?", shadowOf(exit).getMessage());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void leavingHandsPlaybackToTheService() {
        bridge.updateBackground("https://v.example/a.mp4", "Aula", 42000, true);
        // The shadow clock is moved forward before leaving, as in the picture-in-picture test, so
        // time has passed since the last update.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // With no picture-in-picture available, leaving hands source, title and position to
        // PlaybackService and clears the page session. A second leave starts nothing, since the
        // session was handed over.
        controller.userLeaving();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName(activity, PlaybackService.class), service.getComponent());
        assertEquals("https://v.example/a.mp4", service.getStringExtra("src"));
        assertEquals("Aula", service.getStringExtra("title"));
        assertEquals(42000, service.getIntExtra("position", -1));
        assertTrue(web().getLastEvaluatedJavascript().endsWith("MinelioPlayback.clearSession()"));
        controller.userLeaving();
        assertNull("the session was handed over once", shadowOf(activity).getNextStartedService());
        bridge.stopBackground();
        assertEquals(new ComponentName(activity, PlaybackService.class), shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test public void leavingPrefersPictureInPicture() {
        pip(true, AppOpsManager.MODE_ALLOWED);
        bridge.updateBackground("https://v.example/a.mp4", "Aula", 0, true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // When picture-in-picture is allowed, leaving enters it and does not start the service.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test public void nativePlayerLaunchSkipsTheLeaveHint() {
        // A negative position is sent as 0 and the mode passes through unchanged. After this
        // launch, leaving does not start the service even with a session reported.
        bridge.playBackground("https://v.example/a.mp4", "Aula", -3, "audio");
        Intent player = started();
        assertEquals(new ComponentName(activity, PlaybackActivity.class), player.getComponent());
        assertEquals(0, player.getIntExtra("position", -1));
        assertEquals("audio", player.getStringExtra("mode"));
        bridge.updateBackground("https://v.example/a.mp4", "Aula", 0, true);
        controller.userLeaving();
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
