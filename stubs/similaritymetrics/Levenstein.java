// Stand-in for SimMetrics' similaritymetrics.Levenstein: hands the work on to
// simmetrics-core's Levenshtein metric.
package similaritymetrics;

import api.AbstractStringMetric;

import org.simmetrics.metrics.Levenshtein;

public class Levenstein extends AbstractStringMetric {

    private final Levenshtein metric = new Levenshtein();

    public float getSimilarity(String string1, String string2) {
        return metric.compare(string1, string2);
    }
}
