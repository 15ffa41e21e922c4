/*
 * Checks that texts and formulas survive being written as TeX and read back. Tests build a formula
 * either from a TeX snippet through read, or from a sheet object's own text. They then compare
 * what it holds through kinds, which walks the parsed tree and lists only the element kinds the
 * tests look at. write turns a parsed Formula back into TeX, so read(write(read(s))) is the round
 * trip several tests use. Tests that need sheet objects make them with ProgramFixture and add them
 * in one undo transaction before reading their text.
 */
package rus.sketchpad.gui.text;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.colors.BasicText;
import app.colors.SimpleText;
import app.colors.TexText;
import app.transform3.FixedRotationGlue;
import app.transform3.HomothetyFixedGlue;
import app.transform3.TransformationComponent;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.OverUnderDecorator;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import tex.Formula;
import tex.Visitor;

/** Job: texts and formulas are written as TeX that reads back as the same text. */
public class TexRoundTripTest {
    /**
     * The snippet is wrapped by TexText.ensureDocument before it is parsed as TeX markup, so bare
     * snippets such as "$x$" can be passed; the last two arguments are given as null.
     */
    private static Formula read(String tex) throws Exception {
        return Formula.parse(SourceType.TeX_MARKUP, TexText.ensureDocument(tex), null, null);
    }

    private static String write(Formula formula) throws Exception {
        // A new serializer is made on each call, and the formula writes itself into it before
        // getResult is read.
        LatexSerializer serializer = new LatexSerializer();
        formula.serialize(serializer);
        return serializer.getResult();
    }

    /** The kinds of the document's elements, and the underlined text blocks as "underlined". */
    private static List<String> kinds(Formula formula) {
        // The list keeps the order of the walk, which the tests compare as strings such as
        // "[script, ref A]".
        final List<String> kinds = new ArrayList<String>();
        formula.getRoot().accept(new Visitor.DefaultVisitor() {
            public void text(TextBlock item) {
                // Boolean.TRUE.equals treats an unset underline value as not underlined; plain
                // text adds nothing, so only underlined text shows in the list.
                if (Boolean.TRUE.equals(item.getFormat().getValue(FontFormat.UNDERLINE)))
                    kinds.add("underlined");
            }
            public void reference(RefBlock item) {
                kinds.add("ref " + item.getReference());
            }
            public void placeholder(Placeholder item) {
                // Placeholders for which empty() is true are left out of the list.
                if (!item.empty())
                    kinds.add("placeholder " + item.id());
            }
            public void overUnder(OverUnderDecorator item) {
                kinds.add("line " + (item.getFormat().isOver() ? "over" : "under"));
                super.overUnder(item);
            }
            public void indexedExpression(IndexedExpression item) {
                kinds.add("script");
                // The kind is added before the super call, so a script comes ahead of the
                // references and placeholders inside its index, as in "[script, ref _point1,
                // ...]".
                super.indexedExpression(item);
            }
        });
        return kinds;
    }

