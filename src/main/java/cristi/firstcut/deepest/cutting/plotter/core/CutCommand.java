package cristi.firstcut.deepest.cutting.plotter.core;

import cristi.firstcut.deepest.settings.CutSettings;

/**
 * The sampled outline of one face: paths of points, cut in order.
 */
public class CutCommand {
    private final Point[][] paths;

    public CutCommand(Point[][] paths) {
        this.paths = paths;
    }

    /**
     * Each path starts with a move to its first point and draws a line to every next one; the
     * driver is ended after the last path.
     */
    public void execute(CutSettings cutSettings, CutterDriver driver) {
        for (Point[] path : paths) {
            driver.moveTo(path[0].x, path[0].y);
            for (int i = 1; i < path.length; i++) {
                driver.lineTo(path[i].x, path[i].y);
            }
        }
        driver.end();
    }

    public static class Point {
        final float x;
        final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
