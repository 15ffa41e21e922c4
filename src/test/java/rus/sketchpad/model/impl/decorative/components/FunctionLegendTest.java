package rus.sketchpad.model.impl.decorative.components;

import static org.junit.Assert.*;

import org.junit.Test;

import app.colors.TexText;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

/** Job: a function's legend names the parameter its formula refers to, whatever the parameter's value. */
public class FunctionLegendTest {
    @Test
    public void legendNamesTheParameter() throws Exception {
        ProgramFixture program = new ProgramFixture();
        program.build();
        ISheet sheet = program.sheet();
        // As the parameter tool and the function tool make them: u(x) = a*cos(x), a clicked into the formula.
        ParameterObject a = SheetObjects.createParameter(sheet, Vector2D.ZERO, null, "a");
        a.setValue(1);
        AbstractFunctionComponent u = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), a));
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), u));
        tx.commit();
        // The source is set after the commit, once both objects are on the sheet.
        u.setSource(ScriptSource.ofExpression(a.getUid() + "*cos(x)"));

        // The legend's TeX refers to the parameter through \ref with its escaped uid, not through
        // the name or value.
        assertTrue(u.getText().getSource().contains("\\ref{" + TexText.escapeTex(a.getUid()) + "}"));
        assertEquals("a", shown(u, a));
        // The value changes from 1 to 2, but the legend must still show the name.
        a.setValue(2);
        assertEquals("a", shown(u, a));
    }

    /** The reference as the legend's renderer writes it: through the function's resolver and formatter. */
    private static String shown(AbstractFunctionComponent u, ParameterObject a) {
        // The result is ignored; the text is built first, as it is when the legend renders.
        u.getText();
        return u.getNamesResolver().resolve(a.getUid(), u.getObjectFormatter()).toPlainText();
    }
}
