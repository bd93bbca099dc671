/*
 * Reads an HLS master playlist line by line, pairing each stream tag's height with the next URI
 * line, and returns the usable renditions tallest first. Relative URIs resolve against the
 * manifest URL, and a malformed manifest URL makes parse throw.
 */
package br.com.minelio.app;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HLS rendition selection up to 1080p, skipping non-HTTP(S) URLs and embedded credentials. */
public final class HlsQualityCatalog {
    public static final class Variant {
        public final String url;
        public final int height;

        Variant(String url, int height) {
            this.url = url;
            this.height = height;
        }
    }

    public static List<Variant> parse(String playlist, String manifestUrl) throws Exception {
        List<Variant> result = new ArrayList<>();
        String[] lines = playlist.split("\\r?\\n");
        // Height from the latest stream tag. It is cleared after each URI line, so a URI with no
        // tag before it, or a tag without RESOLUTION, is skipped.
        int pendingHeight = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Matcher matcher = Pattern.compile("(?:^|[, :])RESOLUTION=\\d+x(\\d+)").matcher(line);
                pendingHeight = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Keeps heights from 1 to 1080: RESOLUTION=1920x1080 gives 1080 and is kept, while
                // 3840x2160 gives 2160 and is dropped.
                if (pendingHeight > 0 && pendingHeight <= 1080) {
                    URL base = new URL(manifestUrl), url = null;
                    // A scheme that URL does not know, such as rtmp, skips only this variant.
                    try { url = new URL(base, line); } catch (MalformedURLException ignored) { }
                    String scheme = url == null ? "" : url.getProtocol();
                    if ((scheme.equals("http") || scheme.equals("https")) && url.getUserInfo() == null) {
                        result.add(new Variant(url.toString(), pendingHeight));
                    }
                }
                pendingHeight = 0;
            }
        }
        // Descending height, so index 0 is the highest rendition kept.
        result.sort((a, b) -> Integer.compare(b.height, a.height));
        return result;
    }
}
