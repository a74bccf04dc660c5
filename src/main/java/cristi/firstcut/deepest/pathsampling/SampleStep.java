package cristi.firstcut.deepest.pathsampling;

class SampleStep {

    private final float maxLength;
    private final int count;

    SampleStep(float maxLength, int count) {
        this.maxLength = maxLength;
        this.count = count;
    }

    int getCount() {
        return count;
    }

    boolean appliesTo(float length) {
        return length <= this.maxLength;
    }
}
