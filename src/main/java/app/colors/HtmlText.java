/*
 * Holds HTML-mode text and converts between the stored string, a complete html document and the
 * bare body source. getText wraps fragments into a full document, getSource takes the body and a
 * lone paragraph back out, and getContent strips all tags. Name resolution scans the source for
 * underscore placeholders and follows each resolved value recursively. The static helpers do the
 * matching and wrapping these methods share.
 */
package app.colors;

import gnu.trove.THashSet;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextComponent;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;

/**
 * This class support HTML fragments (with references).
 * <br/>
 * Current implementation is rather simple.  It works with any documents:  untagged text, html fragments
 * with or without references, etc.
 * <br/>
 */
public class HtmlText extends RichText {


    //regexps for detecting HTML documents, etc...
    public static final Pattern TAG_PATTERN = Pattern.compile("<\\w+[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole string that, after optional whitespace and an optional <?...?> prolog, is a
     * single html element; case is ignored and dots span lines.
     */
    public static final Pattern FULL_HTML_PATTERN = Pattern.compile("^\\s*(?:<\\?.+\\?>)?\\s*<html>.*</html>\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern HEAD_PATTERN = Pattern.compile("^\\s*<html>\\s*<head>.*</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern BODY_PATTERN = Pattern.compile("<body[^>]*>.*</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start: the text must open with <html><head> and hold a style element inside
     * the head.
     */
    public static final Pattern STYLED_HEAD_PATTERN = Pattern.compile("^\\s*<html>\\s*<head>.*<style[^>]*>.*</style>.*</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Matches a whole string that is one paragraph: group 1 is the attribute text of the p tag and
     * group 2 its content. The greedy group 2 can itself span several paragraphs, so
     * unwrapParagraph checks it again.
     */
    public static final Pattern PARAGRAPH_PATTERN = Pattern.compile("^\\s*<p([^>]*)>(.*)</p>\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern INNER_PARAGRAPH_PATTERN = Pattern.compile("<p[^>]*>(.*)</p>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Placeholder names start with an underscore and run over word characters only.
     */
    public static final Pattern UNDERSCORE_WORD_PATTERN = Pattern.compile("\\b(\\_\\w+)\\b");


    /**
     * Creates html document from the plain text
     * @return HtmlText object
     */

    public static HtmlText fromPlainText(String plainText) {
        // Only '<' is escaped; example: "a<b" becomes "<html><body>a&lt;b</body></html>".
        return new HtmlText(wrapAsHtml(plainText.replaceAll("<", "&lt;")));
    }

    public HtmlText( String txt ){
        super(txt, TextMode.HTML);
    }

    @Override
    public String getText() {
        //обрамить текст html-тегами, если это не полный html-документ
        if (!isHtmlDocument(this.text))
            return wrapAsHtml(this.text);
        return super.getText();
    }


    @Override
    public String getSource() {
        // Example: "<html><body><p>Hi</p></body></html>" gives "Hi".
        return unwrapParagraph(extractBody(this.text));
    }




    @Override
    public RichText withStyle(String style, String content) {
        return new HtmlText(ObjectFormatters.withStyle(getText(), style, content));
    }

    @Override
    public Collection resolve(NamesResolver resolver, ObjectFormatter formatter) {

        //placeholders detection
        Set resolvedNames = new THashSet();
        // Placeholders are searched in the body source, not in the wrapped document.
        collectNames(getSource(), resolver, formatter, resolvedNames);

        return resolvedNames;
    }

    /**
     * Depth-first search. Each known name is recorded before its resolved text is scanned, so a
     * name whose resolution mentions it again, directly or through others, is followed only once
     * and the recursion ends. Names the resolver does not know are skipped.
     */
    private static void collectNames(String content, NamesResolver resolver, ObjectFormatter formatter, Set resolvedNames) {
        // The underscore is a word character, so "_sum" matches in "Total: _sum" but not inside
        // "x_sum".
        Matcher m = UNDERSCORE_WORD_PATTERN.matcher( content );

        while (m.find()){
            String name = m.group(1);

            if (resolver.hasName(name) && !resolvedNames.contains(name))
                {
                    //make sure not to resolve twice
                    resolvedNames.add(name);
                    //add the names found in the resolution result too
                    collectNames(resolver.resolve(name, formatter).getSource(), resolver, formatter, resolvedNames);
                }
        }
    }

    @Override
    public TextComponent toComponent(JComponent placement) {
        // Without a placement a standalone HtmlView is made; otherwise the superclass decides.
        if (null==placement) return new HtmlView();

        return super.toComponent(placement);
    }

    @Override
    public String getContent(){
        // Works on the stored text; example: "<p>a  <b>b</b></p>" becomes "a b".
        return stripTags(this.text);
    }


    /*==============================================
     * HTML helper methods :)
     ==============================================*/

    public static boolean containsAngleBrackets(String txt) {
        // The '>' test uses >0, so a '>' only at the first position does not count.
        return txt.indexOf('<')>=0 && txt.indexOf('>')>0;
    }


    public static boolean containsTag(String txt) {
        // The cheap character test runs first, so the regex only sees text holding both brackets.
        if (!containsAngleBrackets(txt)) return false;

        Matcher m = TAG_PATTERN.matcher(txt);
        return m.find();
    }


    public static boolean isHtmlDocument(String sourse) {
        return FULL_HTML_PATTERN.matcher(sourse).matches();
    }

    public static boolean hasStyleBlock(String sourse) {
        return STYLED_HEAD_PATTERN.matcher(sourse).find();
    }


    /**
     * If the source contains single text paragraph, unwrap source.
    */
    public static String unwrapParagraph(String sourse) {
        // Example: "<p align=center>Hi</p>" becomes "<font align=center>Hi</font>", and
        // "<p>Hi</p>" becomes "Hi".
        Matcher m = PARAGRAPH_PATTERN.matcher(sourse);

        if (m.matches()){
            //single paragraph document;
            String parmalignTag = m.group(1).trim();
            String content = m.group(2);


            // For "<p>a</p><p>b</p>" group 2 is "a</p><p>b", which holds "</p>", so the source is
            // returned unchanged.
            if (!INNER_PARAGRAPH_PATTERN.matcher(content).find() && !content.toLowerCase().contains("</p>")){
              //это не документ из нескольких параграфов, а один параграф
                if (0==parmalignTag.length()) {
                    return content;
                } else {
                    return String.format("<font %1$s>%2$s</font>",  parmalignTag, content);
                }
            }

            return sourse;
        }

        return sourse;
    }



    /**
     * Makes sure text is html document
     */
    public static String wrapAsHtml(String str) {
        if (!isHtmlDocument(str)){

            // Fragments get html and body tags; text that already opens with a styled head gets
            // only the outer html element.
            if (!hasStyleBlock(str))
                return "<html><body>" + str + "</body></html>";

            return "<html>"+str+"</html>";
        }

        return str;
    }


    public static String wrapWithStyle(String style, String str){
        if (!isHtmlDocument(str)){
            // Example: style "color:red" with "Hi" gives
            // "<html><head><style>color:red</style></head><body>Hi</body></html>".
            return String.format("<html><head><style>%1$s</style></head><body>%2$s</body></html>", style, str);
        }
        return str;
    }



    public static String extractBody(String docString) {
        //return the content of <body>, if the document has one
        String lower = docString.toLowerCase();
        int bodyStart = lower.indexOf("<body>");
        int bodyEnd = lower.indexOf("</body>");
        if (bodyStart>=0 && bodyEnd>=0) {
            return docString.substring(bodyStart+"<body>".length(), bodyEnd).trim();
        }
        return docString;
    }


    public static String stripTags(String s){
        // Removes opening and closing tags first, then collapses whitespace runs to single spaces.
        return s.replaceAll("<\\/?\\w+[^>]*>", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Example: a bold 12-point Serif font and no colour give "font-family:Serif;
     * font-size:12;font-weight:bold;"; with both arguments null the result is empty.
     */
    public static String cssStyle(Font defaultFont, Color defaultTextColor) {
        StringBuilder style = new StringBuilder();

        if (null!=defaultFont){
            style.append("font-family:").append(defaultFont.getFamily()).append("; font-size:").append(defaultFont.getSize()).append(";");

            if (defaultFont.isBold())
                style.append("font-weight:bold;");

            if (defaultFont.isItalic())
                style.append("font-style:italic;");
        }

        if (null!=defaultTextColor)
            style.append("color:").append(StorageValues.formatColor(defaultTextColor, false)).append(";");

        return style.toString();

    }


}
