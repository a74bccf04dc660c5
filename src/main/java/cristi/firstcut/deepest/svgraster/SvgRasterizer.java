/*
 * Parses a face's name as SVG markup and renders it onto a bitmap through a canvas that records
 * every path passed to drawPath. It returns those paths with scale factors that fit the SVG's view
 * box to the configured viewport size. Parse failures and a reported document width of -1 become
 * IllegalArgumentException.
 */
package cristi.firstcut.deepest.svgraster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import androidx.arch.core.util.Function;

import cristi.firstcut.deepest.pathsampling.PathBundle;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.settings.CutSettings;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SvgRasterizer implements Function<Face, PathBundle> {
    private CutSettings settings;

    public SvgRasterizer(CutSettings settings) {
        this.settings = settings;
    }

    @Override
    public PathBundle apply(Face face) {
        SVG photoSVG;
        try {
            photoSVG = SVG.getFromString(face.getName());
        } catch (SVGParseException ex) {
            throw new IllegalArgumentException("Invalid svg file.", ex);
        }

        if (photoSVG.getDocumentWidth() == -1) {
            throw new IllegalArgumentException("Invalid svg file. Document width returned -1.");
        }

        // Sizes are rounded up, so a width of 99.2 gives a 100-pixel bitmap.
        Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(photoSVG.getDocumentWidth()), (int) Math.ceil(photoSVG.getDocumentHeight()), Bitmap.Config.ARGB_8888);
        RectF viewport = photoSVG.getDocumentViewBox();

        PathRecordingCanvas pathRecordingCanvas = new PathRecordingCanvas(bmp);
        // The white fill goes through drawRGB, not drawPath, so it adds no path.
        pathRecordingCanvas.drawRGB(255, 255, 255);
        photoSVG.renderToCanvas(pathRecordingCanvas);

        // Scale is viewport size over view box extent: a viewport width of 200 with a view box
        // right edge of 100 gives scaleX 2. The set has no defined order, but the sampler re-sorts
        // the list.
        return new PathBundle(new ArrayList<>(pathRecordingCanvas.paths),
                settings.getViewPortWidth() / viewport.right,
                settings.getViewPortHeight() / viewport.bottom);
    }

    private static class PathRecordingCanvas extends Canvas {
        /**
         * A HashSet, so a Path object drawn more than once is recorded once.
         */
        Set<Path> paths = new HashSet<>();

        public PathRecordingCanvas(Bitmap bmp) {
            super(bmp);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            super.drawPath(path, paint);
            paths.add(path);
        }
    }
}
