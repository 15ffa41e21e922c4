/*
 * Selects the x for which x^power lies in the target relation. create handles powers 0 and 1
 * without building an instance. Otherwise the power fixes source and extra, toInner raises query
 * pieces to the power, and fromInner takes roots of the target's pieces. For even powers,
 * splitPreimage also adds the mirrored negative piece.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class PowerTransform extends MonotoneTransform {
    private final double power;

    public static IntervalRelation create(IntervalRelation target, double power) {
        if (power==0) {
            // x^0 is 1 for every x, so the whole line qualifies when the target holds 1; otherwise
            // the answer is the point 0.
            if (target.contains(Interval.point(1))) {
                return AllReals.INSTANCE;
            } else {
                return Interval.point(0);
            }
        } else if (power==1) {
            return target;
        } else {
            return new PowerTransform(target, power);
        }
    }

    private PowerTransform(IntervalRelation target, double power) {
        // domainFor and rangeFor are static because they run inside the super call, before power
        // is assigned.
        super(target, domainFor(power), rangeFor(power));
        if (power<=0)
            throw new IllegalArgumentException("Power should be >0 but got "+power);
        this.power = power;
    }

    /**
     * Positive integer powers apply on all reals, while positive fractional powers apply only from
     * 0 up.
     */
    private static IntervalRelation domainFor(double power) {
        if (isInteger(power)) {
            if (power>0) {
                return AllReals.INSTANCE;
            } else {
                return UnionPreimage.unionOf(Interval.lessThan(0), Interval.greaterThan(0));
            }
        } else {
            if (power>0) {
                return Interval.atLeast(0);
            } else {
                return Interval.greaterThan(0);
            }
        }
    }

    /**
     * This becomes extra: positive fractional powers always add every negative x, and positive
     * integer powers add nothing.
     */
    private static IntervalRelation rangeFor(double power) {
        if (isInteger(power)) {
            if (power>0) {
                return EmptySet.EMPTY;
            } else {
                return Interval.point(0);
            }
        } else {
            if (power>0) {
                return Interval.lessThan(0);
            } else {
                return Interval.atMost(0);
            }
        }
    }

    protected Interval[] splitPreimage(Domain domain) {
        if (isEvenInteger(power)) {
            // With power 2, the target piece [1, 4] gives [1, 2] and its negation [-2, -1]. Both
            // are later clipped to the queried piece.
            Interval positivePreimage = fromInner(domain);
            return new Interval[] {
                    positivePreimage,
                    positivePreimage.negate()
            };
        } else {
            return super.splitPreimage(domain);
        }
    }

    protected Interval fromInner(Domain domain) {
        Interval i = (Interval) domain;
        if (power>0) {
            // Odd roots keep sign and order: [-8, 27] with power 3 gives [-2, 3].
            if (isOddInteger(power)) {
                return new Interval(
                    signedRoot(i.getLeft(), power), signedRoot(i.getRight(), power),
                    i.isLeftOpen(), i.isRightOpen());
            } else {
                // Other roots need non-negative input, so the piece is first cut to [0, ∞): [-1,
                // 4] with power 2 gives [0, 2].
                Interval nonneg = i.intersect(Interval.atLeast(0));
                return new Interval(
                        Math.pow(nonneg.getLeft(), 1/power), Math.pow(nonneg.getRight(), 1/power),
                        nonneg.isLeftOpen(), nonneg.isRightOpen());

            }
        } else {
            if (isOddInteger(power)) {
                return new Interval(
                        signedRoot(i.getRight(), power), signedRoot(i.getLeft(), power),
                        i.isRightOpen(), i.isLeftOpen());
            } else {
                return new Interval(
                        Math.pow(i.getRight(), 1/power), Math.pow(i.getLeft(), 1/power),
                        i.isRightOpen(), i.isLeftOpen());
            }
        }
    }

    /**
     * Math.pow of a negative base with a fractional exponent is NaN, so for odd powers the root of
     * -x is taken and then negated: -8 with power 3 gives -2.
     */
    private double signedRoot(double x, double power) {
        if (x<0 && isOddInteger(power)) {
            return -Math.pow(-x, 1/power);
        } else {
            return Math.pow(x, 1/power);
        }
    }

    protected Interval toInner(Domain domain) {
        Interval i = (Interval) domain;
        double pLeft = Math.pow(i.getLeft(), power);
        double pRight = Math.pow(i.getRight(), power);
        if (isEvenInteger(power)) {
            if (power>0) {
                // For an even power, a piece that contains 0 gets a closed bottom at 0, and its
                // top comes from the end with the larger power, keeping that end's openness: [-3,
                // 2) gives [0, 9]. On a tie, the top is open only if both ends are open.
                if (i.containsValue(0)) {
                    if (pRight>pLeft) {
                        return new Interval(
                                0, pRight, false, i.isRightOpen());
                    } else if (pLeft>pRight) {
                        return new Interval(
                                0, pLeft, false, i.isLeftOpen());
                    } else {
                        boolean isOpen = i.isLeftOpen() && i.isRightOpen();
                        return new Interval(0, pLeft, false, isOpen);
                    }
                } else {
                    // Without 0, the powers only need ordering: [-3, -2] gives [4, 9], with the
                    // ends and flags swapped.
                    if (pRight>=pLeft) {
                        return new Interval(pLeft, pRight, i.isLeftOpen(), i.isRightOpen());
                    } else {
                        return new Interval(pRight, pLeft, i.isRightOpen(), i.isLeftOpen());
                    }
                }
            } else {
                if (i.containsValue(0)) {
                    if (pRight>pLeft) {
                        return new Interval(
                                pLeft, Double.POSITIVE_INFINITY, i.isLeftOpen(), true);
                    } else if (pLeft>pRight) {
                        return new Interval(
                                pRight, Double.POSITIVE_INFINITY, i.isRightOpen(), true);
                    } else {
                        boolean isOpen = i.isLeftOpen() && i.isRightOpen();
                        return new Interval(pLeft, Double.POSITIVE_INFINITY, isOpen, true);
                    }
                } else {
                    if (pRight>=pLeft) {
                        return new Interval(pLeft, pRight, i.isLeftOpen(), i.isRightOpen());
                    } else {
                        return new Interval(pRight, pLeft, i.isRightOpen(), i.isLeftOpen());
                    }
                }
            }
        } else {
            // Odd and fractional positive powers are increasing, so the ends keep their order:
            // [-2, 3] with power 3 gives [-8, 27].
            if (power>0) {
                return new Interval(pLeft, pRight, i.isLeftOpen(), i.isRightOpen());
            } else {
                return new Interval(pRight, pLeft, i.isRightOpen(), i.isLeftOpen());
            }
        }
    }

    private static boolean isOddInteger(double p) {
        if (!isInteger(p)) return false;
        return ((int) p)%2==1;
    }

    private static boolean isEvenInteger(double p) {
        if (!isInteger(p)) return false;
        return ((int) p)%2==0;
    }

    /**
     * A double counts as an integer when floor leaves it unchanged, so 2.0 counts and 2.5 does
     * not.
     */
    private static boolean isInteger(double p) {
        return Math.floor(p)==p;
    }
}
