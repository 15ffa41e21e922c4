/*
 * Lets the user pick a color, or a cycling color source, from a drop-down grid of swatches,
 * optionally scaled by an opacity percentage, and notifies ActionListeners when the choice
 * changes. Popup items, the spinner and the color dialog all feed modelFromUI. That method turns
 * the percent into a 0..255 alpha and calls setColorSource, which stores the chosen source, its
 * opaque variant and its alpha, refreshes the spinner and previews through uiFromModel, and fires
 * an action event. The inTransition flag keeps the spinner's own change events from looping back
 * into the model while code sets the spinner.
 */
package rus.sketchpad.gui.components.colorchooser;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.UiUtils;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.BorderedIcon;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.components.SimpleDropDownButton;
import rus.sketchpad.gui.components.Validatable;
import rus.sketchpad.gui.components.helpers.PopupGrid;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.helpers.CircleColorSource;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.view.renderers.RenderUtils;

public class ColorSelectionPanel extends JPanel implements ChangeListener, Validatable, ParameterTarget {

    
    private final static int PREVIEW_ICON_HEIGHT = 20;


    private final static int PREVIEW_ICON_WIDTH = 20;

    /**
     * These colors form the initial palette installed by the constructor; setPalette or
     * setParameter can replace it.
     */
    private final static Color[] BASE_COLORS = new Color[] {
    	Color.RED,
    	Color.BLUE,
    	Color.CYAN,
    	Color.BLACK,
    	Color.YELLOW,
    	Color.ORANGE,
    	Color.GREEN,
    	Color.GRAY,
    	Color.MAGENTA,
    	Color.PINK,
    	Color.WHITE,
    };

    private boolean showAlpha = false;


    /**
     * When true, the popup also offers the palette's dark and light colors as cycling sources.
     */
    private boolean dynamicColors = false;

    private final JLabel lblColorDisplay = new JLabel();

    private final JLabel lblPercent = new JLabel("% = ");

    private final JLabel lblMultiply = new JLabel("\u00d7");


    /**
     * This preview is for single colors. It is given the alpha-bearing color, so its checker
     * pattern shows through a translucent choice.
     */
    private final CheckerboardColorIcon iconColorDisplay = new CheckerboardColorIcon(PREVIEW_ICON_WIDTH, PREVIEW_ICON_HEIGHT);


    private final ColorSwatchIcon iconMultiColorDisplay = new ColorSwatchIcon(Collections.EMPTY_LIST, PREVIEW_ICON_WIDTH,
                                                                                        PREVIEW_ICON_HEIGHT);


    /**
     * lblColorDisplay shows this icon, and uiFromModel rewraps it around whichever of the two
     * previews matches the current source.
     */
    private final transient BorderedIcon previewIcon = new BorderedIcon(null, 0, UIManager.getColor("controlDkShadow"));


    private final SimpleDropDownButton btnColors;


    private final IntegerSpinner alphaSpinner = new IntegerSpinner(0, 0, 100, 10);

    private final PopupGrid popup;


    /**
     * Extra popup entries placed after the color swatches; every change to this list rebuilds the
     * popup.
     */
    private final List additionalActions = new ArrayList();

    /**
     * Holds the current choice with alpha forced to 255; button painting and spinner changes use
     * it, while the alpha is kept separately.
     */
    private ColorSource rawColorSource = new StaticColorSource(Color.WHITE);

    /**
     * Opacity on a 0..255 scale, while the spinner shows 0..100 percent.
     */
    private int alpha = 100;


    /**
     * Holds the current choice including its alpha; getColorSource returns it and setColorSource
     * compares against it.
     */
    private transient ColorSource colorSource = rawColorSource;

    private boolean valid = true;

    /**
     * True while code changes the spinner or the model, so stateChanged ignores the resulting
     * spinner events.
     */
    private transient boolean inTransition = false;


    private ColorPalette palette;


    /**
     * The dark and light sources are rebuilt on every setPalette call; paintRawColor and
     * uiFromModel recognise the raw source by equality with them.
     */
    private CircleColorSource darkColorSource;

