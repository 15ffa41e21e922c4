/*
 * Base for built-in functions that act as their own metadata and definition, so getMetadata and
 * getDefinition both return this. It supplies defaults that subclasses override: no definitional
 * domain, no argument type information, apply unsupported, a real-line return type and the default
 * analysis result.
 */
package rus.sketchpad.helpers.runtime;

import app.domain.Domain;
import app.domain.Interval;
import app.domain.IntervalDomain;

import app.math.interval.IntervalRelation;

import expressions.Transform;

import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.analyze.util.AnalysisResult;
import rus.sketchpad.helpers.expressions.analyze.util.AnalysisResults;

public abstract class BaseFunction implements Transform, FunctionMetadata, CallableFunction {
  public final FunctionMetadata getMetadata() {
    return this;
  }

  public boolean isDefinitionalDomainSupported() {
    return false;
  }

  public Transform getDefinition() {
    return this;
  }

  public Class getArgumentType(int index) {
    return null; // информации о типе аргумента нет
  }

  public IntervalRelation apply(IntervalRelation arg) {
    throw new UnsupportedOperationException("Not implemented");
  }

  public Domain getReturnType() {
    return IntervalDomain.REAL_LINE;
  }

  public Domain getTranslation() {
    // The translation domain follows getReturnType, so overriding the return type changes both.
    return getReturnType();
  }

  public AnalysisResult analyze(Interval arg) {
    return AnalysisResults.DEFAULT;
  }
}