    @Test
    public void expressionResultFollowsItsFormulaAfterSpacedEquals() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        ISheet sheet = program.sheet();
        TextObject e = SheetObjects.createExpression(sheet);
        ExpressionGlue glue = (ExpressionGlue) e.getGlue();
        // The distance is written from the uids of the construction's points a and b, with spaces
        // around the brackets and the semicolon.
        glue.setScriptAndFormula(ScriptSource.ofExpression("dist( " + c.a.getUid() + " ; " + c.b.getUid() + " )"));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), e));
        tx.commit();
        // The text is read from a new TexText made from the document of the object's format
        // pattern.
        String tex = new TexText(((TexText) e.getFormatPattern()).getDocument()).getText();
        // The result must follow its formula after an equals sign with an escaped space on each
        // side.
        assertTrue(tex, tex.contains("\\ =\\ "));
        // Read back, the text shows no backslashes.
        String shown = new TexText(read(tex)).getContent();
        assertFalse(shown, shown.contains("\\"));
    }

    @Test
    public void functionsAreNamedAndLaidOutAsTheirOwnTextsShowThem() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("x^10"));
        AbstractFunctionComponent g = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        // As the Functions menu's y = -f(x) builds it.
        g.setSource(ScriptSource.ofExpression("-" + f.getUid() + "(x)"));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), f));
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), g));
        tx.commit();
        // A call of f in g's formula shows f's name, as f's own text "f(x) = ..." does.
        assertEquals(f.getFunctionName(), ((TexText) new ObjectReferences(sheet).resolve(f.getUid(), g.getObjectFormatter())).getContent());
        // f's power and g's argument brackets read back.
        assertTrue(kinds(read(f.getText().getText())).contains("script"));
        String gTex = g.getText().getText();
        // g's TeX must hold a \left( bracket and, once parsed, a reference to f by its uid, not by
        // its name.
        assertTrue(gTex, gTex.contains("\\left(") && kinds(read(gTex)).contains("ref " + f.getUid()));
    }

    @Test
    public void scriptsKeepTheirReferencesAndPlaceholders() throws Exception {
        // A measurement's index names its point; the text editor's superscript leaves a placeholder.
        String tex = write(read("$x_{\\ref{\\_point1}}$ and $2^{\\placeholder{withoutId}}$"));
        // The written TeX is the assertion message, so a failure shows it; the expected list is in
        // visit order, each script before what its index holds.
        assertEquals(tex, "[script, ref _point1, script, placeholder withoutId]", kinds(read(tex)).toString());
    }

    @Test
    public void fixedDilationAndRotationLabelsReferToTheirCenterByUid() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        c.a.setUid("A"); // a uid as a construction file may hold it
        TransformationComponent h = SheetObjects.createTransformation(program.sheet());
        // Dilation by factor 2 and rotation by a quarter turn, both about point a.
        h.setGlue(new HomothetyFixedGlue(2, c.a));
        TransformationComponent r = SheetObjects.createTransformation(program.sheet());
        r.setGlue(new FixedRotationGlue(Math.PI / 2, c.a));
        Transaction2 tx = program.sheet().getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(program.sheet().getRootFrame(), h));
        tx.execute(new CreateObjectsAction(program.sheet().getRootFrame(), r));
        tx.commit();
        // Each label holds a script whose index refers to the centre by the uid "A" set above.
        assertEquals("[script, ref A]", kinds(read(h.getText().getText())).toString());
        assertEquals("[script, ref A]", kinds(read(r.getText().getText())).toString());
    }

    @Test
    public void underlineIsALineUnderAFormulaAndUnderlinedText() throws Exception {
        Formula formula = read("$\\underline{x+1}$ and \\underline{text}");
        assertEquals("[line under, underlined]", kinds(formula).toString());
        // Written and read again, the list must match the first reading: a line under the maths
        // part and the underlined text.
        assertEquals("[line under, underlined]", kinds(read(write(formula))).toString());
    }

    @Test
    public void colouredLineKeepsItsColourWhenWritten() throws Exception {
        Formula formula = read("$\\overline{x+1}$");
        final List<OverUnderDecorator> lines = new ArrayList<OverUnderDecorator>();
        formula.getRoot().accept(new Visitor.DefaultVisitor() {
            public void overUnder(OverUnderDecorator item) {
                lines.add(item);
            }
        });
        SimpleFormat red = new SimpleFormat();
        red.setValue(ColourFormat.colour, Color.RED);
        // The visitor only collects the decorators, so the colour is applied to the first overline
        // after the walk is done.
        lines.get(0).applyFormat(red, true);
        String tex = write(formula);
        // The colour is written by name in a \textcolor that wraps the whole overline.
        assertTrue(tex, tex.contains("\\textcolor{red}{\\overline{x+1}}"));
        // A second write must give the same TeX as the first.
        assertEquals(tex, write(formula));
    }

    @Test
    public void parameterListEmptyOrEndingInACommaOrSpaceStaysInMathMode() throws Exception {
        // The parameter lists here are empty, end in a comma, or end in a space; in each case y_2
        // after them must still parse in maths mode, giving exactly one script.
        assertEquals("[script]", kinds(read("$\\styled[]{x}+y_2$")).toString());
        assertEquals("[script]", kinds(read("$\\styled[italic=true,]{x}+y_2$")).toString());
        assertEquals("[script]", kinds(read("$\\styled[italic=true ]{x}+y_2$ after")).toString());
    }

    @Test
    public void plainTextTurnedIntoTexKeepsItsSpecialCharacters() throws Exception {
        // Underscore, braces and caret in BasicText and SimpleText come back unchanged as the
        // converted TeX text's content.
        assertEquals("a_b {c} x^2", TexText.convertToTex(new BasicText("a_b {c} x^2"), null, null).getContent());
        assertEquals("f_1", TexText.convertToTex(new SimpleText("f_1"), null, null).getContent());
    }
}
