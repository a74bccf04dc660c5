/*
 * Converts a Face into a PathBundle through the injected function and samples it into a
 * CutCommand, shortest paths first.
 */
package cristi.firstcut.deepest.pathsampling;

import androidx.arch.core.util.Function;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.model.Face;

import java.util.LinkedList;

public class SvgSampler {
    private final Function<Face, PathBundle> converter;
    private final PathSampler sampler;

    public SvgSampler(Function<Face, PathBundle> converter) {
        this.converter = converter;
        LinkedList<SampleStep> stepLevels = createStepLevels();
        sampler = new PathSampler(new PathLengthComparator(), stepLevels);
    }

    private LinkedList<SampleStep> createStepLevels() {
        LinkedList<SampleStep> stepLevels = new LinkedList<>();
        // This is the only level: contours up to 500 long are sampled every 5 units, and longer
        // ones get PathSampler's fallback step of 15.
        stepLevels.add(new SampleStep(500, 5));

        return stepLevels;
    }

    public CutCommand sample(Face face) {
        PathBundle pathBundle = converter.apply(face);
        return sampler.sample(pathBundle.getPaths(), pathBundle.getScaleX(), pathBundle.getScaleY());
    }
}
