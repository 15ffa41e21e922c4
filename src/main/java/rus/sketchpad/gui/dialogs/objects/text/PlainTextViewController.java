/*
 * Sets up the text dialog for plain rich text. It removes the expression, attribute, alignment and
 * spring tabs and takes the attribute and alignment panels out of the block panel. When several
 * objects are selected, the content tab is removed as well, leaving only shared styling. For a
 * single object, the editor is bound to the `text` property, and the OK action is wrapped so the
 * `$text` editor refreshes before the original OK runs.
 */
package rus.sketchpad.gui.dialogs.objects.text;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rus.sketchpad.gui.text.ui.TeXTextEditorEx;
import rus.sketchpad.helpers.binding.Formatters;
import rus.sketchpad.helpers.binding.BeanModel;

public class PlainTextViewController extends BaseTextViewController {

    public PlainTextViewController(JComponent panel) {
        super(panel);

        tabbedPane.remove(expressionPanel);
        tabbedPane.remove(attrPanel);
        tabbedPane.remove(alignPanel);
        tabbedPane.remove(springPanel);
        final JPanel blockPanel = (JPanel) engine.find("$block");
        final JPanel attributesPanel = (JPanel) engine.find("$attributes");
        final JPanel ap = (JPanel) engine.find("glue.alignment");
        blockPanel.remove(attributesPanel);
        blockPanel.remove(ap);
        attributesPanel.setVisible(false);
        ap.setVisible(false);

        if (!isSingleObjectBeingEdited()) {
            tabbedPane.remove(contentPanel);
            return;
        }

        bindRichEditor(editor, model, "text");
        
        if (isSingleObjectBeingEdited()) {
            // The original OK action is captured before being replaced, so the wrapper can call it
            // after refreshing the editor.
            final Action oldOKAction = getControls().getOKAction();

            getControls().setOKAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    ((TeXTextEditorEx) engine.find("$text")).refresh();
                    oldOKAction.actionPerformed(actionEvent);
                }
            });
        }
    }

    /**
     * Delegates to `Formatters.bindComponent`, which links the editor to the bean property at
     * `beanPath`.
     */
    private static void bindRichEditor(TeXTextEditorEx editor, BeanModel beanModel, String beanPath) {
        Formatters.bindComponent(beanModel, beanPath, editor);
    }
}
