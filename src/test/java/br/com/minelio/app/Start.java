/*
 * The start: opens Minelio plus in its host, Robolectric, as a person would open it, and prints
 * the page that its WebView is answered with. Run it with: mvn -q test -Dtest=Start
 */
package br.com.minelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        String url = shadowOf(Page.web(activity)).getLastLoadedUrl();
        WebResourceResponse page = Page.load(activity, url);
        String html = Page.body(page);
        System.out.println("URL: " + url);
        System.out.println("Status: " + page.getStatusCode() + " " + page.getReasonPhrase());
        System.out.println("MIME: " + page.getMimeType());
        System.out.println("Title: " + html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
    }
}
