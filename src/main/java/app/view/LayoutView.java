/*
 * An abstract box view that surrounds its children with insets supplied by the subclass through
 * computeInsets. checkRequests recalculates the size requirements for both axes, refreshes the
 * insets from the preferred spans, then adds the insets to the spans and rescales the alignment.
 * layoutMajorAxis shifts the X offsets by the left inset, and baselineLayout positions the
 * children around an alignment point inside the insets. The insets field is assigned only by
 * updateInsets, so layout relies on checkRequests having run first.
 */
package app.view;

import java.awt.Insets;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;

@Deprecated
public abstract class LayoutView extends StyledView {

    /**
     * These are the margins to be applied on each side.
     */
    protected Insets insets;

    /**
     * Whether or not the insets need updating.
     */
    protected boolean insetsValid = false;

    /**
     * Variables that are cached to avoid excessive updating of the insets.
     */
    protected float cachedMajor;
    protected float cachedMinor;



    public LayoutView(Element element, int math) {
        super(element, math);
    }

    /**
     * Minimum and maximum both equal the preferred span, so the view is never stretched or shrunk.
     */
    public float getMinimumSpan(int i) {
        return getPreferredSpan(i);
    }

    public float getMaximumSpan(int i) {
        return getPreferredSpan(i);
    }

    /**
     * Sub-class should implement this, size changes invalidate insets.
     */
    protected abstract Insets computeInsets(float i, float j);

    /**
     * In addition to superclass behavior, this passes in the cached left
     * inset information in the offsets array.
     */
    protected void layoutMajorAxis(int i, int j, int[] aint1, int[] aint2) {
        if (j == 0) {
            super.layoutMajorAxis(i, j, aint1, aint2);
        } else
            super.layoutMajorAxis(i, j, aint1, aint2);
        // Children are placed from zero by the superclass and then shifted right by the left
        // inset; only X-axis offsets change.
        applyLeftInset(j, aint1);
    }

    protected void baselineLayout(int size, int i, int[] aint, int[] aint1) {
        // f is the leading inset, f1 the inner span, f2 the distance from the leading inset to the
        // alignment point, and f3 the room left after that point.
        float f = i == 0 ? insets.left : insets.top;
        float f1 = size - f - (i == 0 ? insets.right : insets.bottom);
        float f2 = size * getAlignment(i) - f;
        float f3 = f1 - f2;
        int j = getViewCount();
        for (int k = 0; k < j; k++) {
            View view = getView(k);
            float f4 = view.getAlignment(i);
            float f5;
            if (view.getResizeWeight(i) > 0) {
                float f6 = view.getMinimumSpan(i);
                float f7 = view.getMaximumSpan(i);
                if (f4 == 0.0F)
                    f5 = Math.max(Math.min(f7, f3), f6);
                else if (f4 == 1.0F)
                    f5 = Math.max(Math.min(f7, f2), f6);
                else
                    f5 = Math.max(Math.min(f7, Math.min(f2 / f4, f3 / (1.0F - f4))), f6);
            } else
                f5 = view.getPreferredSpan(i);

            // With size 100, alignment 0.5 and a top inset of 4, f2 is 46. A fixed child of span
            // 20 and alignment 0.5 gets offset 46 - 10 + 4 = 40.
            aint[k] = Math.round(f2 - f5 * f4 + f);
            if (aint[k] < 0 && size > 0)
                ;
            aint1[k] = Math.round(f5);
        }
    }

    protected void checkRequests(int i) {
        if (i != 0 && i != 1)
            throw new IllegalArgumentException("Invalid axis: " + i);
        if (!majorReqValid) {
            majorRequest = calculateMajorAxisRequirements(getAxis(), majorRequest);
        }
        if (!minorReqValid) {
            minorRequest = calculateMinorAxisRequirements(0 != getAxis() ? 0 : 1, minorRequest);
        }
        SizeRequirements ma = 0 == getAxis() ? majorRequest : minorRequest;
        SizeRequirements mi = 0 == getAxis() ? minorRequest : majorRequest;
        // Insets are recomputed from the preferred spans before the spans are padded, so
        // computeInsets sees the size of the content alone.
        if (!majorReqValid || !minorReqValid)
            updateInsets(ma.preferred, mi.preferred);
        // Padding is added only to requirements just recalculated, which is why the valid flags
        // are set only at the end; cached requests would otherwise be padded twice. For example,
        // preferred 20, alignment 0.5 and insets left 4, right 0 give preferred 24 and alignment
        // 14 / 24, about 0.583.
        if (!minorReqValid && 1 == getAxis() || !majorReqValid && 0 == getAxis()) {
            int l = insets.left + insets.right;
            ma.preferred += l;
            ma.minimum += l;
            ma.maximum += l;
            ma.alignment = (ma.preferred - l) * ma.alignment + insets.left;
            ma.alignment /= ma.preferred;
        }
        if (!majorReqValid && 1 == getAxis() || !minorReqValid && 0 == getAxis()) {
            int k = insets.top + insets.bottom;
            mi.minimum += k;
            mi.preferred += k;
            mi.maximum += k;
            mi.alignment = (mi.preferred - k) * mi.alignment + insets.top;
            mi.alignment /= mi.preferred;
        }
        minorReqValid = true;
        majorReqValid = true;
    }

    protected void applyLeftInset(int axis, int[] offsets) {
        if (0 == axis) {
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] += insets.left;
            }
        }
    }

    /**
     * Changes the insets if needed. This is called prior to any layout
     * or requirements calulations.
     */
    protected void updateInsets(float major, float minor) {
        // computeInsets runs again only when a preferred span has changed or the insets were
        // marked invalid.
        if (cachedMinor != minor || cachedMajor != major)
            insetsValid = false;
        if (!insetsValid) {
            insets = computeInsets(major, minor);
            cachedMinor = minor;
            cachedMajor = major;
            insetsValid = true;
        }
    }
}
