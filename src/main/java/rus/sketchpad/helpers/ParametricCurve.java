package rus.sketchpad.helpers;

import rus.sketchpad.model.Vector2D;

public interface ParametricCurve {

    /**
     * Tells which form vector(t) follows, so t means x, phi, y or a free parameter.
     */
    public enum Type {
        Y_FROM_X, // y = f(x)
        R_FROM_PHI, // r = p(phi)
        X_FROM_Y, // x = f(y)        
        GENERAL, // x = x(t), y = y(t)
    }

    Type type();

    Vector2D vector(double t);
}
