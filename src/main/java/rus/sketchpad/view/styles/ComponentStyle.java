/*
 * Style of a text component on the canvas: font, text and background colors, default size, margin,
 * border kind, text mode, and flags for an opaque background and resizing by content. Every setter
 * changes a field and then calls fireChange. Here fireChange notifies the ChangeListeners kept in
 * BaseStyle and then this class's own PropertyChangeListeners, passing the property name. save and
 * the storage constructor mirror each other key by key. toStyleDeclaration turns the font and
 * colors into a CSS-like rule for a text body.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Formatter;

import javax.swing.border.Border;

import rus.sketchpad.helpers.PropertyChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;

public class ComponentStyle extends BaseStyle
{
    public static final String TYPE_ID = "component-style";

    private Font font;
    private Color backgroundColor;
    private boolean opaqueBackground;
    private boolean resizeByContent;
    private Dimension bounds;
    /**
     * EMPTY is the starting value, and setEnumBorder compares against it. As a result, border is
     * built only once a different kind is set.
     */
    private EnumBorder enumBorder = EnumBorder.EMPTY;
    private Border border;
    private Insets margin = new Insets(0,0,0,0);
    private TextMode textMode = TextMode.BASIC;

    /**
     * Kept apart from the private ChangeListener list in BaseStyle; it receives
     * PropertyChangeEvents that carry the property name.
     */
    private PropertyChangeListenerList listeners = new PropertyChangeListenerList();

    public ComponentStyle(String fontName, int fontSize, int fontStyle)
    {
        // The shorter constructors pass nulls, so bounds may be null and getWidth and setWidth
        // then throw NullPointerException.
        this(fontName, fontSize, fontStyle, null, null, null);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle, Dimension bounds)
    {
        this(fontName, fontSize, fontStyle, null, null, bounds);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle,  Color color)
    {
        this(fontName, fontSize, fontStyle, color, null, null);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle, Color color, Dimension bounds)
    {
        this(fontName, fontSize, fontStyle, color, null, bounds);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle, Color color, Color backgroundColor)
    {
         this(fontName, fontSize, fontStyle, color, backgroundColor, null);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle, Color color, Color backgroundColor, Dimension bounds)
    {
         // This six-argument form defaults to an opaque background, resizing by content and
         // TextMode.SIMPLE, replacing the BASIC field initializer.
         this(fontName, fontSize, fontStyle, color, backgroundColor, bounds, true, true, TextMode.SIMPLE);
    }

    public ComponentStyle(String fontName, int fontSize, int fontStyle, Color color, Color backgroundColor, Dimension bounds,
                          boolean opaqueBackground, boolean resizeByContent, TextMode textMode)
    {
        super(TYPE_ID, color);
        // Font takes the style before the size, so the parameters are reordered. For example,
        // ("Arial", 14, Font.PLAIN) becomes new Font("Arial", Font.PLAIN, 14).
        font = new Font(fontName, fontStyle, fontSize);
        this.backgroundColor = backgroundColor;
        this.opaqueBackground = opaqueBackground;
        this.resizeByContent = resizeByContent;
        // A copy is kept so that later changes to the caller's Dimension do not alter this style.
        this.bounds = bounds == null ? null : (Dimension)bounds.clone();
        this.textMode = textMode;
    }

    public ComponentStyle(StorageReadNode node) throws StorageException
    {
        super(node, TYPE_ID);
        backgroundColor = (Color) node.getChild("background-color").getObject();
        font = (Font) node.getChild("font").getObject();
        opaqueBackground = node.getChild("background-opaque").getBooleanOrDefault(false);
        resizeByContent = node.getChild("resize-by-content").getBooleanOrDefault(true);
        // Only some keys have fallbacks. A missing size becomes 80x30, and a missing margin keeps
        // the zero Insets from the field initializer, since field initializers run before this
        // body. Missing flags give a non-opaque background and resizing by content.
        bounds =  (Dimension)node.getChild("size").getObjectOrDefault(new Dimension(80, 30));
        textMode = (TextMode) node.getChild("text-mode").getObject();
        margin = (Insets)node.getChild("margin").getObjectOrDefault(margin);
        // Going through setEnumBorder builds the Swing border from the stored kind and fires
        // "enumBorder". This happens only when the stored kind differs from EMPTY, the value
        // already held.
        setEnumBorder((EnumBorder) node.getChild("border").getObject());
    }

    /**
     * Если установлен, то последующее изменение текста автоматически меняет размер
     * текстовой метки.
     */
    public boolean isResizeByContent()
    {
        return resizeByContent;
    }

    /**
     * Изменить состояние второго флага
     * @see #isResizeByContent()
     */
    public void setResizeByContent(boolean resizeByContent)
    {
        this.resizeByContent = resizeByContent;
        fireChange("resizeByContent");
    }

    /**
     * Стиль шрифта по умолчанию
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Изменение стиля шрифта по умолчанию
     */
    public void setFont(Font font)
    {
        this.font = font;
        fireChange("font");
    }

    /**
     * Цвет фона компонента. Каждый компонент может иметь свой цвет фона
     */
    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Изменение цвета фона
     */
    public void setBackgroundColor(Color backgroundColor)
    {
        this.backgroundColor = backgroundColor;
        fireChange("backgroundColor");
    }

    /**
     * Состояние логического флага. Если в нём true, то фон надписи должен быть закрашен
     * в цвет фона компонента.
     */
    public boolean isOpaqueBackground()
    {
        return opaqueBackground;
    }

    /**
     * Изменение состояния логического флага
     */
    public void setOpaqueBackground(boolean opaqueBackground)
    {
        this.opaqueBackground = opaqueBackground;
        fireChange("opaqueBackground");
    }

    /**
     * Получить размеры метки по умолчанию
     */
    public Dimension getBounds()
    {
        // Returns the stored Dimension itself, not a copy; setWidth and setHeight also change that
        // same object in place.
        return bounds;
    }

    /**
     * Изменить размеры текстовой метки по умолчанию: ширину и высоту
     */
    public void setBounds(Dimension bounds)
    {
        // Stores a copy of the argument; a null argument throws NullPointerException.
        this.bounds = (Dimension)bounds.clone();
        fireChange("bounds");
    }

    public void setBounds(int width, int height)
    {
        bounds = new Dimension(width, height);
        fireChange("bounds");
    }

    /**
     * Изменить ширину текстовой метки по умолчанию.
     */
    public void setWidth(int width)
    {
        bounds.width = width;
        fireChange("bounds");
    }

    public int getWidth()
    {
        return bounds.width;
    }


    /**
     * Изменить высоту текстовой метки по умолчанию.
     */
    public void setHeight(int height)
    {
        bounds.height = height;
        fireChange("bounds");
    }


    public int getHeight()
    {
        return bounds.height;
    }

    public EnumBorder getEnumBorder()
    {
        return enumBorder;
    }

    public void setEnumBorder(EnumBorder enumBorder)
    {
        // Compared by identity, which works because EnumBorder values are shared constants. An
        // unchanged value skips both the rebuild and the notification, and a null argument throws
        // when createBorder is called.
        if (enumBorder != this.enumBorder)
        {
            this.enumBorder = enumBorder;
            border = enumBorder.createBorder();
            fireChange("enumBorder");
        }
    }

    public Border getBorder()
    {
        return border;
    }

    public TextMode getTextMode()
    {
        return textMode;
    }

    public void setTextMode(TextMode mode)
    {
        // Notifies only when the mode actually changes.
        if (mode != textMode)
        {
            this.textMode = mode;
            fireChange("textMode");
        }
    }

    public Insets getMargin()
    {
        return margin;
    }

    public void setMargin(Insets margin)
    {
        // The Insets object is stored as given, and the side setters below change it in place.
        this.margin = margin;
        fireChange("margin");
    }

    public int getMarginTop()
    {
        return margin.top;
    }

    public int getMarginBottom()
    {
        return margin.bottom;
    }

    public int getMarginLeft()
    {
        return margin.left;
    }

    public int getMarginRight()
    {
        return margin.right;
    }


    public void setMarginTop(int top)
    {
        // Changes the shared Insets in place, so the new value is also visible through any
        // reference obtained from getMargin.
        margin.top = top;
        fireChange("margin");
    }

    public void setMarginBottom(int bottom)
    {
        margin.bottom = bottom;
        fireChange("margin");
    }

    public void setMarginLeft(int left)
    {
        margin.left = left;
        fireChange("margin");
    }

    public void setMarginRight(int right)
    {
        margin.right = right;
        fireChange("margin");
    }

    /**
     * Key names must match those read by the storage constructor. The border is saved as its
     * EnumBorder kind and rebuilt on load, and bounds is written under "size".
     */
    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("background-color").put(backgroundColor);
        node.createChild("font").put(font);
        node.createChild("background-opaque").setBoolean(opaqueBackground);
        node.createChild("resize-by-content").setBoolean(resizeByContent);
        node.createChild("border").put(enumBorder);
        node.createChild("size").put(bounds);
        node.createChild("text-mode").put(textMode);
        node.createChild("margin").put(margin);
    }

    public ComponentStyle clone()
    {
        ComponentStyle style = (ComponentStyle)super.clone();
        // The setters change bounds and margin in place, so the copy needs its own instances.
        // Otherwise, edits to one style would show up in the other.
        style.bounds = bounds == null ? null : (Dimension) bounds.clone();
        style.margin = (Insets)margin.clone();
        style.setEnumBorder(style.enumBorder);
        // The clone starts with no property listeners; BaseStyle.clone has already given it an
        // empty ChangeListener list.
        style.listeners = new PropertyChangeListenerList(3);
        return style;
    }

    protected void fireChange(String propertyName)
    {
        // ChangeListeners are told first, then PropertyChangeListeners. Old and new values are
        // null, so listeners must read the current value from the getters.
        super.fireChange(propertyName);
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, null, null);
        listeners.firePropertyChange(event);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.removeListener(listener);
    }


    public String toStyleDeclaration()
    {
        StringBuilder style = new StringBuilder();
        Formatter formatter = new Formatter(style);

        // The output is a single "body{...};" rule. For example, a 14pt bold font with an opaque
        // background gives font-family, font-weight:bold, font-size:14pt, color and
        // background-color declarations in that order, each followed by "; ".
        style.append("body{");


        // Without a font, only the color and, if opaque, background declarations are written.
        if (font != null)
        {
            formatter.format("font-family:%1$s; ", font.getFontName());
            // Italic is written as font-style.
            if (font.isItalic())
                style.append("font-style:italic; ");
            if (font.isBold())
                style.append("font-weight:bold; ");
            formatter.format("font-size:%1$spt; ", font.getSize());
        }
        formatter.format("color:%1$s; ", StorageValues.formatColor(color, false));
        // background-color appears only when the background is opaque; otherwise the body
        // background is left unset.
        if (opaqueBackground)
            formatter.format("background-color:%1$s; ", StorageValues.formatColor(backgroundColor, false));
        style.append("};");

        return style.toString();
    }
}