    private CircleColorSource lightColorSource;


    private final ColorSwatchIcon darkColorSourceIcon = new ColorSwatchIcon(Collections.EMPTY_LIST, 32, 32);

    private final ColorSwatchIcon lightColorSourceIcon = new ColorSwatchIcon(Collections.EMPTY_LIST, 32, 32);

    /**
     * Defaults to a single space, so an unset text counts as blank in updateText.
     */
    private String mainButtonText = " ";

    public ColorSelectionPanel() {
        // The popup is created before the button because the button's constructor takes it.
        popup = new PopupGrid(null);

        {
            btnColors = new SimpleDropDownButton(popup) {
                @Override
                protected void paintComponent(Graphics g) {
                    // While valid, the area inside the insets gets the color fill. The translation
                    // lets paintRawColor draw from (0, 0), and the finally block undoes it so
                    // default painting sees normal coordinates.
                    if (valid) {
                        Insets insets = getInsets();
                        int width = getWidth() - insets.left - insets.right;
                        int height = getHeight() - insets.top - insets.bottom;
                        g.translate(insets.left, insets.top);
                        boolean retval;
                        try {
                            retval = paintRawColor(this, g, width, height);
                        } finally {
                            g.translate(-insets.left, -insets.top);
                        }
                        // Sources that paintRawColor cannot draw fall back to normal button
                        // painting. With non-blank text, the default painting also runs, with
                        // opacity forced on and then restored.
                        if (!retval) {
                            super.paintComponent(g);
                        } else if (this.getText().trim().length() > 0) {
                            // paint the text over the color fill
                            boolean o = this.isOpaque();
                            this.setOpaque(true);
                            try {
                                super.paintComponent(g);
                            } finally {
                                this.setOpaque(o);
                            }
                        }
                    } else {
                        super.paintComponent(g);
                    }
                }
            };
            btnColors.setMargin(new Insets(0, 0, 0, 0));
            btnColors.setText("  ");
        }
        initGUI();
        // Installing the palette fills the popup through setupPopup and refreshes the previews, so
        // the initial white choice is shown from the start.
        setPalette(new ColorPalette(Arrays.asList(BASE_COLORS)));
    }

    private void initGUI() {
        setOpaque(false);
        // The main button stays disabled; setEnabled toggles only the arrow button, the spinner
        // and the labels.
        btnColors.setEnabled(false);
        alphaSpinner.addChangeListener(this);

        previewIcon.setWrapped(iconColorDisplay);
        lblColorDisplay.setIcon(previewIcon);

        lblColorDisplay.setHorizontalAlignment(SwingConstants.CENTER);
        lblColorDisplay.setVerticalAlignment(SwingConstants.CENTER);

        // showAlpha starts false, so this passes true, and the changed value makes setShowAlpha
        // build the layout. Passing the current value would leave the panel empty.
        setShowAlpha(!showAlpha);
    }

    public void addAction(Action a) {
        additionalActions.add(a);
        // Rebuilding the popup is what makes the new action appear; removeAction and clearActions
        // do the same.
        setupPopup(palette);
    }

    public void removeAction(Action a) {
        additionalActions.remove(a);
        setupPopup(palette);
    }

    public void clearActions() {
        additionalActions.clear();
        setupPopup(palette);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btnColors.getArrowButton().setEnabled(enabled);
        alphaSpinner.setEnabled(enabled);
        lblPercent.setEnabled(enabled);
        lblMultiply.setEnabled(enabled);
    }

    /**
     * Binds the panel to the adapter's value model, as a ColorSource or as a Color by the value
     * the model holds now.
     */
    public void setModel(rus.sketchpad.gui.components.ColorSelectionAdapter model) {
        if (model.holdsColorSource()) {
            app.binding.widgets.ColorSelectionBinder.bindColorSource(this, model.getValueModel());
        } else {
            app.binding.widgets.ColorSelectionBinder.bindColor(this, model.getValueModel());
        }
    }

