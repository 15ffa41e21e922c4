/*
 * Drives the dialog tab set for expression-based text. The constructor hides the style checkboxes
 * and ties the font-family and font-size boxes to `style.font`. When exactly one object is edited,
 * it also fills the calculator tab from the object's `ExpressionGlue`. Every later edit in the
 * calculator, checkboxes or combo boxes calls `updatePreview`. That method copies the choices into
 * the glue value models, test-runs the script and switches OK on or off. With several objects
 * selected, the calculator tab is removed and only the style handling applies. The static helpers
 * fill and read the precision and unit combo boxes and are public, so other dialogs can use them.
 */
package rus.sketchpad.gui.dialogs.objects.text;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.Localizer;

import filter.AndFilter;
import filter.AnyFilter;
import filter.ExactTypeFilter;
import filter.ValueFilter;
import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.LocalizedValue;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

public class ExpressionTextViewController extends BaseTextViewController {

    private static final Log log = LogFactory.getLog(ExpressionTextViewController.class);

    protected ScriptingContext scriptingContext;
    protected ValueModel showSuffixModel;
    protected ValueModel suffixModel;
    protected ValueModel showFormulaModel;
    protected ValueModel showPrefixModel;
    protected ValueModel prefixModel;
    protected ValueModel formulaModel;
    protected ValueModel showResultModel;
    protected ValueModel resultFormatPatternModel;
    protected ValueModel scriptModel;

    public ExpressionTextViewController(JComponent panel) {
        super(panel);

        // The plain content tab is dropped in every case, because the text comes from the
        // calculator tab. When several objects are selected, that tab is dropped too.
        tabbedPane.remove(contentPanel);
        setupStyleTab();

        // The casts require the single edited object to be a `TextObject` whose glue is an
        // `ExpressionGlue`; any other type throws `ClassCastException` here.
        if (isSingleObjectBeingEdited()) {
            TextObject textObject = (TextObject) getCanvasObject();
            ExpressionGlue expressionGlue = (ExpressionGlue) textObject.getGlue();
            setupCalculatorTab(expressionGlue);
        } else {
            tabbedPane.remove(expressionPanel);
        }
    }

