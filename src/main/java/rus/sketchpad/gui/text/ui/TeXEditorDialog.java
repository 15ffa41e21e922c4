/*
 * Puts a TeXTextEditor above a row with Help, OK and Cancel buttons. OK sets the okPressed flag
 * and then closes through the inherited closeAction, Cancel only closes, and Help opens the
 * application's help. The text, names resolver, object formatter, palette, font and foreground are
 * passed straight to the embedded editor.
 */
package rus.sketchpad.gui.text.ui;

import richtext.NamesResolver;
import richtext.ObjectFormatter;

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

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.dialogs.ChildDialog;
import rus.sketchpad.helpers.ColorPalette;

/**
 * Modal TeX text editor dialog with OK, Cancel and Help buttons, the multi-line counterpart of
 * TeXTextField. Callers read isOkPressed after the dialog closes to tell OK from Cancel.
 */
public class TeXEditorDialog extends ChildDialog {

    /**
     * Set only by the OK button, before the dialog closes, so it stays false after Cancel.
     */
    private boolean okPressed = false;

    private final TeXTextEditor editor = new TeXTextEditor();

    private final JButton btnHelp = new JButton(ResourceHelper.getString("gui.editor.dialog.helpbutton"));
    private final JButton btnOK = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
    private final JButton btnCancel = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));

    /**
     * Each constructor calls initGUI in its body, after the editor and button fields are already
     * set.
     */
    public TeXEditorDialog() {
        initGUI();
    }

    public TeXEditorDialog(Frame frame) {
        super(frame);
        initGUI();
    }

    public TeXEditorDialog(Dialog dialog) {
        super(dialog);
        initGUI();
    }

    protected void initGUI() {
        CellConstraints cc = new CellConstraints();

        Container contentPane = getContentPane();
        // Columns: 4dlu margins around an editor column at least 300dlu wide that grows. Rows: the
        // editor, at least 150dlu tall and growing, then a 5dlu gap, the buttons and a 4dlu bottom
        // margin.
        contentPane.setLayout(new FormLayout(
                "4dlu, max(default;300dlu):grow, 4dlu",
                "fill:max(150dlu;default):grow, 5dlu, pref, 4dlu"));
        contentPane.add(editor, cc.xy(2, 1));

        JPanel buttonsPanel = new JPanel();
        contentPane.add(buttonsPanel, cc.xy(2, 3));
        // Help sits at the left, and a growing gap pushes OK and Cancel, each 70dlu wide, to the
        // right.
        buttonsPanel.setLayout(new FormLayout(
                "left:default, pref:grow, 4dlu, fill:70dlu, 4dlu, fill:70dlu",
                "center:default"));
        buttonsPanel.add(btnHelp, cc.xy(1, 1));
        buttonsPanel.add(btnOK, cc.xy(4, 1));
        buttonsPanel.add(btnCancel, cc.xy(6, 1));

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeAction.actionPerformed(e);
            }
        });
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed = true;
                closeAction.actionPerformed(e);
            }
        });
        btnHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SketchpadApplication.getApplication().showHelp(null);
            }
        });

        editor.setMinimumSize(new Dimension(500, 200));
        pack();
        // Focus goes to the inner editing pane rather than its wrapper, so keystrokes reach the
        // text.
        editor.getRawEditor().requestFocus();
    }

    /**
     * Replaces the whole document; text without a document envelope is wrapped first, and a parse
     * failure comes back as a RuntimeException.
     */
    public void setText(String text) {
        editor.setText(text);
    }

    /**
     * LaTeX serialized from the current document each time it is called.
     */
    public String getText() {
        return editor.getText();
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public void setNamesResolver(NamesResolver resolver) {
        editor.setNamesResolver(resolver);
    }

    public void setObjectFormatter(ObjectFormatter formatter) {
        editor.setObjectFormatter(formatter);
    }

    public void setPalette(ColorPalette palette) {
        editor.setPalette(palette);
    }

    public void setEditorFont(Font font) {
        editor.setEditorFont(font);
    }

    public void setEditorForeground(Color color) {
        editor.setEditorForeground(color);
    }
}
