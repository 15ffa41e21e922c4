/*
 * Cursor over a character sequence that the tokenizer reads from. peek looks ahead without moving,
 * get and advance move forward, and matches consumes a regex match anchored at the current
 * position. The position only grows until reset sets it back to zero.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CharStream {

    private final CharSequence seq;

    private int pos = 0;

    public CharStream(CharSequence charSeq) {
        this.seq = charSeq;
    }

    public char peek() {
        return peek(0);
    }

    /**
     * Only the current position is checked for end of input, so a positive offset past the end
     * reaches charAt instead.
     */
    public char peek(int offset) {
        if (isEOF()) throw new IllegalStateException("EOF reached");
        return seq.charAt(pos + offset);
    }

    public char get() {
        try {
            return peek();
        } finally  {
            this.pos ++;
        }
    }

    public boolean startsWith(String string) {
        int len = string.length();
        if  (pos + len > seq.length()) return false;
        for(int i = 0; i < len; i++) {
            char ch = string.charAt(i);
            if (peek(i) != ch) return false;
        }
        return true;
    }

    public String matches(Pattern pattern) {
        // lookingAt anchors the match at the current position; matcher.end is relative to that
        // subsequence, so '123 +' read from 0 moves the position to 3.
        Matcher matcher = pattern.matcher(seq.subSequence(pos, seq.length()));
        if (!matcher.lookingAt()) {
            ParseException.unexpected(pattern.toString(), left(), pos);
        }
        pos += matcher.end();
        return matcher.group();
    }

    public void advance() {
        this.pos ++;
    }

    public void advance(int skip) {
        if (skip <= 0) throw new IllegalArgumentException("Skip should be > 0 but got " + skip);
        this.pos+= skip;
    }

    public int getPosition() {
        return pos;
    }

    public boolean isEOF() {
        return isEOF(0);
    }

    public boolean isEOF(int skip) {
        return this.pos + skip >= this.seq.length();
    }

    public String left() {
        return seq.subSequence(pos, seq.length()).toString();
    }

    public String toString() {
        return "{" + left() + "}";
    }

    public void reset() {
        this.pos = 0;
    }
}
