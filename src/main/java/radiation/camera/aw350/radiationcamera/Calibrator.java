/*
 * Turns a luminosity histogram (entry count per brightness bin, with the index as brightness) into
 * a detection threshold. The constructor divides every bin by 10000000.0 into mWeighted. Mean and
 * variance of the bin index are weighted by those values divided by their sum, so the scale factor
 * cancels out. calibrate returns the mean plus twelve times the variance, floored at 25, or 0 when
 * the statistics are NaN or negative. getStandardCount sums raw entries at or above a threshold.
 */
package radiation.camera.aw350.radiationcamera;

public class Calibrator {

    private int[] mData;
    private int mLength;
    private double[] mWeighted;

    private static final String TAG = Calibrator.class.getSimpleName();

    public Calibrator(int[] calibrationData) {
        mData = calibrationData;

        // Scale all data points down
        mLength = mData.length;
        mWeighted = new double[mLength];
        for (int i = 0; i < mLength; i++) {
            mWeighted[i] = mData[i] / 10000000.0;
        }
    }

    public int calibrate() {
        // The cast truncates. Mean 10.0 and variance 2.5 give 10 + 30 = 40. Mean 5 and variance 1
        // give 17, which the floor below raises to 25.
        int threshold =  (int) (getMean() + 12 * getVar());

        // Catch potential errors with NaN or negative luminosity values
        if ((Double.isNaN(getMean()) || Double.isNaN(getVar()) || getMean() < 0 || getVar() < 0)) {
            return 0;
        }

        // Return the most conservative threshold (avoid false positives)
        return Math.max(threshold, 25);
    }

    /**
     * Sums raw bin counts from threshold up to the last bin. For example, if bins 40 to 254 hold 5
     * entries in total, getStandardCount(40) returns 5. A threshold at or past the array length
     * returns 0.
     */
    public int getStandardCount(int threshold) {
        int count = 0;

        for (int i = threshold; i < mLength; i++) {
            count += mData[i];
        }

        return count;
    }

    // Return mean luminosity of the scaled data
    private double getMean() {
        double mean = 0;
        double length = getSum();

        for (int i = 0; i < mLength; i++) {
            mean += (mWeighted[i] / length) * i;
        }

        return mean;
    }

    /**
     * Variance, not standard deviation: the weighted mean of the squared distance from getMean, in
     * squared bins.
     */
    private double getVar() {
        double mean = getMean();
        double v_sum = 0;
        double length = getSum();

        for (int i = 0; i < mLength; i++) {
            v_sum += (mWeighted[i] / length) * (i - mean) * (i - mean);
        }

        return v_sum;
    }

    private int getMax() {
        int maximum = 0;

        for (int i = mLength - 1; i >= 0; i--) {
            if (mData[i] > 0) {
                maximum = i;
                break;
            }
        }

        return maximum;
    }

    /**
     * Total of the scaled weights. getMean and getVar divide by it so the weights add up to 1.
     */
    private double getSum() {
        double sum = 0;

        for (int i = 0; i < mLength; i++) {
            sum += mWeighted[i];
        }

        return sum;
    }

    // Return the highest nonzero bin before the running count exceeds (1 - fraction) of the sum
    private int getFractionLimit(double fraction) {
        double sum = getSum();
        int maximum = 0;
        int lower_sum = 0;
        double d = 1 - fraction;

        for (int i = 0; i < mLength; i++) {
            lower_sum += mData[i];

            if (lower_sum > d * sum) {
                break;
            }

            if (mData[i] != 0) {
                maximum = i;
            }
        }

        return maximum;
    }

    // Return the bin at which the count from the top first exceeds the given count
    private int getUpperCountLimit(int count) {
        int maximum = 0;
        int upper_count = 0;

        for (int i = mLength - 1; i >= 0; i--) {
            upper_count += mData[i];

            if (upper_count > count) {
                maximum = i;
                break;
            }
        }

        return maximum;
    }
}
