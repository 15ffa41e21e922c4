/*
 * Builds the text of a cubic polynomial from four coefficients entered in
 * PolynomCoefficientsDialog and hands it to ScriptTemplateFrameStep through getTemplate. When the
 * step machine finishes, the dialog opens with all zeros. OK stores the coefficients and continues
 * to the superclass's enterState; cancel resets and returns without calling it. getTemplate leaves
 * out zero terms and writes an all-zero polynomial as 0.
 */
package rus.sketchpad.control.impl.controllers.templates;

import app.UiUtils;

import java.util.Locale;

public class PolynomTemplate extends ScriptTemplateFrameStep {
    private double cubicCoeff;
    private double quadraticCoeff;
    private double linearCoeff;
    private double constantCoeff;

    public PolynomTemplate(String uid, String undoDescription, String rollout, String rollback) {
        super(uid, undoDescription, rollout, rollback, null);
    }

    @Override
    protected void enterState(final Object state) {
        if (isFinished()) {
            PolynomCoefficientsDialog d = new PolynomCoefficientsDialog(UiUtils.getRootFrame());
            d.setData(new double[]{0, 0, 0, 0});
            d.setVisible(true);

            if (d.wasOkPressed()) {
                // The dialog returns values in a, b, c, d order, which map to the cubic,
                // quadratic, linear and constant coefficients.
                double[] data = d.getData();
                cubicCoeff = data[0];
                quadraticCoeff = data[1];
                linearCoeff = data[2];
                constantCoeff = data[3];
            } else {
                reset();
                return;
            }


        }

        super.enterState(state);
    }

    @Override
    protected String getTemplate() {
        StringBuilder result = new StringBuilder();

        // Each term writes its sign as an operator and its absolute value through format. For
        // example, 2, 0, -3.5, 1 gives "2 * x^3 - 3.500000 * x + 1".
        if (cubicCoeff != 0) {
            if (cubicCoeff < 0) {
                result.append("-");
            }
            result.append(format(cubicCoeff)).append(" * x^3");
        }

        if (quadraticCoeff != 0) {
            if (result.length() > 0 && quadraticCoeff > 0) {
                result.append(" + ");
            } else if (quadraticCoeff < 0) {
                result.append(" - ");
            }
            result.append(format(quadraticCoeff)).append(" * x^2");
        }

        if (linearCoeff != 0) {
            if (result.length() > 0 && linearCoeff > 0) {
                result.append(" + ");
            } else if (linearCoeff < 0) {
                result.append(" - ");
            }
            result.append(format(linearCoeff)).append(" * x");
        }

        // The constant is written even when it is zero if no other term was, so all zeros give
        // "0".
        if (constantCoeff != 0 || result.length() == 0) {
            if (result.length() > 0 && constantCoeff > 0) {
                result.append(" + ");
            } else if (constantCoeff < 0) {
                result.append(" - ");
            }
            result.append(format(constantCoeff));
        }

        return result.toString();
    }

    private String format(double coeff) {
        // Whole numbers print without decimals; other values use %f with Locale.ROOT, giving a dot
        // and six decimal places.
        if (Math.floor(coeff) == coeff) {
            return String.format("%d", Math.abs((long) coeff));
        } else {
            return String.format(Locale.ROOT, "%f", Math.abs(coeff));
        }
    }
}
