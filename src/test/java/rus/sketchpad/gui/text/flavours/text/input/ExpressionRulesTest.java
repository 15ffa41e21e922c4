/*
 * Lays out expression strings with ExpressionFormatter and checks the resulting blocks against the
 * mathematical shape each measurement should take. shape flattens only the top row, naming
 * references, text and boxes, while text recurses into boxes and containers and keeps just the
 * strings. shape registers the names A, B, C, s and t so their references resolve, whereas text
 * uses an empty resolver. The last test drives the angle tool with mouse events on a sized main
 * frame and checks the measured value.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import richtext.RichText;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.helpers.expressions.editorkit.NamesResolverImpl;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.impl.SheetCanvas;
import tex.tree.AbstractTextBlock;
import tex.tree.BoxToBlockWrapper;

/** Job: measurements show their formula in its mathematical shape, and the angle tool shows the angle between the rays. */
public class ExpressionRulesTest {
    /** The blocks in a row: a reference by its name, text by its string, a box by its kind. */
    private static String shape(String formula) throws Exception {
        // Each name is registered with a plain rich text of itself, so the references in the
        // formulas below resolve to these names.
        NamesResolverImpl names = new NamesResolverImpl();
        for (String name : new String[] {"A", "B", "C", "s", "t"})
            names.register(name, RichText.create(TextMode.SIMPLE, name));
        // Only the blocks of the top row are walked, so a box's content shows only as its
        // structure's class name.
        List blocks = ExpressionFormatter.layoutTextWithStyle(formula, names, ObjectFormatters.DEFAULT_FORMATTER);
        StringBuilder shape = new StringBuilder();
        // Any block of another type shows as '?', so an unexpected block fails the comparison
        // instead of being skipped.
        for (Object block : blocks) {
            if (block instanceof RefBlock)
                shape.append(((RefBlock) block).getReference());
            else if (block instanceof AbstractTextBlock)
                shape.append(((AbstractTextBlock) block).getString());
            else if (block instanceof BoxToBlockWrapper)
                shape.append('<').append(((BoxToBlockWrapper) block).getStructure().getClass().getSimpleName()).append('>');
            else
                shape.append('?');
        }
        return shape.toString();
    }

    @Test
    public void measurementsLayOutInTheirOwnShape() throws Exception {
        // A distance shows as the two point names side by side, "AB".
        assertEquals("AB", shape("dist( A ; B )"));
        // The rad and the angle forms under abs both show as the angle sign followed by the three
        // names.
        assertEquals("\u2220ABC", shape("abs( rad ( A ; B ; C ) )"));
        assertEquals("\u2220ABC", shape("abs( angle ( A ; B ; C ) )"));
        // getX and perimeter each lay out as one indexed box, and ratio of two or three arguments
        // as one fraction.
        assertEquals("<IndexedExpression>", shape("getX(A)"));
        assertEquals("<IndexedExpression>", shape("perimeter( A )"));
        assertEquals("<Fraction>", shape("ratio( s; t )"));
        assertEquals("<Fraction>", shape("ratio( A ; B ; C )"));
        // The % operator shows as " mod " after the distance's shape.
        assertEquals("AB mod 3", shape("dist(A;B) % 3"));
    }

    /** All the text of a layout, nested boxes and matrix cells included. */
    private static void text(Object block, StringBuilder out) {
        // Boxes are entered through their structure and containers through each child; other
        // blocks add nothing, and strings are joined with no separator.
        if (block instanceof AbstractTextBlock)
            out.append(((AbstractTextBlock) block).getString());
        else if (block instanceof BoxToBlockWrapper)
            text(((BoxToBlockWrapper) block).getStructure(), out);
        else if (block instanceof BlockContainer)
            for (Iterator i = ((BlockContainer) block).iterator(); i.hasNext();)
                text(i.next(), out);
    }

    private static String text(String formula) throws Exception {
        StringBuilder out = new StringBuilder();
        // An empty resolver is used, so no names are registered here.
        for (Object block : ExpressionFormatter.layoutTextWithStyle(formula, new NamesResolverImpl(), ObjectFormatters.DEFAULT_FORMATTER))
            text(block, out);
        return out.toString();
    }

    @Test
    public void piecewiseConditionShowsTheRangeItStandsFor() throws Exception {
        // Pieces and cells run together with no separator: x < 1 | x > 5 stays as written, while 1
        // <= x & x <= 5 becomes x belongsto 1 ; 5.
        assertEquals("1,  x < 1 |x > 52,  xbelongsto1 ; 5", text("piecewise(1; x < 1 | x > 5; 2; 1 <= x & x <= 5)"));
        // x > a & x < b becomes x belongsto a ; b, and x <= a shows with the less-or-equal sign.
        assertEquals("1,  xbelongstoa ; b2,  x \u2264 a", text("piecewise(1; x > a & x < b; 2; x <= a)"));
        // Written as a < x & x < b, with x on the right of the first comparison, the condition
        // stays as written instead of becoming a range.
        assertEquals("1,  a < x &x < b2,  x \u2264 a", text("piecewise(1; a < x & x < b; 2; x <= a)"));
    }

    @Test
    public void trigCallOfASumKeepsItsBrackets() throws Exception {
        // A product argument shows as sin 2x with no brackets; a sum keeps them, as a
        // BracketsDecorator box after sin.
        assertEquals("sin 2x", shape("sin(2*x)"));
        assertEquals("sin<BracketsDecorator>", shape("sin(2+x)"));
    }

    @Test
    public void angleToolShowsTheAngleBetweenTheRays() throws Exception {
        ProgramFixture program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            // Sizing and validating the frame on the event thread gives the canvas its size before
            // any event is sent.
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.validate();
        });
        JComponent canvas = ((SheetCanvas) program.application.getViewManager().getViewCanvas()).getComponent();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(program.application.getActionDispatcher().invokeActionController("angleby3points"));
            // Picked clockwise on the screen: the rays from (400,300) make atan(2), not the reflex angle.
            for (int[] p : new int[][] {{200, 300}, {400, 300}, {300, 100}}) {
                // Each point gets a move, then a press and a release with the first button, as a
                // user's click would.
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p[0], p[1], 0, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p[0], p[1], 1, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p[0], p[1], 1, false, MouseEvent.BUTTON1));
            }
        });
        TextObject text = null;
        // The last attached text object in the sheet's list is taken as the measurement.
        for (ICanvasObject o : (List<ICanvasObject>) program.sheet().getObjects())
            if (o instanceof TextObject && o.isAttached())
                text = (TextObject) o;
        assertNotNull("the angle tool made its measurement", text);
        // From the vertex (400,300) the rays go along (-200, 0) and (-100, -200), which meet at
        // atan(200/100) = atan(2), about 1.107.
        assertEquals(Math.atan(2), text.value(), 1e-9);
    }
}
