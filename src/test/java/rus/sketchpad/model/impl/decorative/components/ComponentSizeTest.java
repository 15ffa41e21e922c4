package rus.sketchpad.model.impl.decorative.components;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.Border;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import richtext.RichText;
import rus.sketchpad.control.impl.controllers.templates.SmoothMoveTemplate;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/** Job: a button that a script-button tool builds by a click fits its title and looks like a button. */
public class ComponentSizeTest {

    @Test
    public void clickBuiltButtonFitsItsTitle() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        // As TemplateController does: a button without size, added to the sheet and placed by the
        // button template at the rectangle of a click.
        String title = new SmoothMoveTemplate().getName();
        // Zero size, so any width the button ends up with must come from positioning it around the
        // title.
        SimpleButton button = SheetObjects.createButton(sheet, Vector2D.ZERO, new Dimension(0, 0), RichText.fromTex(title));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), button));
        SheetObjects.positionByTemplate(program.application.getViewManager().getViewCanvas(), sheet, button,
                new Rectangle(200, 300, 0, 0));
        tx.commit();

        Dimension wanted = button.getTextRenderer().getPreferredSize();
        Dimension shown = button.getButton().getSize();
        // The title has to be wider than the template's 80 px, otherwise the fit check below could
        // pass without the button growing at all.
        assertTrue("the title is wider than the template's 80 px: " + wanted, wanted.width > 80);
        assertTrue("shown " + shown + " fits the title " + wanted,
                shown.width >= wanted.width && shown.height >= wanted.height);
        Border border = button.getButton().getBorder();
        assertNotNull("a button border is painted", border);
        // The insets are taken for the button itself, the component the border is painted on.
        Insets insets = border.getBorderInsets(button.getButton());
        assertTrue("the border leaves room around the title: " + insets, insets.left > 0 && insets.top > 0);
    }
}
