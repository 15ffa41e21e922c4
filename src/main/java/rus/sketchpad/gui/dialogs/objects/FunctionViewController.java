/*
 * Base dialog controller for function objects, with two setups run from the constructor. The style
 * setup maps the font family and size combos onto the "style.font" model value. The calculator
 * setup loads the function's script source into a calculator panel. When the dialog controls allow
 * the OK action to be redefined, OK is wrapped so it first runs updatePreview, which writes the
 * edited source to the "source" model and test-evaluates the function. The previous OK action runs
 * only if that returns no error; otherwise the message is shown and focus goes back to the
 * calculator. Focus loss and change events on the panel also run updatePreview, so the model
 * follows the editor while typing.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JFormattedTextField.AbstractFormatterFactory;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.view.ErrorReporter;

public abstract class FunctionViewController extends BaseComponentViewController {

    private static final Log log = LogFactory.getLog(FunctionViewController.class);

    // a letter, optionally followed by one more letter or digit
    protected static final Pattern VARIABLE_NAME_PATTERN = Pattern.compile("[\\p{IsL}][\\p{IsL}\\d]{0,1}");

    /**
     * Each call returns a fresh formatter that accepts text only when the whole string matches
     * VARIABLE_NAME_PATTERN (matches, not find). For example "x" and "t2" pass, while "2t" and
     * "abc" are rejected with a ParseException at offset 0, whose message is the localized pattern
     * formatted with the rejected text.
     */
    protected final AbstractFormatterFactory VARIABLE_NAME_FORMATTER_FACTORY = new AbstractFormatterFactory() {

        @Override
        public AbstractFormatter getFormatter(final JFormattedTextField field) {
            return new AbstractFormatter() {

                @Override
                public Object stringToValue(final String text) throws ParseException {
                    final Matcher matcher = VARIABLE_NAME_PATTERN.matcher(text);
                    if (matcher.matches()) {
                        return text;
                    } else {
                        final String pattern = engine.getLocalizer().getString("function.error.variable-name-format");
                        throw new ParseException(MessageFormat.format(pattern, text), 0);
                    }
                }

                @Override
                public String valueToString(final Object value) throws ParseException {
                    // String.valueOf turns a null value into the text "null" rather than failing.
                    return String.valueOf(value);
                }
            };
        }
    };

    protected CalculatorPanel panelCalc;

    private ScriptingContext scriptingContext;

    /**
     * Holds the ScriptSource under "source"; updatePreview writes each edit here and puts the
     * previous value back when evaluation fails.
     */
    private ValueModel scriptModel;

    protected FunctionViewController(final JComponent control) {
        super(control);
        setupStyleTab();
        setupCalculatorTab();
    }

    private void setupStyleTab() {
        final FontsListBox cmbFontFamily = (FontsListBox) engine.find("$font-family");
        final JComboBox cmbFontSize = (JComboBox) engine.find("$font-size");
        for (final int fs : FontsUtils.FONT_SIZES) {
            cmbFontSize.addItem(Integer.valueOf(fs));
        }
        // The current font presets both combos, and one listener serves both, so a change in
        // either rebuilds the font from the two current selections.
        final ValueModel fontModel = model.getValueModel("style.font");
        final Font font = (Font) fontModel.getValue();
        cmbFontFamily.setSelectedFont(font);
        cmbFontSize.setSelectedItem(Integer.valueOf(font.getSize()));

        final ActionListener fontChangeListener = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                final Font oldFont = cmbFontFamily.getSelectedFont();
                // The derived font is always PLAIN, so any bold or italic style is dropped; the
                // size comes from the size combo, whose items were added as Integer.
                fontModel.setValue(oldFont.deriveFont(
                        Font.PLAIN,
                        ((Integer) cmbFontSize.getSelectedItem()).intValue()));
            }
        };
        cmbFontFamily.addActionListener(fontChangeListener);
        cmbFontSize.addActionListener(fontChangeListener);
    }

    protected void setupCalculatorTab() {
        panelCalc = (CalculatorPanel) engine.find("$calculator");
        scriptModel = model.getValueModel("source");
        // Without a redefinable OK action, the expression tab is removed from the pane and hidden,
        // and none of the calculator wiring below runs, so scriptingContext stays unset and OK
        // keeps its original behaviour.
        if (!getControls().canRedefineOKAction()) {
            final Component expressionTab = engine.find("$functionEditor");
            ((JTabbedPane) engine.find("$tabbedPane")).remove(expressionTab);
            expressionTab.setVisible(false);
            return;
        }

        final AbstractFunctionComponent canvasObject = (AbstractFunctionComponent) getCanvasObject();
        final ScriptSource scriptSource = (ScriptSource) scriptModel.getValue();
        scriptingContext = canvasObject.getScriptingContext();
        panelCalc.setScriptingContext(scriptingContext);
        panelCalc.setSource(scriptSource);
        panelCalc.flushUndo();
        panelCalc.setFormatter(new FunctionFormatter(canvasObject));

        final FocusListener focusListener = new FocusListener() {

            @Override
            public void focusGained(final FocusEvent e) {
            }

            @Override
            public void focusLost(final FocusEvent e) {
                updatePreview(false);
            }
        };
        panelCalc.addFocusListener(focusListener);
        panelCalc.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                updatePreview(false);
            }
        });

        // The old OK action is captured before it is replaced so the wrapper can delegate to it
        // once the source checks out.
        final Action oldAction = getControls().getOKAction();
        final AbstractAction newAction = new AbstractAction() {

            public void actionPerformed(final ActionEvent e) {
                // Passing false leaves the OK button's enabled state alone; only the returned
                // error decides whether the dialog closes.
                final Throwable ex = updatePreview(false);
                if (ex == null) {
                    oldAction.actionPerformed(e);
                } else {
                    final String message = ex.getMessage();
                    ErrorReporter.showError(message);
                    panelCalc.requestFocus();
                }
            }
        };
        getControls().setOKAction(newAction);
    }

    /**
     * Swaps in newAction while keeping the button's own text and tooltip, which setAction would
     * otherwise take from the action. The button must already have an action. Every property
     * change of the old action, such as enabling, is forwarded to whatever listeners newAction has
     * at the time of the event, so the button keeps reacting to the old action's state.
     */
    public static void wrapAction(final JButton button, final AbstractAction newAction) {
        final String text = button.getText();
        final String tip = button.getToolTipText();
        final Action oldAction = button.getAction();
        button.setAction(newAction);
        button.setText(text);
        button.setToolTipText(tip);
        oldAction.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(final PropertyChangeEvent evt) {
                for (final PropertyChangeListener listener : newAction.getPropertyChangeListeners()) {
                    listener.propertyChange(evt);
                }
            }
        });
    }

    /**
     * Applies the edited source to the model and test-evaluates the function.
     * Returns the error, or null on success.
     */
    protected Throwable updatePreview(final boolean enableOKState) {
        // With enableOKState, OK is enabled up front and disabled again on either failure path, so
        // it ends enabled only after a successful check.
        if (enableOKState) {
            enableOK(true);
        }

        // If the panel holds neither a parsed expression nor a JavaScript source, nothing is
        // written and the panel's last error is returned; "?" is logged when there is no error
        // object.
        if (!panelCalc.isExpressionParsed() && !panelCalc.isJsSet()) {
            final Throwable exception = panelCalc.getLastError();
            final String message = (exception == null) ?
                    "?" : StackTraces.getRootCause(exception).getMessage();
            log.warn(message);
            if (enableOKState) {
                enableOK(false);
            }
            return exception;
        }

        final ScriptSource newSource = panelCalc.getSource();
        final Object oldSource = scriptModel.getValue();
        try {
            scriptModel.setValue(newSource);
            final AbstractFunctionComponent function = (AbstractFunctionComponent) getCanvasObject();
            // Test call with every argument set to zero; for a two-argument function this is
            // eval(new double[] {0.0, 0.0}). Any throwable, including one from setValue, restores
            // the old source so the model is not left holding a failing script.
            function.eval(new double[function.getArgumentsCount()]);
        } catch (final Throwable e) {
            log.error("Error in script", StackTraces.getRootCause(e));
            if (enableOKState) {
                enableOK(false);
            }
            scriptModel.setValue(oldSource);
            return e;
        }
        return null;
    }

    @Override
    protected int getDefaultTabIndex() {
        // Index 1 is used only while the expression tab is still in the pane; after
        // setupCalculatorTab removed it, index 0 is used.
        return getControls().canRedefineOKAction() ? 1 : 0;
    }
}
