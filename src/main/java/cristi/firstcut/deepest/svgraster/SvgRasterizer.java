package cristi.firstcut.deepest.svgraster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import cristi.firstcut.deepest.pathsampling.PathBundle;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.settings.CutSettings;

import d.a.a.c_2;
import d.a.a.f_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SvgRasterizer implements c.b.a.c.a<Face, PathBundle> {
    private CutSettings settings;

    public SvgRasterizer(CutSettings settings) {
        this.settings = settings;
    }

    @Override
    public PathBundle apply(Face face) {
        c_2 photoSVG;
        try {
            photoSVG = c_2.k(face.getName());
        } catch (f_2 ex) {
            throw new IllegalArgumentException("Invalid svg file.", ex);
        }

        if (photoSVG.g() == -1) {
            throw new IllegalArgumentException("Invalid svg file. Document width returned -1.");
        }

        Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(photoSVG.g()), (int) Math.ceil(photoSVG.e()), Bitmap.Config.ARGB_8888);
        RectF viewport = photoSVG.f();

        PathRecordingCanvas pathRecordingCanvas = new PathRecordingCanvas(bmp);
        pathRecordingCanvas.drawRGB(255, 255, 255);
        photoSVG.n(pathRecordingCanvas);

        return new PathBundle(new ArrayList<>(pathRecordingCanvas.paths),
                settings.getViewPortWidth() / viewport.right,
                settings.getViewPortHeight() / viewport.bottom);
    }

    private static class PathRecordingCanvas extends Canvas {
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
