/*
 * Renames identifiers in JavaScript source. transformSource parses the text with Rhino's Parser
 * into its encoded source string. A SourceTransformer copies that string token by token, replacing
 * each name that is a key of the map with its mapped value, and Rhino then rebuilds indented text
 * from the result. transform appends to the output buffer, so it should run once before getResult;
 * a second call appends a second copy.
 */
package rus.sketchpad.helpers.scripting;

import java.util.Map;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Decompiler;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.UintMap;

/**
 * A utility class just to transform source for some kind of obfuscation.
 * Names are transformed!
 */
public class SourceTransformer {
	private final String source;
	private final StringBuffer output;
	private final Map names;
	
	public SourceTransformer( String source, Map names )
	{
		this.names = names;
		this.source = source;
		this.output = new StringBuffer( source.length() + 20 );
	}
	
	
	/**
	 * Most chars are single tokens copied through addToken. A few codes carry a payload, which the
	 * helpers consume before returning the index after it, so i stays on a token boundary.
	 */
	public void transform() {
		int c;
		int length = source.length();
		for (int i = 0; i < length;) {
			switch (c = source.charAt(i)) {
				
				case 38: /* name */
					addToken(c);				
					i = transformName(i + 1);
					break;
					
				case 39: /* number */
					addToken(c);
					i = transformNumber(i + 1);
					break;
					
				// These two codes are followed by a length-prefixed string that is copied
				// unchanged.
				case 40:
				case 47:
					addToken(c);
					i = transformString(i + 1);
					break;
					
				case 105: /* token followed by one extra char that is copied along */
					addToken(c);
					++i;
					addToken(source.charAt(i));
					++i;
					break;
					
				case 147: /* beyond the last token, copied as is */
					output.append((char) c);
					++i;
					break;
					
				default:
					addToken(c);
					++i;
					break;
			}
		}

	}
	
	private int transformName(int s) {
		int c = source.charAt(s);
		int strlen;
		int i = s + 1;
		// Length prefix: if bit 0x8000 is set, the low 15 bits are the high half and the next char
		// the low half, e.g. 0x8001 then 0x1170 gives 70000. Otherwise the char itself is the
		// length.
		if ((c & 0x8000) != 0) {
			strlen = (c & 0x7FFF) << 16 | source.charAt(i);
			++i;
		} else {
			strlen = c;
		}
		
		String name = source.substring(i, i+strlen);
		if (names.containsKey(name)) {
			name = (String) names.get(name);
		}
		
		// The name, renamed or not, is written with a fresh prefix for its own length.
		appendString(name); /* just do a convertion! */
		return i + strlen;
	}

	private int transformString(int s)
	{
		/* just copy the string */
		
		int c = source.charAt(s);
		int strlen;
		int i = s + 1;
		if ((c & 0x8000) != 0) {
			strlen = (c & 0x7FFF) << 16 | source.charAt(i);
			++i;
		} else {
			strlen = c;
		}
		
		appendString(source.substring(i, i+strlen));
		return i + strlen;		
	}

	private int transformNumber(int s) {
		int upperSource = source.charAt(s);
		output.append((char) upperSource);
		int i = s + 1;
		
		// 'S' is followed by one value char, 'J' or 'D' by four; any other type char throws.
		if (upperSource == 'S') {
			int shortValue = source.charAt(i);
			output.append((char) shortValue);
			i++;
		} else if (upperSource == 'J' || upperSource == 'D') {
			output.append(source.substring(i, i+4));
			i += 4;
		} else {
			throw new RuntimeException();
		}
	
		return i;
	}

	private void addToken(int token) {
		// Only codes 0..146 are accepted here; 147 is appended directly in transform.
		if (!(0 <= token && token <= 146)) {
			throw new IllegalArgumentException();
		}
		output.append((char)token);
	}

	private void appendString(String str) {
		int identifierLength = str.length();
		// Mirrors the prefix read in transformName, e.g. a length of 70000 writes 0x8001 then
		// 0x1170.
		if (identifierLength >= 0x8000) {
			output.append((char)(0x8000 | identifierLength >>> 16));
		}
		
		output.append((char)identifierLength);
		output.append(str);
	}

	public String getResult() {
		return output.toString();
	}

	public static String transformSource(String source, Map names) {

		CompilerEnvirons comp = new CompilerEnvirons();
		comp.setGeneratingSource(true);
		Parser p = new Parser(comp, comp.getErrorReporter());
		p.parse(source, "source", 0);

		String encoded = p.getEncodedSource();

		SourceTransformer transformer = new SourceTransformer(encoded, names);
		transformer.transform();

		String res = transformer.getResult();

		UintMap properties = new UintMap(1);
		properties.put(Decompiler.INITIAL_INDENT_PROP, 4);
		return Decompiler.decompile(res, 0, properties);
	}
}
