/*
 * Base for property pages of component objects, handling background, border, insets and
 * auto-sizing. The constructor wires the background and border controls to actionPerformed, which
 * enables their containers and writes the chosen border into the style model. The border checkbox
 * maps to EMPTY when unchecked. The insets button opens a dialog created on first use. Size
 * spinners are tied to the resize-by-content flag in one of two ways, depending on whether the
 * page has an autosize checkbox.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.text.ui.TeXTextEditor;
import rus.sketchpad.gui.text.ui.TeXTextEditorEx;
import rus.sketchpad.gui.text.ui.TeXTextField;
import rus.sketchpad.gui.text.ui.TeXTextFieldEx;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.EnumBorder;

public abstract class BaseComponentViewController extends BaseObjectViewController implements ActionListener {
    private SizeMarginsDialog dialog;

    private final CheckboxTitledPanel panelBackground;
    private final JCheckBox chkBorder;
    private final ValueModel enumBorderModel;
    private final JComboBox cmbBorder;

    public BaseComponentViewController(JComponent page) {
        super(page);

        // Font and color come from one object's style, so they are applied only when a single
        // object is edited.
        if (isSingleObjectBeingEdited()) {
            final ComponentStyle componentStyle = (ComponentStyle)getCanvasObject().getStyle();
            setFontAndColorInRichText(componentStyle.getFont(), componentStyle.getColor());
        }

        final JButton btnEditInsets = (JButton)engine.find("$btnInsets");
        btnEditInsets.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is created on the first click and reused on later clicks.
                    if (dialog == null)
                        dialog = new SizeMarginsDialog(getControls().getDialog(), model);
                    dialog.setVisible(true);
                }
            });

        panelBackground = (CheckboxTitledPanel)engine.find("style.opaqueBackground");
        panelBackground.getCheckbox().addActionListener(this);

        chkBorder = getBorderCheckbox();
        chkBorder.addActionListener(this);

        enumBorderModel = model.getValueModel("style.enumBorder");
        cmbBorder = (JComboBox)engine.find("$style.enumBorder");
        cmbBorder.addItem(EnumBorder.BUTTON);
        cmbBorder.addItem(EnumBorder.ETCHED);
        cmbBorder.addItem(EnumBorder.LOWERED_BEVEL);
        cmbBorder.addItem(EnumBorder.RAISED_BEVEL);

        // An EMPTY border in the model means the checkbox starts unchecked; otherwise the combo
        // shows the stored border.
        Object obj = enumBorderModel.getValue();
        boolean isEmptyBorder = obj == EnumBorder.EMPTY;
        chkBorder.setSelected(!isEmptyBorder);
        if (!isEmptyBorder)
            cmbBorder.setSelectedItem(obj);

        cmbBorder.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enumBorderModel.setValue(cmbBorder.getSelectedItem());
                }
            });

        // Syncs container enablement and the border model with the initial checkbox states; called
        // with a null event.
        actionPerformed(null);

        final ValueModel resizeByContent = model.getValueModel("style.resizeByContent");

        // Автоматическое изменение размера по контенту
        final IntegerSpinner txtWidth = (IntegerSpinner)engine.find("style.width");
        final IntegerSpinner txtHeight = (IntegerSpinner)engine.find("style.height");
        final JCheckBox chkAutosize = (JCheckBox)engine.find("style.resizeByContent");

        // Pages with an autosize checkbox disable the size spinners while it is on. Without that
        // checkbox, the flag is only cleared by edits.
        if (chkAutosize != null) {
            ActionListener actionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        boolean resizeByContent = chkAutosize.isSelected();

                        txtWidth.setEnabled(!resizeByContent);
                        txtHeight.setEnabled(!resizeByContent);

                        if (!resizeByContent) {
                            int oldWidth = txtWidth.value();
                            int oldHeight = txtHeight.value();

                            // Запишем значения модели в спиннеры, затем вернём сохранённые значения
                            txtWidth.setValue(model.getValueModel("style.width").getValue());
                            txtHeight.setValue(model.getValueModel("style.height").getValue());

                            txtWidth.setValue(oldWidth);
                            txtHeight.setValue(oldHeight);
                        }
                    }
                };
            chkAutosize.addActionListener(actionListener);
            // Applies the spinner enablement for the checkbox's initial state.
            actionListener.actionPerformed(null);
        }
        else if (Boolean.TRUE.equals(resizeByContent.getValue())) {
            ChangeListener changeListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        if (Boolean.TRUE.equals(resizeByContent.getValue())) {
                            resizeByContent.setValue(Boolean.FALSE);
                        }
                    }
                };
            txtWidth.addChangeListener(changeListener);
            txtHeight.addChangeListener(changeListener);
        }

        configureTabPane(page);
    }

    /**
     * Shared by the background and border checkboxes. An unchecked border stores EMPTY; a checked
     * one stores the combo's selection.
     */
    public void actionPerformed(ActionEvent e) {
        setContainerEnabled("style.opaqueBackground", panelBackground.getCheckbox().isSelected());

        boolean hasBorder = chkBorder.isSelected();
        // The border control may be a plain checkbox or a titled panel; only the panel has
        // contents to enable.
        if (engine.find("$border") instanceof JPanel)
            setContainerEnabled("$border", hasBorder);

        if (!hasBorder)
            enumBorderModel.setValue(EnumBorder.EMPTY);
        else
            enumBorderModel.setValue(cmbBorder.getSelectedItem());
    }

    @Override
    protected int getDefaultTabIndex() {
        return 0;
    }

    /**
     * Hook that is empty here; the constructor calls it with the single edited object's font and
     * color.
     */
    protected void setFontAndColorInRichText(Font font, Color color) {
    }

    /**
     * Looks up the named component and applies the font and color if it is one of the four TeX
     * editor or field types. A missing name is ignored.
     */
    protected void setFontAndColorInRichText(String name, Font font, Color color) {
        final Component component = engine.find(name);
        if (null == component)
            return;

        if (component instanceof TeXTextEditor) {
            TeXTextEditor c = (TeXTextEditor)component;
            c.setEditorForeground(color);
            c.setEditorFont(font);
        }

        if (component instanceof TeXTextEditorEx) {
            TeXTextEditorEx c = (TeXTextEditorEx)component;
            c.setEditorForeground(color);
            c.setEditorFont(font);
        }

        if (component instanceof TeXTextField) {
            TeXTextField c = (TeXTextField)component;
            c.setEditorForeground(color);
            c.setEditorFont(font);
        }

        if (component instanceof TeXTextFieldEx) {
            TeXTextFieldEx c = (TeXTextFieldEx)component;
            c.setEditorForeground(color);
            c.setEditorFont(font);
        }
    }

    /**
     * Accepts a checkbox or a checkbox-titled panel under the $border name. Any other component,
     * including none, throws IllegalStateException.
     */
    private JCheckBox getBorderCheckbox() {
        final Component component = engine.find("$border");
        if (component instanceof JCheckBox)
            return (JCheckBox)component;
        else if (component instanceof CheckboxTitledPanel)
            return ((CheckboxTitledPanel)component).getCheckbox();
        else
            throw new IllegalStateException("$border component is unknown:" + component);
    }
}
