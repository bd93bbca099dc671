/*
 * Computes a letterboxed video rectangle that keeps the source aspect ratio inside the available
 * area, falling back to 16:9 when the video size is unknown.
 */
package br.com.minelio.app;

public final class PlayerGeometry {
    /** Retorna [largura, altura, x, y] respeitando proporção e área exibível. */
    public static int[] fit(int areaW, int areaH, int safeTop, int videoW, int videoH, boolean fullscreen) {
        int insetTop = fullscreen ? 0 : Math.max(0, Math.min(safeTop, areaH));
        int availableH = Math.max(1, areaH - insetTop);
        int availableW = Math.max(1, areaW);
        int sourceW = videoW > 0 && videoH > 0 ? videoW : 16;
        int sourceH = videoW > 0 && videoH > 0 ? videoH : 9;
        double scale = Math.min(availableW / (double) sourceW, availableH / (double) sourceH);
        int width = Math.max(1, (int) Math.round(sourceW * scale)), height = Math.max(1, (int) Math.round(sourceH * scale));
        // Windowed mode pins the top edge to the safe inset, while fullscreen centres vertically.
        // For example, a 1080x1920 area with a 100 inset and a 1920x1080 video gives 1080x608 at x
        // 0, y 100.
        return new int[] { width, height, (availableW - width) / 2, fullscreen ? (availableH - height) / 2 : insetTop };
    }
}
