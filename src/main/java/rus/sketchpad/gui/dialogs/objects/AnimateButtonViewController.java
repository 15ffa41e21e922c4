/*
 * Builds the property page for animate buttons, on top of the button page. It shows a read-only
 * preview of the JavaScript generated from the button's settings. When several objects are edited,
 * the parameters tab is removed and none of the preview wiring is set up. Otherwise the target
 * chooser, bound spinners, speed spinner and repeating-type combo all regenerate the preview
 * through updateScriptPreview.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import al.JSScanner;
import al.ScriptEditorBinder;
import al.TokenResolver;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;

import rus.sketchpad.control.impl.objcontrollers.GluedPointPredicate;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.impl.decorative.components.AnimateButtonObject;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;

import filter.AnyFilter;
import filter.ExactTypeFilter;
import filter.TrueFilter;

public class AnimateButtonViewController extends ButtonViewController implements ActionListener, ChangeListener {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    private RichTextPane scriptEditor;

    static {
        try {
            final Document document = ObjectViewLoader.loadDocument(AnimateButtonObject.class);
            PageGrouper grouper = new PageGrouper();
            // A single page group that accepts every object, so all selected animate buttons use
            // this controller.
            grouper.register(TrueFilter.INSTANCE, AnimateButtonViewController.class, document, null, "animateButtons", ResourceHelper.getString("multiediting.animateButtons"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);
        }
        catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the AnimateButtonObject?!", e);
        }
    }

    public AnimateButtonViewController(JComponent page) {
        super(page);

        // Multi-object editing drops the parameters tab and returns early. scriptEditor stays
        // null, and no listener that would call updateScriptPreview is registered.
        if (!isSingleObjectBeingEdited()) {
            final JTabbedPane tabbedPane = (JTabbedPane)engine.find("$tabbedPane");

            final Component paramsTab = engine.find("$params");
            tabbedPane.remove(paramsTab);
            paramsTab.setVisible(false);
            return;
        }

        ObjectChooserField ocfParamObject;
        {
            ocfParamObject = (ObjectChooserField)engine.find("target");
            // The target chooser only offers objects matching the combined glued-point predicate
            // and exact ParameterObject type filter.
            AnyFilter targetParamFilter = new AnyFilter(new GluedPointPredicate(), new ExactTypeFilter(ParameterObject.class));
            ocfParamObject.setObjectFilter(targetParamFilter);
        }

        {
            final ScriptingContext context = getControls().getSheet().getScriptingContext();
            {
                scriptEditor = (RichTextPane)engine.find("$script");

                // The highlighter resolves identifiers against the sheet's scripting context.
                // Context variables and registered names both get code 11, anything else gets -1.
                // With no context, every identifier gets -1.
                JSScanner tknSrcNoFuncs = new JSScanner(new TokenResolver() {
                    public int resolve(String image) {
                        if (context != null) {
                            if (context.getVariables().containsKey(image))
                                return 11;
                            else if (context.getNameContext().hasName(image))
                                return 11;
                        }
                        return -1;
                    }
                });
                new ScriptEditorBinder(tknSrcNoFuncs, scriptEditor);
            }

            final JComboBox cmbInterpolation = (JComboBox)engine.find("repeatingType");
            // The repeating type changes the generated script, so the preview is rebuilt on each
            // selection.
            cmbInterpolation.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateScriptPreview();
                }
            });
        }

        {
            ocfParamObject.addChangeListener(this);
            ((JSpinner)engine.find("lowerBound")).addChangeListener(this);
            ((JSpinner)engine.find("upperBound")).addChangeListener(this);
            ((JSpinner)engine.find("speed")).addChangeListener(this);
        }

        // Fills the preview once at open, before any listener has fired.
        updateScriptPreview();
    }

    /**
     * Regenerates the editor text by converting the button's script source to JavaScript. The
     * document is then flagged with ONLY_SAFE_UPDATES. If the conversion throws
     * CantTransformSource, the editor keeps its previous text.
     */
    private void updateScriptPreview() {
        final AnimateButtonObject animateButton = (AnimateButtonObject)getCanvasObject();
        try {
            scriptEditor.setText(animateButton.getScriptSource().convert(SourceType.JS));
            scriptEditor.getDocument().putProperty(RichTextPane.ONLY_SAFE_UPDATES, Boolean.TRUE);
        }
        catch (CantTransformSource e) {
        }
    }

    @Override
    public int getDefaultTabIndex() {
        // The parameters tab is removed for multi-object editing, so only a single object gets
        // default index 1.
        return isSingleObjectBeingEdited() ? 1 : 0;
    }

    public void stateChanged(ChangeEvent e) {
        updateScriptPreview();
    }
}
