package app.domain;

import rus.sketchpad.helpers.expressions.analyze.util.Enumerable;

/**
 * The domain is enumerated as a sequence of intervals.
 */
public interface Domain extends Enumerable { }
