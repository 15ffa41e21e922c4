/*
 * Wraps a Swing component that shows a RichText. It exposes colours, font, margin, border and
 * opacity, and takes a names resolver, object formatter, context and base URL alongside the text.
 * getPreferredSize(int) asks for a size at a given width, and getSizeable exposes sizing as a
 * SizeProvider.
 */
package richtext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.border.Border;

import rus.sketchpad.model.impl.decorative.components.SizeProvider;

public interface TextComponent
{
	public JComponent getComponent();

	public void setForeground(Color clr);
	public Color getForeground();
	public void setBackground(Color clr);
	public Color getBackground();
	public Font getFont();
	public void setFont(Font font);
	public void setMargin(Insets insets);
	public Insets getMargin();
	public void setNamesResolver(NamesResolver resolver);
	public void setObjectFormatter(ObjectFormatter resolver);
	public void setContext(Object context);
	public void setText(RichText text);
	public void setBaseURL(URL url);
	public void setBorder(Border border);
	public Border getBorder();
	public boolean isOpaque();
	public void setOpaque(boolean opaque);
	public Dimension getPreferredSize();
	public Dimension getPreferredSize(int width);

    public void setSize(Dimension dimension);
	public SizeProvider getSizeable();
    public float getVerticalAlignment();
}
