/*
 * Orders paths from shortest to longest, measuring each path's first contour with a new
 * PathMeasure on every comparison.
 */
package cristi.firstcut.deepest.pathsampling;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.Comparator;

class PathLengthComparator implements Comparator<Path> {

    private float lengthOf(Path path) {
        return new PathMeasure(path, false).getLength();
    }

    @Override
    public int compare(Path p1, Path p2) {
        return Float.compare(lengthOf(p1), lengthOf(p2));
    }
}
