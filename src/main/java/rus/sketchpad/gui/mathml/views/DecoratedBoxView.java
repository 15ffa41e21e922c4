package rus.sketchpad.gui.mathml.views;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;

import rus.sketchpad.gui.mathml.views.decorators.Decorator;
import rus.sketchpad.gui.mathml.views.decorators.DecoratorFactory;

/**
 * A row of children between two decorations (an opening and a closing symbol such as brackets),
 * each as tall as the content. The decorations come from DecoratorFactory by symbol and size, and
 * take the left and right insets.
 */
public class DecoratedBoxView extends InsettedBoxView {
    /**
     * The font that font decorations scale to the height they have to fill.
     */
    public static final Font UNIT_DECORATIVE_FONT = new Font("Serif", Font.PLAIN, 12);

    private final String openSymbol;
    private final String closeSymbol;

    /**
     * @param openSymbol symbol drawn before the children, or null for none
     * @param closeSymbol symbol drawn after the children, or null for none
     */
    public DecoratedBoxView(Element elem, String openSymbol, String closeSymbol) {
        super(elem, X_AXIS);
        this.openSymbol = openSymbol;
        this.closeSymbol = closeSymbol;
    }

    /**
     * A null or empty symbol gives no decorator, so that side gets a zero inset and nothing is
     * drawn.
     */
    private static Decorator getDecorator(String symbol, float height) {
        if (null == symbol || symbol.length() == 0)
            return null;
        return DecoratorFactory.constructDecorator(symbol, height);
    }

    private static int decorationWidth(Graphics g, String symbol, float width, float height) {
        final Decorator decorator = getDecorator(symbol, height);
        if (null == decorator)
            return 0;
        // Rounded up so the decoration is never cut off; for example a width of 7.2 reserves 8
        // pixels.
        return (int) Math.ceil(decorator.getDecorationWidth(g, width, height));
    }

    /**
     * The side insets are the widths of the decorations for content of this height; nothing is
     * reserved while the view is not in a displayed component.
     */
    protected Insets getInsets(float width, float height) {
        // getGraphics gives null while the component is not displayable.
        final Graphics g = null == getContainer() ? null : getContainer().getGraphics();
        if (null == g)
            return new Insets(0, 0, 0, 0);
        // The top and bottom insets stay zero; decorations only take room at the sides.
        return new Insets(0, decorationWidth(g, openSymbol, width, height), 0, decorationWidth(g, closeSymbol, width, height));
    }

    public void paint(Graphics g, Shape allocation) {
        super.paint(g, allocation);
        // An allocation that is not a Rectangle is drawn within its bounding box.
        final Rectangle alloc = allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds();
        // Decorations fill the content height between the top and bottom insets.
        final float height = alloc.height - getTopInset() - getBottomInset();
        final int y = alloc.y + getTopInset();
        final Decorator open = getDecorator(openSymbol, height);
        // A decoration is drawn only where an inset was reserved, so one laid out without graphics
        // is skipped.
        if (null != open && getLeftInset() > 0) {
            open.drawDecoration(g, new Rectangle(alloc.x, y, getLeftInset(), (int) height));
        }
        final Decorator close = getDecorator(closeSymbol, height);
        if (null != close && getRightInset() > 0) {
            // The closing decoration sits against the right edge, inside the right inset.
            close.drawDecoration(g, new Rectangle(alloc.x + alloc.width - getRightInset(), y, getRightInset(), (int) height));
        }
    }
}
