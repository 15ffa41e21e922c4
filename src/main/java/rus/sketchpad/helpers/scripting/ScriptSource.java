/*
 * Holds a script's text with its kind, JavaScript or expression, and offers conversion, identifier
 * renaming, identifier listing, validation and storage. Expression work goes through a parse tree
 * that getRootNode builds lazily and caches, and generated JavaScript is cached too; neither cache
 * takes part in equals, hashCode or storage. Renaming returns a new instance, and equality
 * compares only type and text.
 */
package rus.sketchpad.helpers.scripting;

import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.RhinoException;

import rus.sketchpad.helpers.expressions.NodeVisitor;
import rus.sketchpad.helpers.expressions.evaluation.JavaScriptGenerator;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.expressions.parser.Token;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageReadNode;

import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;

public class ScriptSource implements Storable {
  /**
   * Shared empty instances of each kind; their text and type are final, so they can be reused.
   */
  public static final ScriptSource EMPTY_JS = new ScriptSource("", SourceType.JS);
  public static final ScriptSource EMPTY_EXPRESSION = new ScriptSource("", SourceType.EXPRESSION);

  public static ScriptSource ofExpression(String source) {
    return new ScriptSource(source, SourceType.EXPRESSION);
  }

  public static ScriptSource ofScript(String source) {
    return new ScriptSource(source, SourceType.JS);
  }

  private final String source;
  private final SourceType type;
  private transient String cachedJs = null;
  private transient Group cachedRootNode = null;

  public ScriptSource(String source, SourceType type) {
    if (source == null) {
      throw new NullPointerException("Source can't be null");
    }
    if (type == null) {
      throw new NullPointerException("Type can't be null");
    }
    if (type != SourceType.JS && type != SourceType.EXPRESSION) {
      throw new IllegalArgumentException("Unknown type:"+type);
    }

    this.source = source;
    this.type = type;
  }

  public String getSource() {
    return source;
  }

  public SourceType getType() {
    return type;
  }

  /**
   * Same type returns the text unchanged; expression to JS generates code from the parse tree once
   * and reuses it; JS to expression always fails.
   */
  public String convert(SourceType dstType) throws CantTransformSource {
    if (type == dstType) {
      return source;
    }
    if (dstType == SourceType.JS) {
      if (cachedJs != null) {
        return cachedJs;
      }

      try {
        // The assignment stores the generated code before returning it, so later calls skip
        // generation; a ParseException leaves the cache empty.
        return cachedJs = JavaScriptGenerator.toJavaScript(getRootNode());
      }
      catch (ParseException e) {
        throw new CantTransformSource(e);
      }
    }
    throw new CantTransformSource("JavaScript can't be transformed to expression format");
  }

  @SuppressWarnings("unchecked")
  public ScriptSource substitute(Map/*<String,String>*/ namesMap) throws CantTransformSource {
    if (type == SourceType.JS) {
      final String newSource = JsSourceTransformer.transform(source, namesMap);
      return new ScriptSource(newSource, type);
    }
    try {
      final Group rootNode = getRootNode();
      final StringBuilder newSource = new StringBuilder(source.length() + 10);
      for (Token token = rootNode.getStartToken(); token != null; token = token.getNext()) {
        String s = source.substring(token.getStartPos(), token.getEndPos());
        String substituted;
        // A null map value counts as no entry, so that identifier is kept.
        if (token.getTokenType() == 2 && (substituted = (String)namesMap.get(s)) != null) {
          // ищем в списке переименования только идентификаторы
          newSource.append(substituted);
        }
        else {
          newSource.append(s);
        }
      }
      return new ScriptSource(newSource.toString(), type);
    }
    catch (ParseException e) {
      throw new CantTransformSource("Can't parse expression", e); 
    }
  }

  public Set getIds() throws CantTransformSource {
    // For expressions, names of both function calls and variables are collected, so "sin(x)"
    // yields sin and x; JS goes through Rhino, and its parse errors become CantTransformSource.
    if (type == SourceType.EXPRESSION) {
      final THashSet ids = new THashSet();
      try {
        getRootNode().accept(new NodeVisitor() {
          @Override
          public Object visit(FunctionCall node, Object data) {
            ids.add(node.getName());

            return super.visit(node, data);
          }

          @Override
          public Object visit(VariableNode node, Object data) {
            ids.add(node.getName());

            return super.visit(node, data);
          }
        }, null);
        return ids;
      }
      catch (ParseException e) {
        throw new CantTransformSource(e);
      }
    }
    try {
      return JsSourceTransformer.findIdentifiers(source);
    }
    catch (RhinoException e) {
      throw new CantTransformSource(e);
    }
  }

  /**
   * The tree is cached only after a successful parse, so a failing expression is parsed again on
   * every call.
   */
  public Group getRootNode() throws ParseException, IllegalStateException {
    if (type != SourceType.EXPRESSION) {
      throw new IllegalStateException("Only expressions have ASTRootNode");
    }
    if (cachedRootNode == null) {
      cachedRootNode = getAnalyzer().parseCached(source);
    }
    return cachedRootNode;
  }

  private ExpressionParser getAnalyzer() {
    return new ExpressionParser();
  }

  public String getTypeID() {
    return "script-source";
  }

  /**
   * Reads the two children written by save; an unknown type string makes fromContentType throw
   * IllegalArgumentException.
   */
  public ScriptSource(StorageReadNode node) throws StorageException {
    source = node.getChild("source").getString();
    type = SourceType.fromContentType(node.getChild("type").getString());
  }

  public void save(StorageWriteNode node) throws StorageException {
    node.createChild("source").setString(source);
    node.createChild("type").setString(type.getContentType());
  }

  /**
   * A stored plain string becomes a JS source; any other object is cast, so one that is not a
   * ScriptSource raises ClassCastException.
   */
  public static ScriptSource load(StorageReadNode node) throws StorageException {
    Object object = node.getObject();
    if (object instanceof String) { // строка читается как исходник JS
      return ScriptSource.ofScript((String)object);
    }
    return (ScriptSource)object;
  }

  @Override
  public String toString() {
    if (type == SourceType.JS) {
      return "JS:"+source;
    }
    return "EXPR:"+source;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof ScriptSource)) {
      return false;
    }

    final ScriptSource that = (ScriptSource)o;
    return type == that.type && source.equals(that.source);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields equals compares, keeping hashCode consistent with equals.
    return source.hashCode() * 31 + type.hashCode();
  }

  /**
   * Expressions are checked by parsing, which also fills the tree cache; JS counts as invalid on
   * any Throwable from the Rhino parse.
   */
  public boolean isValid() {
    switch (type) {
      case EXPRESSION:
        try {
          getRootNode();
          return true;
        }
        catch (ParseException e) {
          return false;
        }
      case JS:
        try {
          JsSourceTransformer.parse(source);
          return true;
        }
        catch (Throwable e) {
          return false;
        }
    }
    throw new IllegalStateException("Unknown type:"+type);
  }
  
}
