/*
 * Base page for text objects, splitting them into expression texts and plain texts. The static
 * block registers two controllers on one layout document. ExpressionTextViewController gets
 * objects that match the ExpressionGlue type filter, and PlainTextViewController gets objects that
 * match that same filter wrapped in NotFilter. Each instance finds its panels and inputs by id and
 * resizes the edited texts whenever auto-resize is switched on. A static helper selects a combo
 * box item, appending it if it is absent.
 */
package rus.sketchpad.gui.dialogs.objects.text;

import app.PageGrouper;
import app.ObjectViewLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jdom.Document;

import filter.NotFilter;
import filter.TypeFilter;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.objects.BaseComponentViewController;
import rus.sketchpad.gui.dialogs.objects.ObjectViewControllerDescriptor;
import rus.sketchpad.gui.text.ui.TeXTextEditorEx;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;

public class BaseTextViewController extends BaseComponentViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            Document doc = ObjectViewLoader.loadDocument(TextObject.class);
            // One filter instance serves both registrations, so the two groups are defined by the
            // same test.
            TypeFilter expressionFilter = new TypeFilter(ExpressionGlue.class);

            PageGrouper grouper = new PageGrouper();
            grouper.register(
                    expressionFilter, ExpressionTextViewController.class, doc, null,
                    "expressions", ResourceHelper.getString("multiediting.expressions")
                );

            grouper.register(
                    new NotFilter(expressionFilter), PlainTextViewController.class, doc, null,
                    "texts", ResourceHelper.getString("multiediting.texts")
                );

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);
        } catch (Exception e) {
            // A missing or unreadable layout surfaces as a RuntimeException, which fails class
            // initialization.
            throw new RuntimeException("There is no XUL descriptor for the TextObject?!", e);
        }
    }

    protected final JTabbedPane tabbedPane;
    protected final Component expressionPanel;
    protected final Component attrPanel;
    protected final Component alignPanel;
    protected final Component springPanel;
    protected final Component contentPanel;
    protected final TeXTextEditorEx editor;
    /**
     * Unlike the final panel fields above, these inputs are not final, though the constructor
     * still assigns them all.
     */
    protected JComboBox cmbPrecision;
    protected JComboBox cmbMeasureUnits;
    protected JCheckBox chkMeasureUnits;
    protected CalculatorPanel panelCalc;
    protected JCheckBox chkShowFormula;
    protected JCheckBox chkShowResult;

    public BaseTextViewController(JComponent viewRoot) {
        super(viewRoot);
        tabbedPane = (JTabbedPane) engine.find("$tabbedPane");
        expressionPanel = engine.find("$expressionPanel");
        contentPanel = engine.find("$contentPanel");
        attrPanel = engine.find("$attributes");
        alignPanel = engine.find("glue.alignment");
        springPanel = engine.find("$spring");
        editor = (TeXTextEditorEx) engine.find("$text");
        panelCalc = (CalculatorPanel) engine.find("$calculator");
        cmbPrecision = (JComboBox) engine.find("$cmbPrecision");
        cmbMeasureUnits = (JComboBox) engine.find("$cmbMeasureUnits");
        chkMeasureUnits = (JCheckBox) engine.find("$chkMeasureUnits");

        // The two display toggles are the checkboxes embedded in titled panels, not the panels
        // themselves.
        chkShowFormula = ((CheckboxTitledPanel) engine.find("$chkShowFormula")).getCheckbox();
        chkShowResult = ((CheckboxTitledPanel) engine.find("$chkShowResult")).getCheckbox();

        JCheckBox autoResize = (JCheckBox) engine.find("style.resizeByContent");
        // Only turning the option on acts: each edited text object is resized to its content at
        // that moment. Turning it off leaves the current sizes.
        autoResize.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(!autoResize.isSelected())
                    return;

                List<TextObject> allTexts = getCanvasObjects();
                for (TextObject allText : allTexts) {
                    allText.adjustSize();
                }

            }
        });
    }

    @Override
    protected int getDefaultTabIndex() {
        // Opens on the second tab, because tab indexes start at zero.
        return 1;
    }

    @Override
    protected void setFontAndColorInRichText(Font font, Color color)
    {
        // Sets font and colour on the rich-text editor whose id is "$text".
        setFontAndColorInRichText("$text", font, color);
    }

    public static void setSelectedItem(JComboBox box, Object item) {
        // Defaults to appending the item when no equal entry exists.
        setSelectedItem(box, item, true);
    }

    /**
     * Scans the model with item.equals, so a null item throws NullPointerException, and the first
     * equal entry wins. For example, for the list 2, 3, 4 and the item 5 with add true, 5 is
     * appended at index 3 and selected. With add false, the current selection stays unchanged.
     */
    public static void setSelectedItem(JComboBox box, Object item, boolean add) {
        ComboBoxModel m = box.getModel();
        for (int i = 0; i < m.getSize(); i++) {
            Object value = m.getElementAt(i);
            if (item.equals(value)) {
                box.setSelectedIndex(i);
                return;
            }
        }
        if (add) {
            box.addItem(item);
            box.setSelectedIndex(box.getItemCount() - 1);
        }
    }

}
