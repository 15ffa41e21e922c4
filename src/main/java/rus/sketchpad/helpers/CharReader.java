/*
 * Forward-moving cursor over a CharSequence for hand-written parsing. It peeks at or reads single
 * characters, tests literal prefixes or regular expressions at the current position, consumes
 * regex matches and skips ahead. Patterns are matched with lookingAt on the subsequence from the
 * position, so a match must start exactly there but need not reach the end. Only reset moves the
 * position back.
 */
package rus.sketchpad.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CharReader {
    private final CharSequence source;
    private int pos = 0;

    public CharReader( CharSequence source ) {
        this.source = source;
    }

    public char peek() {
        return peekAt( 0 );
    }

    /**
     * Only the current position is checked against the end; for the shifted index, bounds are left
     * to the sequence's charAt.
     */
    public char peekAt( int shift ) {
        if( isEOF() ) {
            throw new IllegalStateException( "EOF reached" );
        }
        return source.charAt( pos + shift );
    }

    public char get() {
        // The finally block advances the position after the character is read; it also runs when
        // peek throws at end of input.
        try {
            return peek();
        } finally {
            ++pos;
        }
    }

    public boolean startsWith( String str ) {
        final int len = str.length();
        // The length check keeps peekAt inside the sequence, and an empty string always matches.
        if( pos + len > source.length() ) {
            return false;
        }
        for( int i = 0; i < len; i++ ) {
            final char c = str.charAt( i );
            if( peekAt( i ) != c ) {
                return false;
            }
        }
        return true;
    }

    public boolean matches( Pattern pattern ) {
        return pattern.matcher( source.subSequence( pos, source.length() ) ).lookingAt();
    }

    /**
     * @param pattern pattern
     * @return matched string
     */
    public String consume( Pattern pattern ) {
        final Matcher m = pattern.matcher( source.subSequence( pos, source.length() ) );
        if( !m.lookingAt() ) {
            throw new IllegalStateException( remaining() + " is not matched over " + pattern );
        }
        // m.end() is relative to the subsequence, so it is added to pos: at position 3, a match of
        // "ab" moves pos to 5. A zero-length match leaves the position unchanged.
        pos += m.end();
        return m.group();
    }

    public void advance() {
        ++pos;
    }

    public void advance( int skip ) {
        // Unlike advance(), a skip of zero or less is rejected.
        if( skip <= 0 ) {
            throw new IllegalArgumentException( "Skip should be > 0 but got " + skip );
        }
        this.pos += skip;
    }

    public int getPosition() {
        return pos;
    }

    public boolean isEOF() {
        return isEOFAfter( 0 );
    }

    public boolean isEOFAfter( int skip ) {
        // True when fewer than skip+1 characters remain: with length 5 and pos 3, isEOFAfter(1) is
        // false and isEOFAfter(2) is true.
        return pos + skip >= source.length();
    }

    public String remaining() {
        return source.subSequence( pos, source.length() ).toString();
    }

    public String toString() {
        return '{' + remaining() + '}';
    }

    /**
     * current, matchesAt and readMatch are aliases of peek, matches and consume.
     */
    public char current() {
        return peek();
    }

    public boolean matchesAt( Pattern pattern ) {
        return matches( pattern );
    }

    public String readMatch( Pattern pattern ) {
        return consume( pattern );
    }

    public String getText() {
        return source.toString();
    }

    public void reset() {
        pos = 0;
    }
}
