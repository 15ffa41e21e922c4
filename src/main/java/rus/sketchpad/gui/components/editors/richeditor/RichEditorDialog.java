/*
 * A dialog that wraps a RichTextEditor and adds Help, OK and Cancel buttons, laid out with
 * JGoodies FormLayout. Every constructor runs initGUI, which builds the layout, wires the buttons,
 * packs the dialog and focuses the editing pane. Callers configure the editor through the setters,
 * show the dialog, and after it closes check isOkPressed before reading getText or getDocument.
 * The main method is a standalone demo: it sets up a dependency chain, the look and feel and
 * resource bundles, and a names resolver with sample entries, then shows the dialog with sample
 * HTML.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import richtext.NamesResolver;
import richtext.RichText;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import app.ObjectViewLoader;
import app.UiUtils;
import filter.Filter;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.dialogs.ChildDialog;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.helpers.expressions.editorkit.NamesResolverImpl;
import rus.sketchpad.model.dependencies.DependencyChainFactory;
import rus.sketchpad.model.dependencies.chainImplementations.DependencyChain1;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;

public class RichEditorDialog extends ChildDialog {

    /**
     * Only the OK button sets this flag; Cancel and other ways of closing leave it false.
     */
    private boolean okPressed = false;

    private final RichTextEditor editor = new RichTextEditor();

    private final JButton btnHelp = new JButton(ResourceHelper.getString("gui.editor.dialog.helpbutton"));
    private final JButton btnOK = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
    private final JButton btnCancel = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));

    /**
     * Creates a new <code>RichEditorDialog</code> instance.
     */
    public RichEditorDialog() {
        initGUI();
    }

    public RichEditorDialog(Frame frame) {
        super(frame);
        initGUI();
    }

    public RichEditorDialog(Dialog dialog) {
        super(dialog);
        initGUI();
    }

    protected void initGUI() {

        CellConstraints cc = new CellConstraints();

        Container contentPane = getContentPane();
        // The columns are a 4dlu margin on each side and an editor column of at least 300dlu that
        // grows. The rows are the editor (at least 150dlu, filling and growing), a 5dlu gap, the
        // buttons row and a 4dlu bottom margin.
        contentPane.setLayout(
                new FormLayout(
                        "4dlu, max(default;300dlu):grow, 4dlu",
                        "fill:max(150dlu;default):grow, 5dlu, pref, 4dlu"
                ));

        contentPane.add(editor, cc.xy(2, 1));

        JPanel buttonsPanel = new JPanel();

        contentPane.add(buttonsPanel, cc.xy(2, 3));

        // Help sits on the left. A growing spacer pushes OK and Cancel to the right, each 70dlu
        // wide with 4dlu gaps.
        buttonsPanel.setLayout(new FormLayout(
                "left:default, pref:grow, 4dlu, fill:70dlu, 4dlu, fill:70dlu"
                ,
                "center:default"));

        buttonsPanel.add(btnHelp, cc.xy(1, 1));
        buttonsPanel.add(btnOK, cc.xy(4, 1));
        buttonsPanel.add(btnCancel, cc.xy(6, 1));

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel closes through the inherited closeAction without touching okPressed.
                closeAction.actionPerformed(e);
            }
        });

        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before closing, so it is already true when the caller regains
                // control.
                okPressed = true;
                closeAction.actionPerformed(e);
            }
        });

        btnHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SketchpadApplication.getApplication().showHelp(null);
            }
        });

        // This is set before pack, which sizes the dialog from the layout.
        editor.setMinimumSize(new Dimension(500, 200));

        pack();

        // Requested after pack, so typing goes straight to the WYSIWYG pane.
        editor.getWysiwygPane().requestFocus();
    }

    public Document getDocument() {
        return editor.getWysiwygPane().getDocument();
    }

    /**
     * flushUndo runs after setText, so whatever it clears includes the edit made by loading the
     * text.
     */
    public void setText(String text) {
        editor.setText(text);

        editor.flushUndo();
    }

    public String getText() {
        return editor.getText();
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public void setBaseFont(Font font) {
        editor.setBaseFont(font);
    }

    public void setBaseForeground(Color color) {
        editor.setBaseForeground(color);
    }

    /**
     * The resolver is not kept by the dialog; it is applied directly to the WYSIWYG pane.
     */
    public void setNamesResolver(NamesResolver namesResolver) {
        ObjectFormatters.applyNamesResolver(editor.getWysiwygPane(), namesResolver);
    }

    public void setPalette(ColorPalette palette) {
        editor.setPalette(palette);
    }

    public void setObjectFilter(Filter filter) {
        editor.setObjectFilter(filter);
    }

    /**
     * Demo entry point: builds a sample dialog showing a formula and an object reference.
     */
    public static void main(String[] args) throws Exception {

        // The dependency chain is configured before any Swing work is queued.
        DependencyChainFactory.setup(DependencyChain1.class);

        // All UI setup runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    UiUtils.installLookAndFeel();

                    ObjectViewLoader.registerComponents();

                    ResourceHelper.loadBundles(
                            "resources/message_resources",
                            "resources/cursors"
                    );

                    final RichEditorDialog editor = new RichEditorDialog();

                    NamesResolverImpl namesResolver = new NamesResolverImpl();

                    // _A and _B are the names used by the formula dist(_A;_B) in the sample text,
                    // and _Z is the target of its object-ref; _c is not referenced there.
                    namesResolver.register("_A", RichText.create(TextMode.HTML, "A(point)"));
                    namesResolver.register("_B", RichText.create(TextMode.HTML, "B(point)"));
                    namesResolver.register("_c", RichText.create(TextMode.HTML,
                            "<html>" +
                                    "<table>" +
                                    "<tr><td>x</td></tr>" +
                                    "<tr><td>y</td></tr>" +
                                    "</table></html>"));
                    namesResolver.register("_Z", RichText.create(TextMode.HTML,"<html>" +
                            "<math><mi>Z</mi><mo>(</mo><mi>x</mi><mo>)=<mfrac><mi>x</mi><mi>y</mi></mfrac></math></html>"));


                    editor.setNamesResolver(namesResolver);

                    editor.setText("<html>\n" +
                            "  <head>\n" +
                            "  </head>\n" +
                            "  <body>\n" +
                            "    <p>\n" +
                            "      \t<font id=\"formula\"><formula formula=\"dist(_A;_B)\" >\n" +
                            "\t\t= &#160; </font><font id=\'result\'><object-ref ref-id=\"_Z\" ></font>\n" +
                            "\t\n" +
                            "\t\t<font id=\"suffix\">&#160;&#1084;&#1084;</font>\n" +
                            "\t\n" +
                            "    </p>\n" +
                            "  </body>\n" +
                            "</html>");

                    editor.setVisible(true);

                } catch (Exception e) {
                    // Checked exceptions are wrapped so they can leave run(), and they surface on
                    // the event dispatch thread.
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
