/*
 * Binary operators of the expression language. Each constant carries its source symbol, MathML and
 * JavaScript spellings, a commutativity flag and its own apply body. The enum acts as its own
 * FunctionMetadata and CallableFunction: eval forwards the first two arguments to apply, getArity
 * is always 2 and getMetadata returns the constant itself. fromSymbol maps text to a constant by
 * exact match, and priority ranks the constants into five precedence levels.
 */
package rus.sketchpad.helpers.expressions;

import java.util.EnumSet;

import app.domain.Domain;
import app.domain.Interval;
import expressions.Transform;
import rus.sketchpad.helpers.expressions.analyze.util.Hints;

public enum Operator implements FunctionMetadata, CallableFunction {
    // I. Arithmetic operations
    PLUS("+", true) {
        public Object apply(Object x, Object y) {
            return toDouble(x) + toDouble(y);
        }

        // The index is ignored: both operands of each operator share one declared type.
        public Class getArgumentType(int index) {
            return Number.class;
        }
    },
    /**
     * The MathML spelling is an entity, the JavaScript spelling a plain minus.
     */
    MINUS("-", "&minus;", "-", false) {
        public Object apply(Object x, Object y) {
            return toDouble(x) - toDouble(y);
        }

        public Class getArgumentType(int index) {
            return Number.class;
        }
    },
    MUL("*", true) {
        public Object apply(Object x, Object y) {
            return toDouble(x) * toDouble(y);
        }

        public Class getArgumentType(int index) {
            return Number.class;
        }
    },
    DIV("/", false) {
        // Double division, so 1 / 0 gives Infinity and 0 / 0 gives NaN instead of throwing.
        public Object apply(Object x, Object y) {
            return toDouble(x) / toDouble(y);
        }

        public Class getArgumentType(int index) {
            return Number.class;
        }
    },
    MOD("%", "mod", "%", false) {
        // Java's double remainder takes the sign of the left operand: -7 % 3 gives -1.0.
        public Object apply(Object x, Object y) {
            return toDouble(x) % toDouble(y);
        }

        public Class getArgumentType(int index) {
            return Number.class;
        }
    },
    /**
     * Its JavaScript spelling is a function name, Math.pow, not an infix symbol, and its MathML
     * spelling is the msup element tag.
     */
    POW("^", "<msup>", "Math.pow", false) {
        public Object apply(Object x, Object y) {
            return Math.pow(toDouble(x), toDouble(y));
        }

        public Class getArgumentType(int index) {
            return Number.class;
        }
    },

    // II. Relations
    EQUALS("=", true) {
        public Object apply(Object leftOperand, Object rightOperand) {
            // Uses Object.equals, so operand types must match: Double 2.0 and Integer 2 compare
            // unequal, and a null left operand throws NullPointerException.
            return leftOperand.equals(rightOperand);
        }

        public Class getArgumentType(int index) {
            return Object.class;
        }
    },
    NOT_EQUALS("!=", true) {
        public Object apply(Object leftOperand, Object rightOperand) {
            return !leftOperand.equals(rightOperand);
        }

        public Class getArgumentType(int index) {
            return Object.class;
        }
    },

    GREATER(">", "&gt;", ">", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            // Casts the left operand to Comparable; the right must be a type its compareTo
            // accepts, so comparing Double 2.0 with Integer 1 throws ClassCastException.
            return ((Comparable) leftOperand).compareTo(rightOperand) > 0;
        }

