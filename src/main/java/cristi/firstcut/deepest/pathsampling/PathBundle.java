/*
 * Carries a list of paths plus the x and y factors that scale their coordinates. The list is
 * stored and returned without copying, so sorting it downstream reorders the caller's list.
 */
package cristi.firstcut.deepest.pathsampling;

import android.graphics.Path;

import java.util.List;

public class PathBundle {
    private final List<Path> paths;
    private final float scaleX, scaleY;

    public PathBundle(List<Path> paths, float scaleX, float scaleY) {
        this.paths = paths;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getScaleY() {
        return scaleY;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public float getScaleX() {
        return scaleX;
    }
}
