/*
 * Tests the background playback path under Robolectric: a PlaybackService driven by start intents
 * with src, title and position extras, and a PlaybackActivity opened from the intent that
 * MainActivity starts through the page bridge's playBackground. Helpers build a service already
 * playing a registered 60-second source from 42000 ms, send action-only intents as commands, and
 * wire the application so that binding PlaybackService returns a real service's binder on a device
 * with picture-in-picture. The tests check the intent the activity sends to the service, the pip
 * and audio modes, the toggle, jump and stop commands, the rejection of an ftp source, and the
 * script MainActivity evaluates on return.
 */
package br.com.minelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String VIDEO = "https://v.example/a.mp4";

    /** A service playing a 60-second video from 42 s, started as PlaybackActivity starts it. */
    private ServiceController<PlaybackService> playing() {
        // Registers a 60000 ms duration for VIDEO with ShadowMediaPlayer, so a player given this
        // source finds media info for it; the second argument is a zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent().putExtra("src", VIDEO).putExtra("title", "Aula").putExtra("position", 42000);
        // Start id 1 is used here; later commands use start id 2.
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);
        Page.idle();
        return controller;
    }

    private void command(ServiceController<PlaybackService> controller, String action) {
        // Calls onStartCommand directly with an intent that holds only the action and no src
        // extra, so the running player is reused rather than rebuilt.
        controller.get().onStartCommand(new Intent(action), 0, 2);
        Page.idle();
    }

    /** Opens the native player the way the page's playBackground does, with the service bindable. */
    private PlaybackActivity player(String mode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.bridge(main).playBackground(VIDEO, "Aula", 42000, mode);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Without this mapping, the activity's bindService would get no binder for PlaybackService
        // under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        // Reports the picture-in-picture feature so that the pip mode has a device that supports
        // it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
    }

    @Test public void nativePlayerStartsTheServiceAndEntersPictureInPicture() {
        PlaybackActivity activity = player("pip");
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName(activity, PlaybackService.class), service.getComponent());
        assertEquals(VIDEO, service.getStringExtra("src"));
        assertEquals("Aula", service.getStringExtra("title"));
        assertEquals(42000, service.getIntExtra("position", 0));
        // The default is true, so a missing extra fails this check and only an explicit false
        // passes.
        assertFalse(service.getBooleanExtra("published", true));
        Page.idle();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test public void audioModeMovesThePlayerToTheBack() {
        PlaybackActivity activity = player("audio");
        Page.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test public void serviceCommandsToggleJumpAndStop() {
        ServiceController<PlaybackService> controller = playing();
        PlaybackService service = controller.get();
        assertTrue(service.ready);
        assertTrue(service.isPlaying());
        assertEquals("Reproduzindo no Minelio plus", service.status);
        assertEquals(42000, service.position());
        command(controller, "toggle");
        assertFalse(service.isPlaying());
        assertEquals("Pausado", service.status);
        command(controller, "forward10");
        // forward10 adds 10000 ms: 42000 becomes 52000.
        assertEquals(52000, service.position());
        command(controller, "rewind10");
        command(controller, "rewind10");
        // Two rewind10 commands take 52000 down to 32000.
        assertEquals(32000, service.position());
        command(controller, "toggle");
        assertTrue(service.isPlaying());
        command(controller, "stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void invalidSourceIsReportedWithoutAPlayer() {
        Intent start = new Intent().putExtra("src", "ftp://v.example/a.mp4").putExtra("title", "Aula");
        PlaybackService service = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1).get();
        assertEquals("Link de vídeo inválido.", service.status);
        // A rejected source leaves no MediaPlayer, and isPlaying must still answer false.
        assertEquals(null, service.player);
        assertFalse(service.isPlaying());
    }

    @Test public void returningToThePageSyncsItsVideo() {
        playing();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service left running by playing() sits at 42000 ms, which reaches the page as 42.0
        // seconds.
        assertEquals("window.MinelioPlayback&&MinelioPlayback.syncNative(42.0)", shadowOf(Page.web(main)).getLastEvaluatedJavascript());
    }
}
