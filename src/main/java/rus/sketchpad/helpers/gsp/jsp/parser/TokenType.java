package rus.sketchpad.helpers.gsp.jsp.parser;

import java.util.EnumSet;
import java.util.Set;

/**
 * Type of the token.
 */
public enum TokenType
{
	/**
	 * Token kinds only; the ignorable ones are listed in ignoredTypes below, so a new skippable
	 * kind must be added there too.
	 */
	EOF,
	EOS,
	BLANK,
	DELIMITER,
	NAME,
	OPEN_BRACKET,
	CLOSE_BRACKET,
	OPEN_SQUARE_BRACKET,
	CLOSE_SQUARE_BRACKET,
	NUMBER,
	STRING,
	COMMENT;
	
	/**
	 * Set containing types of tokens which are treated as ignorable (blanks and comments).
	 */
	public static final Set ignoredTypes = EnumSet.of(BLANK, COMMENT);
}
