/*
 * Unit tests for CharStream's cursor operations on one fixed input: peek and get, advance, left
 * and anchored regex matching. Every test starts from position zero because setUp resets the
 * shared stream.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.util.regex.Pattern;

import junit.framework.TestCase;

public class CharStreamTest extends TestCase {

    private CharStream stream = new CharStream("abc + 123 + vtr23423(2, x) ");

    @Override
    protected void setUp() {
        stream.reset();
    }

    public void testPeek() {
        assertEquals(stream.getPosition(), 0);
        assertEquals(stream.peek(), 'a');
        // get returns the same character as peek and then moves one position.
        assertEquals(stream.get(), 'a');
        assertEquals(stream.getPosition(), 1);
        assertEquals(stream.peek(), 'b');
        assertEquals(stream.get(), 'b');
        assertEquals(stream.getPosition(), 2);
        assertEquals(stream.peek(), 'c');
        assertEquals(stream.get(), 'c');
        assertEquals(stream.getPosition(), 3);
    }

    public void testAdvance() {
        assertEquals(stream.getPosition(), 0);
        assertEquals(stream.peek(), 'a');
        stream.advance();
        assertEquals(stream.getPosition(), 1);
        assertEquals(stream.peek(), 'b');
        stream.advance();
        assertEquals(stream.getPosition(), 2);
        assertEquals(stream.peek(), 'c');
        stream.advance();
        assertEquals(stream.getPosition(), 3);
        assertEquals(stream.peek(), ' ');
        stream.advance();
        assertEquals(stream.getPosition(), 4);
        assertEquals(stream.peek(), '+');
    }

    public void testLeft() {
        stream.advance();
        assertEquals(stream.left(), "abc + 123 + vtr23423(2, x) ".substring(1));
        stream.advance();
        assertEquals(stream.left(), "abc + 123 + vtr23423(2, x) ".substring(2));
        // From position 2, advancing 10 reaches 12, so left is the text from index 12.
        stream.advance(10);
        assertEquals(stream.left(), "abc + 123 + vtr23423(2, x) ".substring(12));
    }

    public void testMatches() {
        Pattern numLit = Pattern.compile("\\d+");
        // From position 0 this pattern matches 'abc' and stops at the space, as the first
        // assertion expects.
        Pattern identifier = Pattern.compile("\\w\\p{LD}+");

        assertEquals(stream.matches(identifier), "abc + 123 + vtr23423(2, x) ".substring(0, 3));
        assertEquals(stream.peek(), "abc + 123 + vtr23423(2, x) ".charAt(3));
        assertEquals(stream.getPosition(), 3);
        // matches left the position at 3; skipping ' + ' lands on index 6, where numLit takes
        // '123'.
        stream.advance(3);
        assertEquals(stream.peek(), "abc + 123 + vtr23423(2, x) ".charAt(6));
        assertEquals(stream.matches(numLit), "abc + 123 + vtr23423(2, x) ".substring(6, 9));
    }


}
