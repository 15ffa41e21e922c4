/*
 * Holds a text string and a TextMode, both fixed at construction, and can be stored and restored.
 * create maps a mode straight to a subclass, while parse and its variants first inspect the string
 * for HTML tags or valid TeX, so the content can override the requested mode. save writes text and
 * type children that load reads back. Equality and hashing use only text and mode, and display
 * goes through toComponent or layout.
 */
package richtext;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ObjectFormatters;

import app.colors.ComponentTextView;
import app.colors.HtmlText;
import app.colors.SimpleText;
import app.colors.TexText;
import app.colors.BasicText;
import app.colors.NullNamesResolver;
import app.textview.EditorPaneView;

/**
 * Класс, отвечающий за хранение форматированной строки текста, а также
 * за сериализацию/десериализацию этих данных. Режим форматирования задается
 * значением TextMode. Более подробно о режимах html и tex можно узнать из
 * классов HtmlText и TexText.
 */
public abstract class RichText implements Storable
{
    /**
     * Пустая форматированная строка
     */
    public final static RichText EMPTY = create(TextMode.SIMPLE, "");

    /**
     *  Само содержимое строки
     */
    protected final String text;

    /**
     * Режим форматирования строки
     */
    private final TextMode mode;

    /**
     * Создает новую экземпляр форматированной строки
     * @param text само содержимое строки
     * @param mode режим форматирования строки
     */
    protected RichText(String text, TextMode mode)
    {
        // Both checks make text and mode non-null in every instance, which equals, hashCode and
        // isEmpty rely on.
        if (null == text)
            throw new IllegalArgumentException("text can't be null");

        if (null == mode)
            throw new IllegalArgumentException("type can't be null");

        this.text = text;
        this.mode = mode;
    }

    public String getText()
    {
        return text;
    }

    public String getSource()
    {
        return text;
    }

    public TextMode getMode()
    {
        return mode;
    }

    public Collection resolve(NamesResolver resolver, ObjectFormatter formatter)
    {
        throw new UnsupportedOperationException("Not implemented yet");
    }
    
    public static RichText fromTex(String text)
    {
        return parse(text, TextMode.TEX);
    }

    public static RichText parse(String text, TextMode mode)
    {
        return parseWithMode(text, mode, NullNamesResolver.INSTANCE, ObjectFormatters.DEFAULT);
    }

    public static RichText parseWithResolver(String text, NamesResolver resolver, ObjectFormatter formatter)
    {
        return parseWithMode(text, TextMode.TEX, resolver, formatter);
    }

    /**
     * Content outranks the mode. Tagged text becomes HtmlText, kept as is for HTML mode and
     * converted to TeX with the resolver and formatter otherwise. Untagged text that is valid TeX
     * becomes TexText even when SIMPLE or HTML is requested. Remaining text goes to the
     * fromPlainText helper for TEX or HTML and to create for other modes. Example: untagged text
     * that is not valid TeX, requested as BASIC, yields a BasicText.
     */
    public static RichText parseWithMode(String text, TextMode mode, NamesResolver resolver, ObjectFormatter formatter)
    {
        if(HtmlText.containsTag(text))
        {
            HtmlText html = new HtmlText(text);

            if(mode == TextMode.HTML)
                return html;
            else
                return TexText.convertToTex(html, resolver, formatter);
        }
        else
        {
            if(TexText.isValidTex(text))
                return new TexText(text);
            else
            if(mode == TextMode.TEX)
                return TexText.fromPlainText(text);
            else
            if(mode == TextMode.HTML)
                return HtmlText.fromPlainText(text);
            else
                return create(mode, text);
        }
    }

    /**
     * No inspection of the text: each of the four known modes gets its own subclass, and any other
     * mode, including null, throws IllegalArgumentException.
     */
    public static RichText create(TextMode mode, String text)
    {
        if(mode == TextMode.TEX)
            return new TexText(text);
        else
        if(mode == TextMode.HTML)
            return new HtmlText(text);
        else
        if(mode == TextMode.SIMPLE)
            return new SimpleText(text);
        else
        if(mode == TextMode.BASIC)
            return new BasicText(text);
        else
            throw new IllegalArgumentException("Unknown TextMode: " + mode);
    }


    /**
     * Checked in this order: a reference attribute returns the object the node points to, a bare
     * value is parsed as TeX, otherwise the text child (empty by default) is paired with the type
     * child.
     */
    public static RichText load(StorageReadNode node) throws StorageException
    {
        // A bare value is read as TeX source. Otherwise the text and type children written by save
        // are read.
        // a text shared by several objects (RichText.EMPTY) is written once, then as references
        if("ref".equals(node.getAttribute("type")))
            return (RichText) node.getObject();
        if(node.hasValue())
        {
            return fromTex(node.getString());
        }
        else
        {
            String string = node.getChild("text").getString("");
            TextMode mode = (TextMode)node.getChild("type").getObjectOrDefault(null);

            // A node with text but no type falls back to TeX parsing rather than create, so it
            // still loads.
            if(null == mode)
                return fromTex(string);
            else
                return create(mode, string);
        }
    }

    public abstract RichText withStyle(String style, String value);
    /**
     * A null component is replaced by a new JLabel, which is how createDefaultComponent gets its
     * component.
     */
    public TextComponent toComponent(JComponent component){ return new ComponentTextView((null != component)?component:new JLabel(), true); }
    public TextComponent createDefaultComponent(){ return toComponent(null); }
    public TextLayout layout(NamesResolver resolver, ObjectFormatter formatter){ return new EditorPaneView(this, resolver, formatter); }

    /**
     * The runtime class is not compared, so instances of two subclasses with the same mode and
     * text are equal.
     */
    public boolean equals(Object o)
    {
        if(this == o)
            return true;

        if(null == o || !(o instanceof RichText))
            return false;

        RichText other = (RichText)o;

        if(!mode.equals(other.mode))
            return false;
        
        if(!text.equals(other.text))
            return false;

        return true;
    }

    public int hashCode()
    {
        // Uses the same two fields as equals, so equal objects hash alike; for empty text this is
        // 31 * 0 plus the mode's hash.
        return 31 * text.hashCode() + mode.hashCode();
    }

    public String getTypeID()
    {
        return "rich-text";
    }

    /**
     * Produces the child layout that load reads in its last branch; the mode is stored as an
     * object so load can read it back as a TextMode.
     */
    public void save(StorageWriteNode node) throws StorageException
    {
        node.createChild("text").setString(text);
        node.createChild("type").put(mode);
    }

    public String toString()
    {
        return mode + "[" + text + "]";
    }

    public boolean isEmpty()
    {
        // Only zero length counts, so text made of spaces is not empty.
        return text.length() == 0;
    }

    /**
     * The text without markup (the content of the string).
     */
    public String toPlainText()
    {
        return getContent();
    }

    /**
     * Возвращает содержимое строки в формате её режима
     */
    public String getContent()
    {
        return text;
    }

}
