/*
 * Declares a Swing styled document that also carries expression tooling: a lexer, a parser, the
 * parsed root group, token lookup by index, a names resolver, a free-editing flag, the last error
 * and settable insets.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import java.awt.Insets;

import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

import expr.Group;
import richtext.NamesResolver;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.Lexer;
import rus.sketchpad.helpers.expressions.parser.Token;

public interface ExpressionDocument extends Document, StyledDocument {

    NamesResolver getNamesResolver();

    void setNamesResolver(NamesResolver namesResolver);

    Lexer getParser();

    ExpressionParser getAnalyzer();

    Group getRootNode();

    Token getToken(int index);

    boolean isAllowFreeEditing();

    void setAllowFreeEditing(boolean allowFreeEditing);

    Throwable getLastError();

    void setInsets(Insets insets);

}
