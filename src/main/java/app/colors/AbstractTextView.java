/*
 * Text view base that forwards every colour, font, border, opacity and size call to the Swing
 * component each subclass returns from getComponent(). The name resolver and object formatter are
 * kept in protected fields for subclasses and are also bound to that component through
 * ObjectFormatters. The context object is only stored. The view acts as its own size provider.
 */
package app.colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.border.Border;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.TextComponent;
import rus.sketchpad.model.impl.decorative.components.SizeProvider;
import rus.sketchpad.view.ObjectFormatters;

/**
 * Every accessor below calls a method on getComponent(), so all of them need it to return a
 * component.
 */
public abstract class AbstractTextView implements TextComponent, SizeProvider {
    protected NamesResolver resolver;
    protected ObjectFormatter formatter;
    protected Object context;

    protected AbstractTextView() {
    }


    public void setForeground(Color color){
        getComponent().setForeground( color );
    }

    public Color getForeground() {
        return getComponent().getForeground();
    }

    public void setBackground(Color color){
        getComponent().setBackground( color );
    }

    public Color getBackground() {
        return getComponent().getBackground();
    }

    public Font getFont() {
        return getComponent().getFont();
    }

    public void setFont(Font f){
        getComponent().setFont(f);
    }

    public Border getBorder() {
        return getComponent().getBorder();
    }

    public void setBorder(Border border) {
        getComponent().setBorder( border );
    }

    public void setOpaque(boolean opaque){
        getComponent().setOpaque( opaque );
    }

    public boolean isOpaque() {
        return getComponent().isOpaque();
    }

    public void setSize(Dimension size) {
        getComponent().setSize( size );
    }


    /**
     * The resolver is stored for subclasses and also attached to the component, so the view and
     * its component use the same policy.
     */
    public void setNamesResolver(NamesResolver policy) {
        this.resolver = policy;
        ObjectFormatters.bindNamesResolver( getComponent(), policy );
    }

    public void setObjectFormatter(ObjectFormatter formatter) {
        this.formatter = formatter;
        ObjectFormatters.bindObjectFormatter( getComponent(), formatter );
    }

    /**
     * Only stored; nothing in this class reads it.
     */
    public void setContext(Object context) {
        this.context = context;
    }


    public SizeProvider getSizeable(){
        return this;
    }

	public Dimension getSize() {
		return getComponent().getSize();
	}

    /**
     * Default alignment of 1; subclasses that can measure their own layout override it.
     */
    public float getVerticalAlignment(){
        return 1f;
    }

}