        public Class getArgumentType(int index) {
            return Comparable.class;
        }
    },
    LESS("<", "&lt;", "<", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            return ((Comparable) leftOperand).compareTo(rightOperand) < 0;
        }

        public Class getArgumentType(int index) {
            return Comparable.class;
        }
    },

    GREATER_OR_EQUALS(">=", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            return ((Comparable) leftOperand).compareTo(rightOperand) >= 0;
        }

        public Class getArgumentType(int index) {
            return Comparable.class;
        }
    },
    LESS_OR_EQUALS("<=", "&lt;=", "<=", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            return ((Comparable) leftOperand).compareTo(rightOperand) <= 0;
        }

        public Class getArgumentType(int index) {
            return Comparable.class;
        }
    },

    // III. Logical operations
    AND("&", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            // Operands are coerced by toBoolean, so AND of 2 and 0.5 is true while AND of -1 and
            // true is false.
            return toBoolean(leftOperand) && toBoolean(rightOperand);
        }

        public Class getArgumentType(int index) {
            return Boolean.class;
        }
    },
    OR("|", false) {
        public Object apply(Object leftOperand, Object rightOperand) {
            return toBoolean(leftOperand) || toBoolean(rightOperand);
        }

        public Class getArgumentType(int index) {
            return Boolean.class;
        }
    };


    /**
     * Supplied per constant: PLUS, MUL, EQUALS and NOT_EQUALS set it, and the others leave it
     * false.
     */
    private final boolean commutative;
    private final String op;

    /**
     * Short form for constants whose source symbol is also their MathML and JavaScript spelling;
     * PLUS, for example, uses + for all three.
     */
    Operator(String op, boolean commutative) {
        this(op, op, op, commutative);
    }

    Operator(String op, String mathML, String javaScript, boolean commutative) {
        this.op = op;
        this.mathML = mathML;
        this.javaScript = javaScript;
        this.commutative = commutative;
    }

    public String getOp() {
        return op;
    }

    private final String mathML;

    public String getMathML() {
        if (mathML == null) {
            throw new UnsupportedOperationException("This operator can't be converted to MathML");
        }

        return mathML;
    }

    private final String javaScript;

    public String getJavaScript() {
        if (javaScript == null) {
            throw new UnsupportedOperationException("This operator can't be converted to JavaScript");
        }

        return javaScript;
    }

    /**
     * Exact, case-sensitive comparison of the source symbol; a null argument never matches.
     */
    public boolean match(String op) {
        return this.op.equals(op);
    }

    public boolean isCommutative() {
        return commutative;
    }

    /**
     * Scans constants in declaration order and returns the first match; since no two constants
     * share a symbol, "<=" resolves to LESS_OR_EQUALS, not LESS. Unknown text throws
     * IllegalArgumentException.
     */
    public static Operator fromSymbol(String symbol) {
        for (Operator operator : values())
            if (operator.match(symbol))
                return operator;

        throw new IllegalArgumentException("Unknown operator:" + symbol);
    }

    /**
     * Both aliases delegate to fromSymbol and behave identically.
     */
    public static Operator fromOp(String op) {
        return fromSymbol(op);
    }

    public static Operator byOp(String op) {
        return fromSymbol(op);
    }

    /**
     * Raw EnumSets used only by priority to group the constants into precedence levels.
     */
    private static final EnumSet logicalOperators = EnumSet.of(AND, OR);
    private static final EnumSet comparisonOperators = EnumSet.of(EQUALS, NOT_EQUALS, GREATER, LESS, GREATER_OR_EQUALS, LESS_OR_EQUALS);
    private static final EnumSet additiveOperators = EnumSet.of(PLUS, MINUS);
    private static final EnumSet multiplicativeOperators = EnumSet.of(DIV, MUL, MOD);
    private static final EnumSet powerOperators = EnumSet.of(POW);

    /**
     * Higher numbers bind tighter: in a + b * c, MUL at 3 outranks PLUS at 2, and in a < b & c the
     * comparison at 1 outranks AND at 0. Every constant belongs to one set, so the final throw is
     * reached only for null.
     */
    public static int priority(Operator operator) {
        if (logicalOperators.contains(operator)) return 0;
        if (comparisonOperators.contains(operator)) return 1;
        if (additiveOperators.contains(operator)) return 2;
        if (multiplicativeOperators.contains(operator)) return 3;
        if (powerOperators.contains(operator)) return 4;
        throw new IllegalArgumentException("Unknown priority:" + operator);
    }

    /**
     * Any non-Number, including null and Boolean, becomes NaN, which then spreads into the
     * arithmetic result.
     */
    private static double toDouble(Object x) {
        if (x instanceof Number) {
            return ((Number) x).doubleValue();
        }

        return Double.NaN;
    }

    /**
     * Booleans pass through; numbers are true only when strictly positive, so 0, -1 and NaN are
     * false, and any other value, including null, is false.
     */
    private static boolean toBoolean(Object x) {
        if (x instanceof Boolean) {
            return (Boolean) x;
        }

        if (x instanceof Number) {
            return ((Number) x).doubleValue() > 0;
        }

        return false;
    }

    /**
     * Only the first two arguments are used; fewer than two throws ArrayIndexOutOfBoundsException,
     * and extra ones are ignored.
     */
    public Object eval(Object... args) {
        return apply(args[0], args[1]);
    }

    /**
     * Each constant supplies this body; operands arrive as plain Objects and each body does its
     * own coercion or casting.
     */
    public abstract Object apply(Object leftOperand, Object rightOperand);

    public int getArity() {
        return 2;
    }

    public boolean isDefinitionalDomainSupported() {
        return false;
    }

    public Transform getDefinition() {
        return null;
    }

    /**
     * Operators have no value domain here; together with analyze below, this throw makes the
     * inherited getDomain and getRestriction defaults fail for every operator.
     */
    public Domain getTranslation() {
        throw new IllegalStateException("Should not get here!");
    }

    public Hints analyze(Interval interval) {
        throw new IllegalStateException("Should not get here!");
    }

    /**
     * The constant is its own metadata, so a caller holding it as a CallableFunction reaches arity
     * and argument types through the same object.
     */
    public FunctionMetadata getMetadata() {
        return this;
    }

}
