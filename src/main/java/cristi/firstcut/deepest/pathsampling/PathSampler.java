/*
 * Turns paths into point arrays for a CutCommand. sample sorts the list with the injected
 * comparator and walks every contour of each path with one PathMeasure. For each contour it picks
 * a step length from the levels and emits evenly spaced points plus the end point, each multiplied
 * by the bundle's scale. The result holds one array per contour, so it can have more arrays than
 * there are paths.
 */
package cristi.firstcut.deepest.pathsampling;

import android.graphics.Path;
import android.graphics.PathMeasure;

import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PathSampler {
    private final Comparator<Path> pathOrder;
    private final LinkedList<SampleStep> stepLevels;

    PathSampler(Comparator<Path> order, LinkedList<SampleStep> levels) {
        pathOrder = order;
        stepLevels = levels;
    }

    /**
     * The first level in list order whose limit covers the contour's length wins, so levels need
     * ascending limits. With only (500, 5), a 320-long contour gets 5 and an 800-long one falls
     * through to 15.
     */
    private int stepLengthFor(PathMeasure pathMeasure) {
        for (SampleStep s : stepLevels) {
            float length = pathMeasure.getLength();
            if (s.appliesTo(length)) {
                return s.getStepLength();
            }
        }

        return 15;
    }

    // Takes points every stepLength along the path, followed by the path's end point.
    private Point[] samplePath(PathMeasure pathMeasure, int stepLength, float scaleX, float scaleY) {
        float length = pathMeasure.getLength();
        // A 23-long contour with step 5 gives floor(4.6) = 4 points at 0, 5, 10 and 15, plus the
        // end at 23; a contour shorter than one step yields only its end point.
        int pointsCount = (int) Math.floor(length / stepLength);
        Point[] points = new Point[pointsCount + 1];
        int pointIndex;
        float distance = 0;
        for (pointIndex = 0; pointIndex < pointsCount; pointIndex++) {
            points[pointIndex] = samplePoint(pathMeasure, distance, scaleX, scaleY);
            distance += stepLength;
        }

        points[pointIndex] = samplePoint(pathMeasure, length, scaleX, scaleY);

        return points;
    }

    private Point samplePoint(PathMeasure pathMeasure, float distance, float scaleX, float scaleY) {
        float[] position = new float[2];
        // The tangent is not needed, so null is passed for it.
        pathMeasure.getPosTan(distance, position, null);
        return new Point(position[0] * scaleX, position[1] * scaleY);
    }

    private void sortPaths(List<Path> paths) {
        Collections.sort(paths, pathOrder);
    }

    CutCommand sample(List<Path> paths, float scaleX, float scaleY) {
        // Sorts the caller's list in place.
        sortPaths(paths);
        List<Point[]> pathPoints = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            PathMeasure pathMeasure = new PathMeasure(path, false);
            // Each contour of the path, such as an inner hole, is sampled on its own.
            do {
                int stepLength = stepLengthFor(pathMeasure);
                pathPoints.add(samplePath(pathMeasure, stepLength, scaleX, scaleY));
            } while (pathMeasure.nextContour());
        }

        return new CutCommand(pathPoints.toArray(new Point[0][]));
    }
}