    public void setValid(boolean b) {
        valid = b;
        updateText();
    }

    public void setColorsText(String text) {
        mainButtonText = text;
        updateText();
    }

    private void updateText() {
        // An invalid state marks the text with a question mark and shows 0 percent, and a valid
        // state without the spinner resets it to 100. Both go through setAlphaSpinnerValue, so the
        // model is not changed.
        if (valid) {
            btnColors.setText(mainButtonText);
            if (!showAlpha) {
                setAlphaSpinnerValue(100);
            }
        } else {
            if (mainButtonText.trim().length() == 0) {
                btnColors.setText("?");
            } else {
                btnColors.setText(mainButtonText + "(?)");
            }
            setAlphaSpinnerValue(0);
        }
    }

    public void setPalette(ColorPalette cp) {
        palette = cp;
        // The dark and light lists go both to new cycling sources and to the swatch icons painted
        // on the button.
        final List darkColors = palette.getDarkColors();
        final List lightColors = palette.getLightColors();
        darkColorSource = new CircleColorSource(darkColors);
        lightColorSource = new CircleColorSource(lightColors);
        darkColorSourceIcon.setColors(darkColors);
        lightColorSourceIcon.setColors(lightColors);
        setupPopup(cp);
    }

    private void setupPopup(ColorPalette cp) {
        // The popup is filled in this order: fixed colors, then a separator and user colors if
        // there are any, then the dark and light sources when dynamicColors is set, then the extra
        // actions, and last the "more" item under the "South" constraint.
        popup.removeAll();
        for (Iterator it = cp.getDefaultColors().iterator(); it.hasNext();) {
            Color color = (Color)it.next();
            popup.add(createColorItem(color));
        }
        Iterable userColors = cp.getUserColors();
        if (userColors.iterator().hasNext()) {
            popup.addSeparator();
            for (Iterator it = userColors.iterator(); it.hasNext();) {
                Color color = (Color)it.next();
                popup.add(createColorItem(color));
            }
        }
        if (dynamicColors) {
            popup.add(createColorSourceItem(darkColorSource, ResourceHelper.getString("controllers.colorsetter.dark-colors")));
            popup.add(createColorSourceItem(lightColorSource, ResourceHelper.getString("controllers.colorsetter.light-colors")));
        }
        JMenuItem more = new JMenuItem(ResourceHelper.getString("gui.popup.colortable.more"));
        more.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDialog();
            }
        });

        for (Iterator it = additionalActions.iterator(); it.hasNext();) {
            Action a = (Action)it.next();
            JMenuItem menuItem = new JMenuItem(a);
            // An action's "constraints" value is copied into the item's client property under the
            // same key the "more" item uses.
            if (a.getValue("constraints") != null) {
                menuItem.putClientProperty("constraints", a.getValue("constraints"));
            }
            popup.add(menuItem);
        }
        more.putClientProperty("constraints", "South");
        popup.add(more);
        // Each rebuild ends by refreshing the spinner and previews from the current model.
        uiFromModel();
    }

    public boolean isShowAlpha() {
        return showAlpha;
    }

    public void setShowAlpha(boolean showAlpha) {
        if (showAlpha != this.showAlpha) {
            this.showAlpha = showAlpha;
            // The panel is cleared and rebuilt with a new FormLayout. With alpha shown it has six
            // columns: button, arrow, multiply sign, spinner, percent sign and preview; otherwise
            // it has only the button and arrow.
            this.removeAll();

            String colSpec;
            String rowSpec;
            if (showAlpha) {
                colSpec = "26dlu, 14dlu, c:12dlu, f:max(25dlu;pref):g, c:20dlu, f:15dlu";
                rowSpec = "f:pref:g";
            } else {
                colSpec = "f:max(25dlu;pref):g, 14dlu";
                rowSpec = "f:pref:g";
            }
            FormLayout formLayout = new FormLayout(colSpec, rowSpec);
            DefaultFormBuilder builder = new DefaultFormBuilder(formLayout, this);
            CellConstraints cc = new CellConstraints();

            builder.add(btnColors, cc.xy(1, 1));
            builder.add(btnColors.getArrowButton(), cc.xy(2, 1));
            if (showAlpha) {
                builder.add(lblMultiply, cc.xy(3, 1));
                builder.add(alphaSpinner, cc.xy(4, 1));
                builder.add(lblPercent, cc.xy(5, 1));
                builder.add(lblColorDisplay, cc.xy(6, 1));
            }
        }
    }

    public boolean isDynamicColors() {
        return dynamicColors;
    }

    public void setDynamicColors(boolean dynamicColors) {
        if (dynamicColors != this.dynamicColors) {
            this.dynamicColors = dynamicColors;
            // Reinstalling the same palette rebuilds the popup with or without the dark and light
            // entries.
            setPalette(palette);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in JComponent's listenerList and called by fireActionEvent.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public boolean setParameter(String name, Object value) {
        // Only "palette" is handled, and its value must be a ColorPalette; any other name returns
        // false.
        if ("palette".equals(name)) {
            setPalette((ColorPalette)value);
            return true;
        }
        return false;
    }

    private void fireActionEvent() {
        final Object[] list = listenerList.getListenerList();
        ActionEvent event = null;
        // The list holds class and listener pairs. Walking it backwards calls the last-added
        // listener first, and the event is created only if an ActionListener is present.
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == ActionListener.class) {
                if (event == null) {
                    event = new ActionEvent(this, 0, "changed");
                }
                ((ActionListener)list[i + 1]).actionPerformed(event);
            }
        }
    }

    /**
     * Paints the current raw color source into the given area.
     * Returns false if the source is of a kind this method can't paint.
     */
    private boolean paintRawColor(JComponent comp, Graphics g, int width, int height) {
        if (rawColorSource instanceof StaticColorSource) {
            g.setColor(((StaticColorSource)rawColorSource).get());
            g.fillRect(0, 0, width, height);
            return true;
        } else if (rawColorSource.equals(lightColorSource)) {
            g.setColor(comp.getBackground());
            g.fillRect(0, 0, width, height);

            lightColorSourceIcon.setWidth(width);
            lightColorSourceIcon.setHeight(height);
            lightColorSourceIcon.paintIcon(comp, g, 0, 0);
            return true;
        } else if (rawColorSource.equals(darkColorSource)) {
            g.setColor(comp.getBackground());
            g.fillRect(0, 0, width, height);

            darkColorSourceIcon.setWidth(width);
            darkColorSourceIcon.setHeight(height);
            darkColorSourceIcon.paintIcon(comp, g, 0, 0);
            return true;
        }
        return false;
    }

    private JMenuItem createColorItem(Color color) {
        JMenuItem item = new JMenuItem(BorderedIcon.createDoubleBordered(new StaticColorSource(color), 32, 32));
        item.setToolTipText(ColorPalette.getColorName(color, ""));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Selecting a swatch applies its color with the spinner's current percent.
                modelFromUI(color, alphaSpinner.value());
            }
        });
        return item;
    }

    private JMenuItem createColorSourceItem(final ColorSource src, String tooltip) {
        Icon icon = BorderedIcon.createDoubleBordered(src, 32, 32);
        JMenuItem item = new JMenuItem(icon);
        item.setToolTipText(tooltip);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modelFromUI(src, alphaSpinner.value());
            }
        });
        return item;
    }

    protected boolean showDialog() {
        // The dialog starts from the current color made opaque; cancelling yields null and leaves
        // the model unchanged.
        Color ci = RenderUtils.withAlpha(getColor(), 255);
        Color color = JColorChooser.showDialog(this, ResourceHelper.getString("color-selector.choose-color"), ci);
        if (color != null) {
            modelFromUI(color, alphaSpinner.value());
            return true;
        }
        return false;
    }

    public void stateChanged(ChangeEvent e) {
        if (!inTransition) {
            // A user spinner change reapplies the opaque source with the new percent. The
            // ColorSource overload is chosen, so nothing is added to the palette.
            modelFromUI(rawColorSource, alphaSpinner.value());
        }
    }

    private void setAlphaSpinnerValue(int value) {
        // The previous flag is restored rather than cleared, so a call made inside modelFromUI
        // keeps the guard on until modelFromUI ends.
        boolean old = inTransition;
        inTransition = true;
        try {
            alphaSpinner.setValue(value);
        } finally {
            inTransition = old;
        }
    }

    private void uiFromModel() {
        // alpha is stored as 0..255, the spinner shows percent
        setAlphaSpinnerValue((int)Math.round(alpha / 255.0 * 100.0));

        if (rawColorSource instanceof StaticColorSource) {
            // The color comes from colorSource, which carries the alpha, rather than from the
            // opaque raw source.
            final StaticColorSource colorSource = (StaticColorSource)this.colorSource;


            iconColorDisplay.setColor(colorSource.get());
            previewIcon.setWrapped(iconColorDisplay);
        } else if (rawColorSource.equals(lightColorSource)) {
            iconMultiColorDisplay.setColors(palette.getLightColors());
            previewIcon.setWrapped(iconMultiColorDisplay);
        } else if (rawColorSource.equals(darkColorSource)) {
            iconMultiColorDisplay.setColors(palette.getDarkColors());
            previewIcon.setWrapped(iconMultiColorDisplay);
        }
        lblColorDisplay.repaint();
        btnColors.repaint();
    }

    private void modelFromUI(Color color, int alphaValue) {
        inTransition = true;
        try {
            // Percent is rounded to the 0..255 scale: 50 gives 127.5, stored as 128, which
            // uiFromModel turns back into 50.
            alpha = (int)Math.round(alphaValue * 255.0 / 100.0);
            Color ci = RenderUtils.withAlpha(color, alpha);
            setColorSource(new StaticColorSource(ci));
            ci = RenderUtils.withAlpha(color, 255);
            // The palette is checked for the opaque variant, so a translucent pick adds its
            // full-opacity color as a user color once, and the popup is rebuilt to show it.
            if (!palette.contains(ci)) {
                palette.addUserColor(ci);
                setupPopup(palette);
            }
        } finally {
            inTransition = false;
        }
    }

    /**
     * Used for popup cycling sources and spinner changes; the source receives the newly computed
     * alpha.
     */
    private void modelFromUI(ColorSource src, int alphaValue) {
        inTransition = true;
        try {
            alpha = (int)Math.round(alphaValue * 255.0 / 100.0);
            setColorSource(src.withAlpha(alpha));
        } finally {
            inTransition = false;
        }
    }

    public ColorSource getColorSource() {
        return colorSource;
    }

    public void setColorSource(ColorSource src) {
        if (src == null) {
            throw new IllegalArgumentException("ColorSource can't be null");
        }
        // An equal source changes nothing and fires no event. The fields are set before
        // uiFromModel because it reads them.
        if (!IoUtils.nullSafeEquals(src, this.colorSource)) {
            this.rawColorSource = src.withAlpha(255);
            this.alpha = src.getAlpha();
            this.colorSource = src;
            uiFromModel();
            fireActionEvent();
        }
    }

    public void setColor(Color color) {
        if (color == null) {
            throw new IllegalArgumentException("Color can't be null");
        }
        setColorSource(new StaticColorSource(color));
    }

    public Color getColor() {
        return colorSource.get();
    }

    public static void main(String[] args) throws Exception {
        UiUtils.installLookAndFeel();
        // Bundles are loaded before the panel is built because the constructor's popup setup looks
        // up resource strings.
        ResourceHelper.loadBundles(
                "resources/message_resources",
                "resources/cursors");
        JDialog f = new JDialog();
        ColorSelectionPanel panel = new ColorSelectionPanel();
        panel.setDynamicColors(true);
        f.getContentPane().add(panel, BorderLayout.NORTH);
        f.pack();
        f.setVisible(true);
    }

}
