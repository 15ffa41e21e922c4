/*
 * Mutable holder of text style attributes: a font, a colour and underline, bold and italic flags,
 * with defaults of plain 12-point Dialog, black, and all flags off. The values can be read from
 * and written to storage under five named children, and can be turned into a FontFormat. Each
 * setter and copyFrom fires a change event to listeners added through addChangeListener, even when
 * the value is unchanged, whereas load does not notify. The listener list is created only when the
 * first listener is added.
 */
package rus.sketchpad.helpers;

import java.awt.Color;
import java.awt.Font;

import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.storage.StorageException;

@TypeDescription( description = "string-attributes.xml" )
public class AttributeSet2 {
    private Font font = new Font( "Dialog", Font.PLAIN, 12 );
    private Color color = Color.BLACK;
    private boolean underline = false;
    private boolean bold = false;
    private boolean italic = false;
    /**
     * Stays null until the first listener is added, and notifyListeners skips firing while it is
     * null.
     */
    private ChangeListenerList listeners = null;

    public AttributeSet2() {
    }

    public AttributeSet2( final rus.sketchpad.storage.StorageReadNode storage ) throws StorageException {
        load( storage );
    }

    /**
     * Each child is read with the current field as its default, so a missing entry keeps the
     * earlier value; for example, a node with only "bold" leaves the font and colour untouched. No
     * change event is fired.
     */
    public void load( final rus.sketchpad.storage.StorageReadNode storage ) throws StorageException {
        font = (Font)storage.getChild( "font" ).getObjectOrDefault( font );
        color = (Color)storage.getChild( "color" ).getObjectOrDefault( color );
        bold = storage.getChild( "bold" ).getBooleanOrDefault( bold );
        italic = storage.getChild( "italic" ).getBooleanOrDefault( italic );
        underline = storage.getChild( "underline" ).getBooleanOrDefault( underline );
    }

    /**
     * Writes the same five child names that load reads; the order differs from load, but values
     * are looked up by name.
     */
    public void save( final rus.sketchpad.storage.StorageWriteNode storage ) throws StorageException {
        storage.createChild( "font" ).put( font );
        storage.createChild( "color" ).put( color );
        storage.createChild( "underline" ).setBoolean( underline );
        storage.createChild( "italic" ).setBoolean( italic );
        storage.createChild( "bold" ).setBoolean( bold );
    }

    /**
     * Builds a style from the font parameters and colour when each is non-null, plus the underline
     * flag; the separate bold and italic fields are not applied here.
     */
    public rus.sketchpad.gui.text.format.FontFormat toStyle() {
        final rus.sketchpad.gui.text.format.FontFormat style = new rus.sketchpad.gui.text.format.FontFormat();
        if( font != null ) {
            style.setParametersFromFont( font );
        }
        if( color != null ) {
            style.setForegroundColour( color );
        }
        style.setUnderline( underline );
        return style;
    }

    /**
     * Applies only the font, passing false as the second argument; colour and the three flags play
     * no part in the result.
     */
    public rus.sketchpad.gui.text.format.FontFormat toFontStyle() {
        final rus.sketchpad.gui.text.format.FontFormat style = new rus.sketchpad.gui.text.format.FontFormat();
        if( null != font ) {
            style.applyFont( font, false );
        }
        return style;
    }

    public Color getColor() {
        return color;
    }

    public void setColor( Color color ) {
        this.color = color;
        notifyListeners();
    }

    public Font getFont() {
        return font;
    }

    public void setFont( Font font ) {
        this.font = font;
        notifyListeners();
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline( boolean underline ) {
        this.underline = underline;
        notifyListeners();
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold( boolean bold ) {
        this.bold = bold;
        notifyListeners();
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic( boolean italic ) {
        this.italic = italic;
        notifyListeners();
    }

    /**
     * Copies all five fields from the sample and then fires a single change event, where calling
     * the five setters would fire five.
     */
    public void copyFrom( final AttributeSet2 sample ) {
        font = sample.font;
        color = sample.color;
        underline = sample.underline;
        italic = sample.italic;
        bold = sample.bold;
        notifyListeners();
    }

    /**
     * The event's source is this attribute set.
     */
    private void notifyListeners() {
        if( listeners != null ) {
            listeners.fireChange( this );
        }
    }

    /**
     * ChangeListenerList rejects a null listener with IllegalArgumentException and ignores a
     * repeated one after logging a warning.
     */
    public void addChangeListener( final ChangeListener listener ) {
        if( listeners == null ) {
            listeners = new ChangeListenerList();
        }
        listeners.addListener( listener );
    }

    /**
     * Does nothing if no listener was ever added.
     */
    public void removeChangeListener( final ChangeListener listener ) {
        if( listeners != null ) {
            listeners.removeListener( listener );
        }
    }
}
