/*
 * JUnit 3 tests for Analyzer covering blank handling, comments, number literals and exact
 * reconstruction of the input from the token chain. Two recursive helpers search a parsed tree for
 * a number constant or a variable by visiting every child. The samples table feeds the parse and
 * reconstruct tests.
 */
package rus.sketchpad.helpers.expressions.parser;

import junit.framework.TestCase;

import rus.sketchpad.helpers.expressions.NodeType;

public class AnalyzerTest extends TestCase {

    /**
     * Inputs mix whitespace, signs, exponents, powers, calls, string literals, block comments and
     * non-ASCII identifiers.
     */
    private static final String[] samples = {
             " 1 "
            ," \t+ 2.0 "
            ," \n\n- 1.2e25 \n"
            ," \n\n- 1.2E-25 \n"
            ," \n\n -x \n"
            ," +x \n"
            ," +x \n- y/2^4 \n"
            ," +_A - _y2344532%4 \n"
            ," sin(t /y) * (-z+6)^5"
            ," \"test \u0442\u0435\u0441\u0442\" \n"
            ," +\u0417\u0434\u0435\u0441\u044c\u0411\u044b\u043b\u0412\u0430\u0441\u044f /*\u0442\u0435\u0441\u0442\u0438\u0440\u0443\u0435\u043c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438 * / * */- _\u0410_\u0417\u0434\u0435\u0441\u044c\u0415\u0433\u043e\u0415\u0449\u0435\u041d\u0435\u0411\u044b\u043b\u043e2344532 \n"
            ," +x + 2 * y^3^4E+4 / (-z + 345.123e-5) - 10/x^4"
    };

    private boolean isNumberPresent(Node node, Number value) {
        if (node.getType() == NodeType.NUMBER) {
            // Values are compared as doubles, so a Long 1 matches a parsed 1 and a Double value
            // matches the same number stored as Long.
            return ((Number) node.getValue()).doubleValue() == value.doubleValue();
        }
        for (int i = 0; i < node.childrenCount(); i++) {
            if (isNumberPresent((Node) node.child(i), value)) {
                return true;
            }
        }
        return false;
    }

    private boolean isVariablePresent(Node node, String var) {
        if (node.getType() == NodeType.VARIABLE) {
            return node.getName().equals(var);
        }
        for (int i = 0; i < node.childrenCount(); i++) {
            if (isVariablePresent((Node) node.child(i), var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes as long as parse throws nothing; the trees are not inspected.
     */
    public void testSkipBlanks() {
        Analyzer analyzer = new Analyzer();
        analyzer.parse(" 1 ");
        analyzer.parse("\n1\n\n");
        analyzer.parse("\t \n1\n \t\n ");
    }

    public void testComments() {
        Analyzer analyzer = new Analyzer();
        assertTrue(isNumberPresent(analyzer.parse(" 1 /* */ "), new Long(1)));

        ASTRootNode root = analyzer.parse(" a + b /**/");
        assertTrue(isVariablePresent(root, "a"));
        assertTrue(isVariablePresent(root, "b"));

        root = analyzer.parse(" a + b + /**/c");
        assertTrue(isVariablePresent(root, "a"));
        assertTrue(isVariablePresent(root, "b"));
        assertTrue(isVariablePresent(root, "c"));
    }

    public void testParseNumbers() {
        Analyzer analyzer = new Analyzer();
        // The minus is a separate unary node, so the constant itself is the positive 1.2e25.
        assertTrue(isNumberPresent(analyzer.parse(" \n\n- 1.2e25 \n"), new Double(1.2e25)));
        assertTrue(isNumberPresent(analyzer.parse("1.54654"), new Double(1.54654)));
        // 12545.565E+12 is 1.2545565e16: the decimal point moves four places and the exponent
        // grows from 12 to 16.
        assertTrue(isNumberPresent(analyzer.parse(" 12545.565E+12 "), new Double(1.2545565e16)));
    }


    public void testParse() {
        Analyzer analyzer = new Analyzer();
        for (int i = 0; i < samples.length; i++) {
            analyzer.parse(samples[i]);
        }
    }

    public void testReconstruct() {
        Analyzer analyzer = new Analyzer();
        for (int i = 0; i < samples.length; i++) {
            String sample = samples[i];
            try {
                ASTRootNode root = analyzer.parse(sample);
                StringBuilder buf = new StringBuilder();
                Token token =root.getHead();
                // Tokens from head via next must tile the sample. Each token's span text is
                // appended in order, and the joined text must equal the sample exactly, so no
                // character may be skipped, repeated or out of order.
                while (token != null) {
                    String part = sample.substring(token.getStartPos(), token.getEndPos());
                    // string (4) and comment (9) tokens carry content that differs from their source text
                    if (token.getTokenType() != 4 && token.getTokenType() != 9) {
                        assertEquals(part, token.getContent());
                    }
                    buf.append(part);
                    token = token.next();
                }
                assertEquals(buf.toString(), sample);
            } catch (ParseException e) {
                fail(sample + ":" + e.getMessage());
            }
        }
    }

}
