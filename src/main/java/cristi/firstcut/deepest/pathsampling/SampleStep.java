/*
 * One sampling level: contours up to maxLength, inclusive, use stepLength, so (500, 5) covers a
 * length of 500 but not 500.1.
 */
package cristi.firstcut.deepest.pathsampling;

class SampleStep {

    private final float maxLength;
    private final int stepLength;

    SampleStep(float maxLength, int stepLength) {
        this.maxLength = maxLength;
        this.stepLength = stepLength;
    }

    int getStepLength() {
        return stepLength;
    }

    boolean appliesTo(float length) {
        return length <= this.maxLength;
    }
}
