/*
 * Property page for two-variable scalar functions, built on FunctionViewController. It is
 * registered under the key "functions2" with the layout loaded for TwoVariableScalarFunction, and
 * both variable-name fields get the shared variable-name formatter.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import filter.TrueFilter;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.impl.decorative.components.functions.TwoVariableScalarFunction;

public class Function2ViewController extends FunctionViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        // A failed load is rethrown unchecked, so class initialisation fails rather than leaving
        // the descriptor unset.
        try {
            Document doc = ObjectViewLoader.loadDocument(TwoVariableScalarFunction.class);
            PageGrouper pages = new PageGrouper();
            pages.register(TrueFilter.INSTANCE, Function2ViewController.class, doc, null, "functions2", ResourceHelper.getString("multiediting.functions2"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pages);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the FunctionObject2?!", e);
        }
    }

    public Function2ViewController(JComponent container) {
        super(container);

        //- Variable name formatter
        for (int i = 0; i < 2; i++) {
            final JFormattedTextField txtVariableName = (JFormattedTextField)engine.find("variableName[" + i + "]");

            txtVariableName.setFormatterFactory(VARIABLE_NAME_FORMATTER_FACTORY);
        }
    }

    @Override
    protected void setupCalculatorTab() {
        super.setupCalculatorTab();
    }
}
