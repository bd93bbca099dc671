/*
 * Tests the IPTV side of MainActivity under Robolectric by calling its JavaScript bridge and
 * inspecting what comes back. A local HttpServer on a free port serves numbered redirect chains,
 * generated playlists of an exact length, a master HLS playlist, a response that stalls, and 404s.
 * The fetch tests call fetchIPTV and collect the nativeChunk scripts the WebView evaluates by
 * stepping the main looper. The other tests call HlsQualityCatalog and PlayerGeometry directly, or
 * drive the player dialog that the playIPTV variants open. The release latch ties the stalled
 * /slow handler to teardown.
 */
package br.com.minelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IptvTest {
    /**
     * Five variants: a 360p one with a relative path, a 4K one, a 1080p one with a root-relative
     * path, one with no RESOLUTION, and a 720p one with credentials in an absolute URL; the
     * quality test expects only the 1080p and 360p entries to remain.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=9000000,RESOLUTION=3840x2160\n4k.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\n/hd/1080.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1000000\nnoresolution.m3u8\n"
            + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\nhttps://user:pw@cdn.example/720.m3u8\n";
    private HttpServer server;
    private String base;
    /**
     * Holds /slow requests open until a test or stop() counts it down, so a cancelled or
     * superseded fetch stays in flight while the test checks it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MainActivity activity;
    private MainActivity.BackupBridge bridge;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the default, so parallel
        // runs do not collide; base is built from the real port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /r<n> redirects n times before answering with a playlist of /size<n> characters.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = 200;
            // /rN answers 302 to /r(N-1), so /r5 takes six requests (/r5 to /r0) and /r6 takes
            // seven before any playlist arrives.
            if (path.startsWith("/r") && !path.equals("/r0")) {
                exchange.getResponseHeaders().add("Location", "/r" + (Integer.parseInt(path.substring(2)) - 1));
                code = 302;
            } else if (path.equals("/r0")) body = "#EXTM3U\n#EXTINF:-1,Um\nhttps://tv.example/1.m3u8\n".getBytes(StandardCharsets.UTF_8);
            else if (path.startsWith("/size")) body = playlist(Integer.parseInt(path.substring(5))).getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/master.m3u8")) body = MASTER.getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/slow")) { try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { } }
            else code = 404;
            // HttpServer reads -1 as "no body" and 0 as "chunked of unknown length", so empty
            // bodies (redirects, /slow, 404) must send -1.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The activity is taken through create, start and resume so that its WebView and the
        // MinelioAndroid bridge exist before any test uses them.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        bridge = Page.bridge(activity);
    }

    @After public void stop() {
        // Frees any handler thread still parked in /slow, so it does not sit out its ten-second
        // wait after the test ends.
        release.countDown();
        server.stop(0);
    }

    /**
     * Repeats channel entries until the text reaches size characters, then cuts it to exactly that
     * many, e.g. 50000. The "í" makes the UTF-8 byte count larger, so the slice expectations below
     * count characters, not bytes.
     */
    private static String playlist(int size) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (int i = 0; text.length() < size; i++) text.append("#EXTINF:-1 group-title=\"Notícias\",Canal ").append(i).append("\nhttps://tv.example/").append(i).append(".m3u8\n");
        return text.substring(0, size);
    }

    /** The nativeChunk calls the page receives, in order, until one carries done or the time runs out. */
    private List<String> chunks(long millis) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Fetch results are posted to the main looper from another thread, so an idle looper
            // only means nothing has arrived yet.
            if (looper.isIdle()) { Thread.sleep(5); continue; }
            String before = shadowOf(Page.web(activity)).getLastEvaluatedJavascript();
            looper.runOneTask();
            String script = shadowOf(Page.web(activity)).getLastEvaluatedJavascript();
            // The reference comparison counts each new evaluation, even one with the same text as
            // the last, while still skipping the case where the task evaluated nothing.
            if (script != before && script.startsWith("window.MinelioIPTV")) {
                calls.add(script);
                // The done flag is the third argument and sits unquoted between the quoted data
                // and error, so ",true," marks the closing call.
                if (script.contains(",true,")) break;
            }
        }
        return calls;
    }

    /**
     * Builds the exact script the bridge is expected to evaluate, with id, data and error
     * JSON-quoted so quotes and newlines in playlist text match.
     */
    private static String call(String id, String data, boolean done, String error) {
        return "window.MinelioIPTV&&MinelioIPTV.nativeChunk(" + JSONObject.quote(id) + "," + JSONObject.quote(data) + "," + done + "," + JSONObject.quote(error) + ")";
    }

    /**
     * 50000 characters arrive as slices of 24000, 24000 and 2000 with done false, followed by a
     * separate empty call that carries done true and no error.
     */
    @Test public void playlistArrivesInOrderedSlices() throws Exception {
        String text = playlist(50000);
        bridge.fetchIPTV(base + "/size50000", "lista1");
        List<String> calls = chunks(10000);
        assertEquals(List.of(call("lista1", text.substring(0, 24000), false, ""), call("lista1", text.substring(24000, 48000), false, ""),
                call("lista1", text.substring(48000), false, ""), call("lista1", "", true, "")), calls);
    }

    /**
     * Six requests are accepted: the first call carries the /r0 body and the second closes it.
     * Seven requests end with the generic load error as the only call.
     */
    @Test public void redirectsAreFollowedUpToSixRequests() throws Exception {
        bridge.fetchIPTV(base + "/r5", "seis");
        List<String> calls = chunks(10000);
        assertTrue(calls.get(0).contains("#EXTINF:-1,Um"));
        assertEquals(call("seis", "", true, ""), calls.get(1));
        bridge.fetchIPTV(base + "/r6", "sete");
        assertEquals(List.of(call("sete", "", true, "Não foi possível carregar a lista. Confira o link, sua conexão e o acesso com o provedor.")), chunks(10000));
    }

    @Test public void failuresGiveOneErrorChunk() throws Exception {
        bridge.fetchIPTV("ftp://127.0.0.1/list.m3u", "ftp1");
        // The ftp URL is rejected before any request is made, so its error script is already
        // evaluated without stepping the looper.
        assertEquals(call("ftp1", "", true, "Use um link HTTP ou HTTPS válido."), shadowOf(Page.web(activity)).getLastEvaluatedJavascript());
        bridge.fetchIPTV(base + "/missing", "falta");
        assertEquals(List.of(call("falta", "", true, "O provedor respondeu HTTP 404. Confira seu acesso.")), chunks(10000));
        // An id containing a hyphen, and a null id, produce no nativeChunk call at all within half
        // a second.
        bridge.fetchIPTV(base + "/size10", "bad-id");
        bridge.fetchIPTV(base + "/size10", null);
        assertEquals(List.of(), chunks(500));
    }

    /**
     * After a newer fetch replaces a stalled one, its done call must be the last one seen. After
     * cancelIPTV, releasing the stalled response must not produce any call.
     */
    @Test public void cancelAndNewerFetchSilenceTheOlder() throws Exception {
        bridge.fetchIPTV(base + "/slow", "velha");
        Thread.sleep(200);
        bridge.fetchIPTV(base + "/size100", "nova");
        List<String> calls = chunks(10000);
        assertEquals(call("nova", "", true, ""), calls.get(calls.size() - 1));
        bridge.fetchIPTV(base + "/slow", "cancelada");
        Thread.sleep(200);
        bridge.cancelIPTV();
        release.countDown();
        Thread.sleep(300);
        assertEquals(List.of(), chunks(300));
    }

    @Test public void qualityCatalogKeepsHttpVariantsUpTo1080p() throws Exception {
        // Relative URIs resolve against the master's directory, /live/, while root-relative ones
        // resolve against the host. The kept variants are ordered 1080 before 360.
        List<HlsQualityCatalog.Variant> variants = HlsQualityCatalog.parse(MASTER, "https://cdn.example/live/master.m3u8");
        assertEquals(2, variants.size());
        assertEquals("https://cdn.example/hd/1080.m3u8", variants.get(0).url);
        assertEquals(1080, variants.get(0).height);
        assertEquals("https://cdn.example/live/low/index.m3u8", variants.get(1).url);
        assertEquals(360, variants.get(1).height);
    }

    @Test public void geometryFitsOrFillsTheArea() {
        // The result reads as width, height, x, y. 1920x1080 fitted to width 1080 gives
        // 1080*1080/1920 = 607.5, rounded to 608, placed at y 100. With the last flag set, height
        // 900 gives width 1600, centred at x (2000-1600)/2 = 200. A zero video size falls back to
        // 16:9: 1000*9/16 = 562.5, rounded to 563.
        assertArrayEquals(new int[] {1080, 608, 0, 100}, PlayerGeometry.fit(1080, 1920, 100, 1920, 1080, false));
        assertArrayEquals(new int[] {1600, 900, 200, 0}, PlayerGeometry.fit(2000, 900, 100, 1920, 1080, true));
        assertArrayEquals(new int[] {1000, 563, 0, 0}, PlayerGeometry.fit(1000, 1000, 0, 0, 0, false));
    }

    private static JSONObject channel(String url, String name) throws Exception {
        // The group carries a prefix before " · ". The player test expects only "Notícias" to be
        // shown.
        return new JSONObject().put("url", url).put("name", name).put("group", "TESTE · Notícias");
    }

    private View player() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog to the first one that is not an AlertDialog, so
        // a quality picker on top does not hide the player. With no such dialog the index goes
        // negative and get throws.
        for (int i = shown.size() - 1; ; i--) if (!(shown.get(i) instanceof AlertDialog)) return shown.get(i).getWindow().getDecorView();
    }

    private String playing() { return shadowOf(Page.all(player(), VideoView.class).get(0)).getVideoURIString(); }

    @Test public void channelPlaysWithRelatedCardsQualityAndFit() throws Exception {
        String hls = base + "/master.m3u8";
        JSONArray list = new JSONArray().put(channel(hls, "Um")).put(channel("https://tv.example/2.m3u8", "Dois"));
        bridge.playIPTVRelated(hls, "Um", "purple", list.toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(hls, playing());
        ViewGroup root = (ViewGroup) Page.all(player(), VideoView.class).get(0).getParent();
        // The panel beside the video takes its colour from the theme argument; "purple" is
        // expected to give 0xFF191622.
        assertEquals(0xFF191622, ((ColorDrawable) root.getChildAt(1).getBackground()).getColor());
        assertNotNull(Page.text(player(), "Notícias"));
        Page.text(player(), "Ajustar").performClick();
        assertNotNull(Page.text(player(), "Preencher"));
        Page.text(player(), "Qualidade · Auto").performClick();
        // The quality picker opens only after the master playlist is fetched off the main thread,
        // so the loop runs the looper until a newer dialog appears or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() == dialog && System.currentTimeMillis() < end; Thread.sleep(10))
            Page.idle();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the picker holds the 1080p variant. Choosing it must switch the VideoView
        // to that variant's resolved URL and show "1080p" in the player.
        assertEquals("1080p · Full HD", quality.getListView().getAdapter().getItem(1));
        shadowOf(quality).clickOnItem(1);
        Page.idle();
        assertEquals(base + "/hd/1080.m3u8", playing());
        assertNotNull(Page.text(player(), "1080p"));
        View card = null;
        // Related-channel cards are found by their "Assistir <name>" content description rather
        // than by text.
        for (View view : Page.all(player(), View.class)) if ("Assistir Dois".contentEquals(String.valueOf(view.getContentDescription()))) card = view;
        card.performClick();
        assertEquals("https://tv.example/2.m3u8", playing());
        assertNotNull(Page.text(player(), "Dois"));
        Page.text(player(), "‹").performClick();
        Page.idle();
        assertTrue(!dialog.isShowing());
    }

    @Test public void directChannelUsesTheChosenTheme() {
        bridge.playIPTV("https://tv.example/1.m3u8", "Canal");
        ViewGroup root = (ViewGroup) Page.all(player(), VideoView.class).get(0).getParent();
        // Without a theme argument the panel is expected to be 0xFF191919, and with no related
        // list the empty-group message is shown.
        assertEquals(0xFF191919, ((ColorDrawable) root.getChildAt(1).getBackground()).getColor());
        assertNotNull(Page.text(player(), "Não há outros canais deste grupo na sua lista."));
        bridge.playIPTVThemed("https://tv.example/2.m3u8", "Canal", "white");
        root = (ViewGroup) Page.all(player(), VideoView.class).get(0).getParent();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getChildAt(1).getBackground()).getColor());
        assertEquals("https://tv.example/2.m3u8", playing());
    }

    @Test public void relatedListGuards() throws Exception {
        JSONArray tooMany = new JSONArray();
        // 82 entries exceed what playIPTVRelated accepts, so no dialog opens at all. A single
        // entry still plays and shows its card, and unparsable JSON plays with the empty-group
        // message.
        for (int i = 0; i < 82; i++) tooMany.put(channel("https://tv.example/" + i + ".m3u8", "C" + i));
        bridge.playIPTVRelated("https://tv.example/a.m3u8", "A", "purple", tooMany.toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
        bridge.playIPTVRelated("https://tv.example/a.m3u8", "A", "purple", new JSONArray().put(channel("https://tv.example/b.m3u8", "B")).toString());
        assertNotNull(Page.text(player(), "B"));
        bridge.playIPTVRelated("https://tv.example/a.m3u8", "A", "purple", "[não é json");
        assertNotNull(Page.text(player(), "Não há outros canais deste grupo na sua lista."));
    }
}
