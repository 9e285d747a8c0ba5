// Stand-in for SimMetrics' api.AbstractStringMetric: that package layout is not
// served by any registry, so this holds the one member PlayerThread calls.
package api;

public abstract class AbstractStringMetric {

    /** Similarity of two strings, from 0.0 (nothing alike) to 1.0 (equal). */
    public abstract float getSimilarity(String string1, String string2);
}