    /**
     * The bold, italic and underline controls are hidden for any selection. The per-part font and
     * colour and the family/size binding are set up only for a single object.
     */
    private void setupStyleTab() {
        Component[] c = new Component[] {
                engine.find("$underline"),
                engine.find("$bold"),
                engine.find("$italic")
        };
        for (Component component : c) {
            component.setVisible(false);
        }
        if (!isSingleObjectBeingEdited()) {
            return;
        }

        // Before binding the shared `style.font`, the font and colour of all four text parts
        // (prefix, formula, result, suffix) are set to null.
        model.getValueModel("glue.prefixAttributes.font").setValue(null);
        model.getValueModel("glue.formulaAttributes.font").setValue(null);
        model.getValueModel("glue.resultAttributes.font").setValue(null);
        model.getValueModel("glue.suffixAttributes.font").setValue(null);
        model.getValueModel("glue.prefixAttributes.color").setValue(null);
        model.getValueModel("glue.formulaAttributes.color").setValue(null);
        model.getValueModel("glue.resultAttributes.color").setValue(null);
        model.getValueModel("glue.suffixAttributes.color").setValue(null);

        final FontsListBox cmbFontFamily = (FontsListBox) engine.find("$font-family");
        final JComboBox cmbFontSize = (JComboBox) engine.find("$font-size");
        final JCheckBox underlineBox = (JCheckBox) engine.find("$underline");
        final JCheckBox boldBox = (JCheckBox) engine.find("$bold");
        final JCheckBox italicBox = (JCheckBox) engine.find("$italic");
        underlineBox.setVisible(false);
        italicBox.setVisible(false);
        boldBox.setVisible(false);

        // Sizes are added as boxed `Integer`s, so the listener below can cast the selected item
        // back to `Integer`.
        for (int size : FontsUtils.FONT_SIZES) {
            cmbFontSize.addItem(size);
        }

        final ValueModel fontModel = model.getValueModel("style.font");
        // `style.font` must hold a non-null `Font`, or `getSize` throws `NullPointerException`.
        Font selected = (Font) fontModel.getValue();
        cmbFontFamily.setSelectedFont(selected);
        cmbFontSize.setSelectedItem(selected.getSize());

        // One listener serves both combo boxes. It always builds a plain font from the chosen
        // family at the chosen size, so family "Serif" with 14 gives Serif plain 14, and any bold
        // or italic setting is dropped.
        ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Font font = cmbFontFamily.getSelectedFont();
                fontModel.setValue(font.deriveFont(Font.PLAIN, (Integer) cmbFontSize.getSelectedItem()));
            }
        };

        cmbFontFamily.addActionListener(l);
        cmbFontSize.addActionListener(l);
    }

    /**
     * This must run after `model` and the calculator widgets exist. It reads the glue properties
     * into the controls, then wires every control to `updatePreview`.
     */
    private void setupCalculatorTab(final ExpressionGlue expressionGlue) {
        showPrefixModel = model.getValueModel("glue.showPrefix");
        prefixModel = model.getValueModel("glue.prefix");
        showFormulaModel = model.getValueModel("glue.showFormula");
        formulaModel = model.getValueModel("glue.formula");
        showResultModel = model.getValueModel("glue.showResult");
        resultFormatPatternModel = model.getValueModel("glue.resultFormatPattern");
        showSuffixModel = model.getValueModel("glue.showSuffix");
        suffixModel = model.getValueModel("glue.suffix");
        scriptModel = model.getValueModel("glue.scriptletSource");

        ScriptSource src = (ScriptSource) scriptModel.getValue();

        // These unboxing casts throw `NullPointerException` if the glue has no value for the flag.
        chkShowResult.setSelected((Boolean) showResultModel.getValue());
        chkMeasureUnits.setSelected((Boolean) showSuffixModel.getValue());
        chkShowFormula.setSelected((Boolean) showFormulaModel.getValue());
        scriptingContext = expressionGlue.getScriptingContext();
        panelCalc.setScriptingContext(scriptingContext);
        panelCalc.setSource(src);
        panelCalc.flushUndo();

        // Clicking a function component inserts a call with sample arguments. One variable gives
        // "uid( 1 )", two give "uid(1.0; 1.0)", and any other count, including zero, falls back to
        // "uid( 1 )". All other objects use the default text.
        panelCalc.setFormatter(new CalculatorPanel.DefaultFormatter() {
            @Override
            public String format(ICanvasObject object) {
                if (object instanceof AbstractFunctionComponent) {
                    AbstractFunctionComponent component = (AbstractFunctionComponent) object;
                    List varNames = component.getVariableNames();
                    if (varNames.size() == 1) {
                        return object.getUid() + "( 1 )";
                    } else if (varNames.size() == 2) {
                        return object.getUid() + "(1.0; 1.0)";
                    } else {
                        return object.getUid() + "( 1 )";
                    }
                } else {
                    return super.format(object);
                }
            }
        });

        // Sheet clicks insert values, geometric objects and functions (the formatter above), but
        // not the expression itself or what is built from it.
        panelCalc.setObjectFilter(new AndFilter(new CanvasObjectFilter(getCanvasObject()), new AnyFilter(
                ValueFilter.INSTANCE, new ExactTypeFilter(IGeomObject.class), new ExactTypeFilter(AbstractFunctionComponent.class))));

        Localizer ls = engine.getLocalizer();

        fillPrecisionList(cmbPrecision, ls);
        setupMeasureUnitsList(ls, cmbMeasureUnits, suffixModel.getValue());

        // A probe item with an empty label and the stored pattern is used to select the entry for
        // the current format.
        LocalizedValue selectedItem = new LocalizedValue("", resultFormatPatternModel.getValue());
        setSelectedItem(cmbPrecision, selectedItem);

        // Calculator edits arrive as change events, and checkbox or combo changes as action
        // events. Both simply re-run `updatePreview`.
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        };

        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updatePreview();
            }
        };

        panelCalc.addChangeListener(changeListener);
        chkShowFormula.addActionListener(actionListener);
        chkShowResult.addActionListener(actionListener);
        cmbPrecision.addActionListener(actionListener);
        chkMeasureUnits.addActionListener(actionListener);
        cmbMeasureUnits.addActionListener(actionListener);

        // The initial run makes the models and the OK button reflect the loaded settings before
        // the user changes anything.
        updatePreview();
    }

    /**
     * Заполнение списка единиц измерения наименованиями и значениями
     * @param ls        класс для работы с локалями
     * @param model     комбо-бокс, который нужно заполнить
     * @param selected  выбранное значение
     */
    public static void setupMeasureUnitsList(Localizer ls, JComboBox model, Object selected) {
        model.addItem(new LocalizedValue(ls.getString("text.units.mm-name"), ls.getString("text.units.mm")));
        model.addItem(new LocalizedValue(ls.getString("text.units.cm-name"), ls.getString("text.units.cm")));
        model.addItem(new LocalizedValue(ls.getString("text.units.dm-name"), ls.getString("text.units.dm")));
        model.addItem(new LocalizedValue(ls.getString("text.units.m-name"), ls.getString("text.units.m")));
        model.addItem(new LocalizedValue(ls.getString("text.units.km-name"), ls.getString("text.units.km")));
        model.addItem(new LocalizedValue(ls.getString("text.units.mm2-name"), ls.getString("text.units.mm2")));
        model.addItem(new LocalizedValue(ls.getString("text.units.cm2-name"), ls.getString("text.units.cm2")));
        model.addItem(new LocalizedValue(ls.getString("text.units.dm2-name"), ls.getString("text.units.dm2")));
        model.addItem(new LocalizedValue(ls.getString("text.units.m2-name"), ls.getString("text.units.m2")));
        model.addItem(new LocalizedValue(ls.getString("text.units.km2-name"), ls.getString("text.units.km2")));
        model.addItem(new LocalizedValue(ls.getString("text.units.percents-name"), ls.getString("text.units.percents")));
        model.addItem(new LocalizedValue(ls.getString("text.units.degree-name"), ls.getString("text.units.degree")));
        model.addItem(new LocalizedValue(ls.getString("text.units.rad-name"), ls.getString("text.units.rad")));

        LocalizedValue selectedItem = new LocalizedValue("", selected);
        setSelectedItem(model, selectedItem);
    }

    /**
     * Заполнение точности отображения форматом и локализованной подсказкой
     * @param model комбо-бокс, который нужно заполнить
     * @param ls    класс для работы с локалями
     */
    public static void fillPrecisionList(JComboBox model, Localizer ls) {
        model.addItem(new LocalizedValue(ls.getString("text.formats.thousands"), "{0,number,0###;'−'0###}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.hundreds"), "{0,number,0##;'−'0##}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.tens"), "{0,number,0#;'−'0#}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.whole"), "{0,number,0;'−'0}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.decimal"), "{0,number,0.0;'−'0.0}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.hundredth"), "{0,number,0.00;'−'0.00}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.mil"), "{0,number,0.000;'−'0.000}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.millionth"), "{0,number,0.000000;'−'0.000000}"));
        model.addItem(new LocalizedValue(ls.getString("text.formats.billionth"), "{0,number,0.000000000;'−'0.000000000}"));
    }

    /**
     * Обновление параметров отображения формулы
     */
    private void updatePreview() {
        TextObject textObject = (TextObject) getCanvasObject();
        ExpressionGlue glue = (ExpressionGlue) textObject.getGlue();
        final boolean showResult = chkShowResult.isSelected();
        final boolean showMeasures = chkMeasureUnits.isSelected();
        // OK starts enabled and is switched off when no usable source exists or the test run
        // fails.
        enableOK(true);

        // If neither a parsed expression nor JavaScript is present, no model is written, and only
        // the enabling of the dependent controls below is updated.
        if (!panelCalc.isExpressionParsed() && !panelCalc.isJsSet()) {
            enableOK(false);
        } else {
            ScriptSource src = panelCalc.getSource();
            final String format = getSelectedFormat(cmbPrecision);
            boolean showFormula = chkShowFormula.isSelected();

            TextObject root = (TextObject) getCanvasObject();

            // checking for recursion
            try {
                // If the source refers to the edited object's own uid, the method returns at once,
                // skipping all model writes and control enabling. If `getIds` throws, the check is
                // skipped.
                if (src.getIds().contains(root.getUid())) {
                    return;
                }
            } catch (Throwable  t) { /* ignored */ }

            String result;
            // An expression source is wrapped as formula markup. If conversion throws, the
            // exception message becomes the shown text. A script source gets fixed placeholder
            // text, and its formula is hidden.
            if (src.getType() == SourceType.EXPRESSION) {
                try {
                    result = "<formula formula=\"" + src.convert(SourceType.EXPRESSION) + "\" ></formula>";
                    if (glue.isFormulaByExpression()) {
                        formulaModel.setValue(result);
                    }
                } catch (Throwable e) {
                    log.error(e);
                    result = e.getMessage();
                }

            } else {
                result = "very complex java-script";
                showFormula = false;
            }

            String suffix = getSelectedUnit(cmbMeasureUnits);
            suffixModel.setValue(suffix);
            showSuffixModel.setValue(showMeasures);
            resultFormatPatternModel.setValue(format);

            showResultModel.setValue(showResult);

            // The formula text and its visibility are written only when the glue derives its
            // formula from the expression.
            if (glue.isFormulaByExpression()) {
                formulaModel.setValue(result);
                showFormulaModel.setValue(showFormula);
            }

            // The previous source is kept so a failing script can be put back.
            Object old = scriptModel.getValue();

            try {
                scriptModel.setValue(src);
                Object numberResult = scriptingContext.execute();
                scriptingContext.toDouble(numberResult); // check cast
            } catch (Throwable e) {
                log.error("Error in script", StackTraces.getRootCause(e));
                scriptModel.setValue(old);
                enableOK(false);
            }
        }
        // Precision and units apply only when the result is shown. The unit list also needs the
        // units checkbox to be ticked.
        cmbPrecision.setEnabled(showResult);
        chkMeasureUnits.setEnabled(showResult);
        cmbMeasureUnits.setEnabled(showResult && showMeasures);
    }

    /**
     * @param model модель, содержащая выбранную единицу измерения
     * @return      выбранная единица измерения из комбо-бокса
     */
    public static String getSelectedUnit(JComboBox model) {
        Object value = model.getSelectedItem();
        if (value instanceof String) {
            return (String) value;
        }
        final LocalizedValue item = (LocalizedValue) value;
        return (String) item.getValue();
    }

    /**
     * @param model модель, содержащая выбранный формат
     * @return      выбранный формат точности из комбо-бокса
     */
    public static String getSelectedFormat(JComboBox model) {
        Object formatValue = model.getSelectedItem();

        if (formatValue instanceof String) {
            String val = (String) formatValue;
            if (val.trim().length() == 0) {
                val = "{0}";
            }
            return val;
        }

        final LocalizedValue item = (LocalizedValue) formatValue;
        return (String) item.getValue();
    }
}
