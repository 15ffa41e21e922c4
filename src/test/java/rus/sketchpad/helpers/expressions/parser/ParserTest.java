/*
 * Unit tests for the lexical Parser. Each helper builds a fresh parser over one input. It then
 * either checks token-type prediction through peekTokenType or calls one of the package-level
 * parse methods directly, asserting how much input was consumed and what content the token holds.
 */
package rus.sketchpad.helpers.expressions.parser;

import junit.framework.TestCase;

public class ParserTest extends TestCase {

    private Parser create(String toParse) {
        Parser parser = new Parser();
        parser.reset(toParse);
        return parser;
    }

    /**
     * Uses the separator constructor, so only that one character may split the fraction.
     */
    private Parser create(String toParse, char separator) {
        Parser parser = new Parser(separator);
        parser.reset(toParse);
        return parser;
    }

    /**
     * Passes only when the whole input is one number: peekTokenType must predict NUMBER,
     * parseNumber must leave the stream at EOF, and the token text must equal the input without
     * surrounding blanks.
     */
    private void checkNumber(String toParse, char separator) {
        Parser parser = create(toParse, separator);
        // pre condition
        assertEquals(parser.peekTokenType(), Token.NUMBER);
        Token t = parser.parseNumber();

        assertTrue(parser.isEOF());
        assertEquals(t.getContent(), toParse.trim());

    }

    /**
     * Accepts either outcome for a non-number: a different token type, as 'x123' gives IDENTIFIER,
     * or a ParseException from peekTokenType, as '.123' raises because '.' starts no token.
     */
    private void checkNotNumber(String toParse, char separator) {
        Parser parser = create(toParse, separator);
        try {// precondition
            assertFalse(parser.peekTokenType() == Token.NUMBER);
        } catch (ParseException pe) {//ok parse exception
        }
    }

    /**
     * Calls parseNumber without peeking first and requires that some input is left over
     * afterwards.
     */
    private void checkNotOnlyNumber(String toParse, char separator) {
        Parser parser = create(toParse, separator);
        parser.parseNumber();
        assertFalse(parser.isEOF());
    }

    public void testParseNumbers() {
        checkNumber("7", '.');
        checkNumber("16578", '.');
        checkNumber("145764.278546", '.');
        checkNumber("145764,278546", ',');

        checkNumber("035632", '.');

        checkNumber("12312e43523", '.');

        checkNumber("12.454e-435", '.');
        checkNumber("12,454e-435", ',');
        checkNumber("12.454e+76", '.');
        checkNumber("12,454e+76", ',');
        checkNumber("12.454E+76", '.');
        checkNumber("12,454E+76", ',');
        checkNumber("12E-76", '.');

        // With '.' as separator the match stops before the comma, so '123' is read and ',5675'
        // remains.
        checkNotOnlyNumber("123,5675", '.');
        checkNotOnlyNumber("123x", '.');

        checkNotNumber("x123", '.');
        checkNotNumber(".123", '.');
        checkNotNumber(",123", ',');
        // A separator must be followed by digits, so '012.' yields '012' and leaves the dot
        // unread.
        checkNotOnlyNumber("012.", '.');
        checkNotOnlyNumber("012,", ',');
    }
    //*********************************************

    private void checkIdentifier(String identifier) {
        // parseIdentifier does not skip leading blanks, so the inputs here start directly with the
        // identifier.
        Parser stream = create(identifier);
        Token tk = stream.parseIdentifier();
        assertTrue("<EOF> expected for ID " + identifier, stream.isEOF());
        assertEquals(tk.getContent(), identifier.trim());
    }

    private void checkNotIdentifier(String identifier) {
        Parser parser = create(identifier);
        assertFalse(parser.peekTokenType() == Token.IDENTIFIER);
    }

    /** identifier есть, но не только он */
    private void checkNotOnlyIdentifier(String identifier) {
        Parser stream = create(identifier);
        stream.parseIdentifier();
        assertFalse(stream.isEOF());
    }

    public void testParseIdentifiers() {
        checkIdentifier("A");
        checkIdentifier("aAvdFsd");
        checkIdentifier("a145764");
        checkIdentifier("$245s$d_Afsad");
        checkIdentifier("_sdfsd_ASdf34534");

        // The identifier pattern stops at '.', so 's' is read and '.sdfsd' remains.
        checkNotOnlyIdentifier("s.sdfsd");
        checkNotIdentifier("0asd");
    }

    /**
     * peekTokenType skips leading whitespace and comments first, so an operator after spaces, tabs
     * and newlines still reports OPERATOR.
     */
    private void checkTokenType(String input, int expectedType) {
        Parser stream = create(input);
        assertEquals(stream.peekTokenType(), expectedType);
    }

    public void testTokenType() {
        checkTokenType("a", Token.IDENTIFIER);
        checkTokenType(" Я", Token.IDENTIFIER);
        checkTokenType("_", Token.IDENTIFIER);
        checkTokenType("\t $", Token.IDENTIFIER);
        checkTokenType("\n1", Token.NUMBER);
        checkTokenType("\n9", Token.NUMBER);
        checkTokenType(";", Token.ARGS_DELIMITER);
        checkTokenType("\r(", Token.LEFT_BRACKET);
        checkTokenType(")", Token.RIGHT_BRACKET);
        checkTokenType(" \t \n \r +", Token.OPERATOR);
        checkTokenType("-", Token.OPERATOR);
        checkTokenType("*", Token.OPERATOR);
        checkTokenType("/", Token.OPERATOR);
        checkTokenType("%", Token.OPERATOR);
        checkTokenType("^", Token.OPERATOR);
        checkTokenType("\"", Token.STRING);
    }

    /**
     * peekTokenType skips the leading space before parseString runs, and the expected content
     * drops the first and last characters of the trimmed input; e.g. ' "s d fs adf"' gives 's d fs
     * adf'.
     */
    private void checkStringLiteral(String str) {
        Parser stream = create(str);
        assertEquals(stream.peekTokenType(), Token.STRING);
        Token tk = stream.parseString();
        assertTrue("<EOF> expected for String " + str, stream.isEOF());
        final String actual = str.trim();
        assertEquals(tk.getContent(), actual.substring(1, actual.length() - 1));
    }

    public void testParseString() {
        checkStringLiteral("\"sdfsadf\"");
        checkStringLiteral(" \"s d fs adf\"");
        checkStringLiteral("\"здесь был вася\"");
        checkStringLiteral("\"'''\"");
    }

    //*********************************************
    private void checkComment(String comment) {
        Parser stream = create(comment);
        Token tk = stream.parseComment();
        assertTrue("<EOF> expected for Comment " + comment, stream.isEOF());
        final String actual = comment.trim();
        assertEquals(tk.getContent(), actual.substring(2, actual.length() - 2));
    }

    public void testParseComment() {
        checkComment("/**/");
        // A lone '*' or '/' inside the body does not end the comment; only the two-character
        // closing marker does.
        checkComment("/*asfda*asdsa/asda" + "вася" + "*/");
        checkComment("/* asfda * asdsa / asda " + "вася" + " */");
    }

}
