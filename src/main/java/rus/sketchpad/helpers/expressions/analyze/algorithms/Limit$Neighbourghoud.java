package rus.sketchpad.helpers.expressions.analyze.algorithms;

/**
 * Specifies which neighbourhood of a limiting point is used
 * by the algorithms.
 * 
 */
public enum Limit$Neighbourghoud {
    /**
     * Limiting point is the left end of an interval.
     */
    LEFT, 
    /**
     * Limiting point is the right end of an interval.
     */
    RIGHT, 
    /**
     * Both sides of the limiting point.
     */
    TWO_SIDED, 
    /**
     * Limiting point is an exact point.
     */
    PT
}
