/*
 * Traces curves inside set bounds under an iteration cap and returns them as a list.
 */
package app.numeric;

import java.util.List;

import rus.sketchpad.helpers.Range;

public interface CurveFinder {

    void setMaxmimumIterations(int maximumIterations);

    void setBounds(Range[] r);

    List traceCurves(double precision);

}
