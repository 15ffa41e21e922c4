package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Shared analysis results.
 */
public final class AnalysisResults {

    /**
     * Nothing special known: no distinguished values.
     */
    public static final AnalysisResult DEFAULT = PointSetConstants.DEFAULT;

    private AnalysisResults() {
    }
}
