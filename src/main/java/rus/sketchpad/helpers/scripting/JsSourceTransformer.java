/*
 * Renames identifiers in JavaScript by working on Rhino's encoded source, a string of token chars
 * with inline payloads. transform parses the text, has encode copy that string while swapping each
 * NAME payload found in the map, then has Rhino render the result back to text. Numbers, strings
 * and regular expressions are copied unchanged, so names inside string literals stay as they are.
 */
package rus.sketchpad.helpers.scripting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Decompiler;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ScriptOrFnNode;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.UintMap;

// Переписывает закодированный исходник Rhino, подменяя идентификаторы
public class JsSourceTransformer {
  public static final CompilerEnvirons compilerEnvirons = new CompilerEnvirons();

  private final String encodedSource;
  private final StringBuilder result;
  private final Map/*<String,String>*/ replacements;

  public JsSourceTransformer(String encodedSource, Map replacements) {
    this.replacements = replacements;
    this.encodedSource = encodedSource;
    result = new StringBuilder(encodedSource.length() + 20);
  }

  /**
   * Walks the encoded string once, appending to result, so call it once before getResult; a second
   * call would append a second copy.
   */
  public void encode() {
    int length = encodedSource.length();
    for (int i = 0; i < length; ) {
      char c = encodedSource.charAt(i);

      switch (c) {
        case Token.NAME:
          addToken(c);
          i++;
          // encodeIdentifier reads the length at i and returns the index after the name, so
          // continue skips the trailing i++.
          i = encodeIdentifier(i);
          continue;
        case Token.NUMBER:
          addToken(Token.NUMBER);
          i = encodeConstant(i + 1);
          continue;
        case Token.STRING:
          addToken(Token.STRING);
          i = encodeString(i + 1);
          continue;
        case Token.REGEXP:
          addToken(Token.REGEXP);
          i = encodeString(i + 1);
          continue;
        case Token.FUNCTION:
          addToken(c);
          i++;
          addToken(encodedSource.charAt(i));
          break;
        // Appended directly because this value lies above LAST_TOKEN and addToken would reject it.
        case Token.LAST_TOKEN + 1: // Decompiler.FUNCTION_END
          result.append(c);
          break;
        default:
          addToken(c);
          break;
      }

      i++;
    }

  }

/**
 *
 * @param i position of the identifier length
 * @return position after the identifier
 */
private int encodeIdentifier(int i) {
    // A length below 32768 takes one char; with the top bit set, its low 15 bits and the next char
    // form the length. For 70000 the chars are 32769 and 4464: (1 << 16) | 4464 = 70000.
    int identifierLength = encodedSource.charAt(i);
    i++;
    if ((identifierLength & 32768) != 0) {
        identifierLength = ((identifierLength & 32767) << 16) | encodedSource.charAt(i);
        i++;
    }

    String name = encodedSource.substring(i, i + identifierLength);

    // A name without a map entry is kept; the replacement gets its own length prefix, so it may be
    // longer or shorter than the name.
    if (replacements.containsKey(name)) {
      name = (String) replacements.get(name);
    }

    writeString(name);
    i += identifierLength;
    return i;
}

  private int encodeString(int i) {
    int stringLength = encodedSource.charAt(i);
    i++;

    if ((stringLength & 32768) != 0) {
      stringLength = ((stringLength & 32767) << 16) | encodedSource.charAt(i);
      i++;
    }

    writeString(encodedSource.substring(i, i + stringLength));
    i += stringLength;

    return i;
  }

  /**
   *
   * @param i position of the constant type
   * @return position after the constant
   */
  private int encodeConstant(int i) {
    // A constant is a type char then its value: 'S' carries one char, 'J' or 'D' four chars; any
    // other type char aborts with a RuntimeException.
    int constType = encodedSource.charAt(i);
    result.append((char) constType);
    i++;

    if (constType == 'S') {
      char shortValue = encodedSource.charAt(i);
      result.append(shortValue);
      i++;
    }
    else if (constType == 'J' || constType == 'D') {
      result.append(encodedSource.substring(i, i + 4));
      i += 4;
    }
    else {
      throw new RuntimeException();// Bad const type
    }

    return i;
  }

  private void addToken(int token) {
    if (!(0 <= token && token <= Token.LAST_TOKEN)) {
      throw new IllegalArgumentException();
    }
    result.append((char) token);
  }

  /**
   * Writes the length prefix in the layout encodeIdentifier reads, using two chars once the length
   * reaches 32768.
   */
  private void writeString(String string) {
    int n = string.length();
    if (n >= 32768) {
      result.append((char) (32768 | (n >>> 16)));
    }
    result.append((char) n);
    result.append(string);
  }

  public String getResult() {
    return result.toString();
  }

  /**
   * A fresh environment with source generation on leaves the shared static compilerEnvirons
   * unchanged.
   */
  public static String transform(String source, Map replacements) {
    CompilerEnvirons compilerEnvirons = new CompilerEnvirons();
    compilerEnvirons.setGeneratingSource(true);
    final Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());
    parser.parse(source, "source", 0);

    String encodedSource = parser.getEncodedSource();

    final JsSourceTransformer transformer = new JsSourceTransformer(encodedSource, replacements);
    transformer.encode();

    final String result = transformer.getResult();

    final UintMap properties = new UintMap(1);
    properties.put(1, 4);
    return Decompiler.decompile(result, 0, properties);
  }

  /**
   * Parses with the shared environment and gathers the string of every NAME node below the root,
   * so repeated names collapse into one set entry.
   */
  public static Set/*<String>*/ findIdentifiers(String source) {
    Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());

    ScriptOrFnNode tree = parser.parse(source, "", 0);
    HashSet names = new HashSet();
    collectIdentifiers(tree, names);
    return names;
  }

  /**
   * Parses and discards the tree; ScriptSource.isValid treats any throw from here as invalid
   * source.
   */
  public static void parse(String source) {
    Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());

    parser.parse(source, "", 0);
  }

  private static void collectIdentifiers(Node node, Set names) {
    for (Node cur = node.getFirstChild(); cur != null; cur = cur.getNext()) {
      if (cur.getType() == Token.NAME) {
        names.add(cur.getString());
      }
      collectIdentifiers(cur, names);
    }
  }

}
