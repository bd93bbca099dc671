/*
 * Test helper: reaches MainActivity's WebView, its MinelioAndroid bridge and its clients the way
 * the page and the WebView reach them.
 */
package br.com.minelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Page {
    /** Runs what is queued on the main looper. */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.BackupBridge bridge(Activity activity) {
        return (MainActivity.BackupBridge) shadowOf(web(activity)).getJavascriptInterface("MinelioAndroid");
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Asks the activity's own WebViewClient for a URL, as the WebView does. */
    static WebResourceResponse load(Activity activity, String url) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Every view under root, depth first, of the given type. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The text view under root that shows exactly this text, or null. */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) if (text.contentEquals(view.getText())) return view;
        return null;
    }
}
