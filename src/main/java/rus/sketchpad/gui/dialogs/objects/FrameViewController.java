/*
 * Builds the property page for a sketch frame object by looking up widgets of the layout by id
 * through engine and wiring them to BeanModel value models by path. The constructor runs once per
 * page. When a single object is edited, it shows the frame's logical size as screen pixels and its
 * scales as whole-number denominators. When several objects are edited, it disables those controls
 * and drops the script tab. The public static bind helpers receive the engine, model and ids as
 * arguments and add listeners that push widget changes into the model, while getTotalScale folds
 * the scales of a space and all its parents into one number.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import app.binding.widgets.ColorSelectionBinder;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.ValueModel;

import filter.TrueFilter;

import frame.SketchFrameObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.swixml.SwingEngine;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ConvertingValueModel;
import rus.sketchpad.helpers.binding.ValueConverter;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ZoomedSpace;
import rus.sketchpad.view.renderers.RenderUtils;

/**
 * Relies on the inherited engine and model fields and on getCanvasObject and
 * isSingleObjectBeingEdited from BaseObjectViewController.
 */
public class FrameViewController extends BaseObjectViewController {
    /**
     * Set once in the static block, registering this controller class with the layout document
     * loaded for SketchFrameObject under the key "frames".
     */
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;
    /**
     * Selectors for getTotalScale: X_SCALE picks getScaleX, and any other value picks getScaleY.
     */
    public static final int X_SCALE = 0;
    public static final int Y_SCALE = 1;

    /**
     * Alpha given to the colour written into the secondary grid colour whenever the grid colour
     * picker changes; see bindGridColor.
     */
    private static final int SECONDARY_GRID_ALPHA = 0xC8;

    static {
        // Any failure while loading or registering the layout is rethrown unchecked, so class
        // initialisation fails rather than leaving CONTROLLER_DESCRIPTOR unset.
        try {
            Document doc = ObjectViewLoader.loadDocument(SketchFrameObject.class);
            PageGrouper pages = new PageGrouper();
            pages.register(TrueFilter.INSTANCE, FrameViewController.class, doc, null, "frames", ResourceHelper.getString("multiediting.frames"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pages);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the FrameObject?!", e);
        }
    }

    /**
     * Width and height are shown in screen units of the frame's parent space, not in logical
     * units.
     */
    private final IntegerSpinner txtWidth;
    private final IntegerSpinner txtHeight;
    /**
     * Holds the frame's logical bounds as a Rectangle2D; configureSizeControls both reads and
     * writes it.
     */
    private final ValueModel sizeModel;

    public FrameViewController(JComponent container) {
        super(container);

        txtWidth = (IntegerSpinner)engine.find("$width");
        txtHeight = (IntegerSpinner)engine.find("$height");
        sizeModel = model.getValueModel("space.parentFrame");

        // Size and scale need one concrete space, so they are wired only for a single object. For
        // several objects the size and scale spinners, the lock button and the six labels are
        // disabled, and the script tab is removed.
        if (isSingleObjectBeingEdited())
            configureSizeControls();
        else {
            txtWidth.setEnabled(false);
            txtHeight.setEnabled(false);

            engine.find("lockScales").setEnabled(false);

            engine.find("$scaleX").setEnabled(false);
            engine.find("$scaleY").setEnabled(false);

            engine.find("$label0").setEnabled(false);
            engine.find("$label1").setEnabled(false);
            engine.find("$label2").setEnabled(false);
            engine.find("$label3").setEnabled(false);
            engine.find("$label4").setEnabled(false);
            engine.find("$label5").setEnabled(false);

            final JTabbedPane tabbedPane = (JTabbedPane)engine.find("$tabbedPane");
            final Component scriptTab = engine.find("$script");

            tabbedPane.remove(scriptTab);
            scriptTab.setVisible(false);
        }

        //- Видимость ticks-ов
        bindTicksLabels(engine, model, "$showBorderTicks", "$showBorderLabels", "$showAxisTicks", "$showAxisLabels", null);

        //- Шрифт ticks-ов
        bindTicksFont(engine, model, "$style.labelsFontFamily", "$style.labelsFontSizes", "style.labelsFont", "$style.labelsFontItalic", "$style.labelsFontBold");

        //- Цвет сетки
        bindGridColor(engine, model, "$style.gridColor", "style.mainGridColor", "style.secondaryGridColor");

        //- Настройки осей
        bindSecondaryGridFactor(engine, model, "style.mainGridStepX", "$secondaryGridFactor", "style.secondaryGridStepX");
        // Both axes listen to the same factor spinner, so one factor divides both main steps; each
        // call adds its own listener to that spinner.
        bindSecondaryGridFactor(engine, model, "style.mainGridStepY", "$secondaryGridFactor", "style.secondaryGridStepY");

        final JCheckBox chkScrollable = (JCheckBox)engine.find("scrollable");
        final ValueModel mayScrollByOrigin = model.getValueModel("mayScrollByOrigin");
        final ValueModel mayScrollByArrows = model.getValueModel("mayScrollByArrows");

        // Scrolling by origin and by arrows both follow the checkbox.
        chkScrollable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mayScrollByOrigin.setValue(chkScrollable.isSelected());
                mayScrollByArrows.setValue(chkScrollable.isSelected());
            }
        });

        final JCheckBox chkMayChangeScales = (JCheckBox)engine.find("mayChangeScales");
        final ValueModel mayChangeScalesByUnit = model.getValueModel("mayChangeScalesByUnit");

        // A ChangeListener also fires on programmatic selection and on pressed or armed changes,
        // so the model can be rewritten several times per click with the same value.
        chkMayChangeScales.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                mayChangeScalesByUnit.setValue(chkMayChangeScales.isSelected());
            }
        });

        bindAxisUnits(engine, model, "$mainGridUnitX.PI", "$mainGridUnitY.PI", "style.mainGridUnitX", "style.mainGridUnitY", "style.secondaryGridUnitX", "style.secondaryGridUnitY");
    }

    /**
     * Ties each axis's π checkbox to the unit and unit-symbol properties of both the main and
     * secondary grid. Symbol paths are formed by appending "Symbol" to the unit path, so
     * style.mainGridUnitX becomes style.mainGridUnitXSymbol.
     */
    public static void bindAxisUnits(SwingEngine engine, BeanModel model, String checkXId, String checkYId, String mainUnitXPath, String mainUnitYPath, String secondaryUnitXPath, String secondaryUnitYPath) {
        final JCheckBox chkMainGridUnitX_PI = (JCheckBox)engine.find(checkXId);
        final JCheckBox chkMainGridUnitY_PI = (JCheckBox)engine.find(checkYId);

        final ValueModel mainGridUnitXModel = model.getValueModel(mainUnitXPath);
        final ValueModel mainGridUnitYModel = model.getValueModel(mainUnitYPath);

        final ValueModel mainGridUnitXSymbolModel = model.getValueModel(mainUnitXPath + "Symbol");
        final ValueModel mainGridUnitYSymbolModel = model.getValueModel(mainUnitYPath + "Symbol");

        final ValueModel secondaryGridUnitXModel = model.getValueModel(secondaryUnitXPath);
        final ValueModel secondaryGridUnitYModel = model.getValueModel(secondaryUnitYPath);

        final ValueModel secondaryGridUnitXSymbolModel = model.getValueModel(secondaryUnitXPath + "Symbol");
        final ValueModel secondaryGridUnitYSymbolModel = model.getValueModel(secondaryUnitYPath + "Symbol");

        // A checkbox starts selected only when the stored unit equals Math.PI exactly; the cast
        // requires the model to hold a Double.
        chkMainGridUnitX_PI.setSelected(((Double)mainGridUnitXModel.getValue()).doubleValue() == Math.PI);
        chkMainGridUnitY_PI.setSelected(((Double)mainGridUnitYModel.getValue()).doubleValue() == Math.PI);

        // Checking sets the main and secondary units to π and their symbols to "π". Unchecking
        // resets both units to 1.0 and their symbols to an empty string, so one click moves main
        // and secondary together.
        chkMainGridUnitX_PI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (chkMainGridUnitX_PI.isSelected()) {
                    mainGridUnitXModel.setValue(Math.PI);
                    secondaryGridUnitXModel.setValue(Math.PI);

                    mainGridUnitXSymbolModel.setValue("\u03C0");
                    secondaryGridUnitXSymbolModel.setValue("\u03C0");
                } else {
                    mainGridUnitXModel.setValue(1.0);
                    secondaryGridUnitXModel.setValue(1.0);

                    mainGridUnitXSymbolModel.setValue("");
                    secondaryGridUnitXSymbolModel.setValue("");
                }
            }
        });

        // Same handling as the X listener, applied to the Y-axis properties.
        chkMainGridUnitY_PI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (chkMainGridUnitY_PI.isSelected()) {
                    mainGridUnitYModel.setValue(Math.PI);
                    secondaryGridUnitYModel.setValue(Math.PI);

                    mainGridUnitYSymbolModel.setValue("\u03C0");
                    secondaryGridUnitYSymbolModel.setValue("\u03C0");
                } else {
                    mainGridUnitYModel.setValue(1.0);
                    secondaryGridUnitYModel.setValue(1.0);

                    mainGridUnitYSymbolModel.setValue("");
                    secondaryGridUnitYSymbolModel.setValue("");
                }
            }
        });
    }

    /**
     * Converts the logical rectangle to the parent space's screen coordinates for display. On each
     * edit it converts the current rectangle to screen, keeps its origin, replaces width and
     * height with the spinner values, converts the result back with toLogical and stores it.
     */
    private void configureSizeControls() {
        final ISpace space = ((SketchFrameObject)getCanvasObject()).getSpace();

        // Parent scales are captured once, so the scale listeners below do not see parent scales
        // that change while the page is open.
        final double parentScaleX = getTotalScale(space.getParent(), X_SCALE);
        final double parentScaleY = getTotalScale(space.getParent(), Y_SCALE);

        Rectangle2D logicalSpaceSize = (Rectangle2D)sizeModel.getValue();
        // Only the size goes through ScreenSize here, so the origin plays no part in the initial
        // values.
        final ScreenSize screenSize = space.getParent().toScreen(new ScreenSize(logicalSpaceSize.getWidth(), logicalSpaceSize.getHeight()));

        // The int cast truncates, so a screen width of 99.7 shows as 99.
        txtWidth.setValue((int)screenSize.getWidth());
        txtHeight.setValue((int)screenSize.getHeight());

        ChangeListener l = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The model is reread on every change so that the current origin is kept; only
                // width and height come from the spinners.
                Rectangle2D logicalSpaceSize = (Rectangle2D)sizeModel.getValue();

                // Both spinners are read together, so editing one writes a rectangle that also
                // carries the other's current value.
                int newWidth = txtWidth.value();
                int newHeight = txtHeight.value();

                Rectangle2D spaceFrame = space.getParent().toScreen(logicalSpaceSize);
                spaceFrame.setFrame(spaceFrame.getX(), spaceFrame.getY(), newWidth, newHeight);

                Rectangle2D newSpaceSize = space.getParent().toLogical(spaceFrame);

                sizeModel.setValue(newSpaceSize);
            }
        };

        txtWidth.addChangeListener(l);
        txtHeight.addChangeListener(l);

        final IntegerSpinner txtScaleX = (IntegerSpinner)engine.find("$scaleX");
        final IntegerSpinner txtScaleY = (IntegerSpinner)engine.find("$scaleY");

        final ValueModel scaleXModel = model.getValueModel("space.scaleX");
        final ValueModel scaleYModel = model.getValueModel("space.scaleY");

        // The spinner shows the denominator of the total scale of this space and its parents,
        // truncated. A total of 0.25 shows 4, and a total of 0.3 shows 3, since 1/0.3 is about
        // 3.33.
        txtScaleX.setValue((int)(1/getTotalScale(space, X_SCALE)));
        txtScaleX.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // This inverts the display by storing the space's own scale as 1/value divided by
                // the parent total. With parentScaleX 0.5 and value 4 it stores 0.5, so the total
                // is 0.5 × 0.5 = 0.25, which displays as 4 again.
                scaleXModel.setValue(1d / txtScaleX.value() / parentScaleX);
            }
        });

        txtScaleY.setValue((int)(1/getTotalScale(space, Y_SCALE)));
        txtScaleY.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                scaleYModel.setValue(1d / txtScaleY.value() / parentScaleY);
            }
        });

        final JToggleButton chkLockScales = (JToggleButton)engine.find("lockScales");
        attachScalesLocker(txtScaleX, txtScaleY, chkLockScales);
    }

    /**
     * Keeps the secondary step equal to the main step divided by the integer factor. mainStepPath
     * is used both as the id of the main-step spinner and as the model path, so the layout must
     * use that same string.
     */
    public static void bindSecondaryGridFactor(SwingEngine engine, BeanModel model, String mainStepPath, String factorId, String secondaryStepPath) {
        final IntegerSpinner txtGridFactor = (IntegerSpinner)engine.find(factorId);
        final DoubleSpinner txtMainGridStep = (DoubleSpinner)engine.find(mainStepPath);

        final ValueModel valueModel = model.getValueModel(mainStepPath);
        final ValueModel secondaryGridStepModel = model.getValueModel(secondaryStepPath);

        // The initial factor is main step over secondary step, rounded. Steps of 1.0 and 0.25 give
        // 4, and steps of 1.0 and 0.3 give 3, since 3.33 rounds to 3.
        txtGridFactor.setValue((int)Math.round(((Number)valueModel.getValue()).doubleValue() / ((Number)secondaryGridStepModel.getValue()).doubleValue()));

        ChangeListener factorListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int factor = txtGridFactor.value();
                // Fires when either spinner changes; for example, a main step of 2.0 with factor 4
                // stores 0.5 as the secondary step.
                secondaryGridStepModel.setValue(txtMainGridStep.value() / factor);
            }
        };
        txtGridFactor.addChangeListener(factorListener);
        txtMainGridStep.addChangeListener(factorListener);
    }

    /**
     * Makes the Y spinner follow the X spinner while the toggle is selected. Locking disables Y,
     * attaches the sync listener to X and copies X into Y at once. Unlocking enables Y again and
     * detaches the listener.
     */
    public static void attachScalesLocker(final JSpinner txtScaleX, final JSpinner txtScaleY, final JToggleButton chkLockScales) {
        final ChangeListener syncScalesListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                txtScaleY.setValue(txtScaleX.getValue());
            }
        };

        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean scalesLocked = chkLockScales.isSelected();

                txtScaleY.setEnabled(!scalesLocked);

                if (scalesLocked) {
                    txtScaleX.addChangeListener(syncScalesListener);
                    // The listener is called directly so that Y takes X's value immediately
                    // instead of at the next X change; it ignores the null event.
                    syncScalesListener.stateChanged(null);
                }
                else
                    txtScaleX.removeChangeListener(syncScalesListener);
            }
        };

        chkLockScales.addActionListener(l);
        // Runs once with a null event so the enabled state and the listener match the toggle's
        // initial selection.
        l.actionPerformed(null);
    }

    /**
     * Binds the four tick and label checkboxes directly and derives the secondary tick and grid
     * flags from them. A null prefix gives plain style.* paths; otherwise "prefix." is prepended,
     * so the prefix p reads p.style.drawAxisTicks.
     */
    public static void bindTicksLabels(SwingEngine engine, BeanModel model, String showBorderTicksId, String showBorderLabelsId, String showAxisTicksId, String showAxisLabelsId, String prefix) {
        prefix = (prefix == null ? "" : prefix + ".");

        final ValueModel showAxisTicksModel = model.getValueModel(prefix + "style.drawAxisTicks");
        final ValueModel showSecondaryAxisTicksModel = model.getValueModel(prefix + "style.drawSecondaryAxisTicks");

        final ValueModel showBorderTicksModel = model.getValueModel(prefix + "style.drawBorderTicks");
        final ValueModel showSecondaryBorderTicksModel = model.getValueModel(prefix + "style.drawSecondaryBorderTicks");

        final ValueModel showAxisLabelsModel = model.getValueModel(prefix + "style.labelAxisTicks");
        final ValueModel showBorderLabelsModel = model.getValueModel(prefix + "style.labelBorderTicks");

        final JCheckBox chkShowBorderTicks = (JCheckBox)engine.find(showBorderTicksId);
        final JCheckBox chkShowBorderLabels = (JCheckBox)engine.find(showBorderLabelsId);
        final JCheckBox chkShowAxisTicks = (JCheckBox)engine.find(showAxisTicksId);
        final JCheckBox chkShowAxisLabels = (JCheckBox)engine.find(showAxisLabelsId);

        Bindings.bind(chkShowBorderTicks, showBorderTicksModel);
        Bindings.bind(chkShowAxisTicks, showAxisTicksModel);

        Bindings.bind(chkShowBorderLabels, showBorderLabelsModel);
        Bindings.bind(chkShowAxisLabels, showAxisLabelsModel);

        //- Дополнительные деления

        final JCheckBox chkSecondary = (JCheckBox)engine.find("$" + prefix + "style.drawSecondary");
        // The secondary checkbox id is the prefixed path with a leading $, while the main-grid id
        // has none. The main-grid component may be a plain checkbox or a CheckboxTitledPanel, in
        // which case its inner checkbox is used.
        Component comp = engine.find(prefix + "style.drawMainGrid");
        final JCheckBox chkMainGrid = comp instanceof JCheckBox ? (JCheckBox)comp : ((CheckboxTitledPanel)comp).getCheckbox();

        final ValueModel drawSecondaryGridModel = model.getValueModel(prefix + "style.drawSecondaryGrid");

        // Only the secondary checkbox is initialised from the model; the derived flags are
        // recomputed only when one of the four inputs changes.
        chkSecondary.setSelected((Boolean)drawSecondaryGridModel.getValue());

        ChangeListener l = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Each secondary flag is true only when both its primary checkbox and the
                // secondary checkbox are selected. With the main grid off and secondary on,
                // drawSecondaryGrid is stored as false.
                drawSecondaryGridModel.setValue(chkMainGrid.isSelected() && chkSecondary.isSelected());
                showSecondaryAxisTicksModel.setValue(chkShowAxisTicks.isSelected() && chkSecondary.isSelected());
                showSecondaryBorderTicksModel.setValue(chkShowBorderTicks.isSelected() && chkSecondary.isSelected());
            }
        };

        // Listening on all four inputs keeps the three derived flags consistent whichever input
        // changes.
        chkSecondary.addChangeListener(l);
        chkShowAxisTicks.addChangeListener(l);
        chkShowBorderTicks.addChangeListener(l);
        chkMainGrid.addChangeListener(l);
    }

    /**
     * The picker displays the secondary grid colour made fully opaque. A new pick is written to
     * the secondary colour with SECONDARY_GRID_ALPHA applied. The converter's own getValue and
     * setValue touch only the secondary colour model, although the main-grid model is passed
     * alongside them.
     */
    public static void bindGridColor(SwingEngine engine, BeanModel model, String colorSelectionPanelId, String mainGridColorModelId, String secondaryGridColorModelId) {
        final ColorSelectionPanel clrGrid = (ColorSelectionPanel)engine.find(colorSelectionPanelId);

        final ValueModel secondaryGridColorModel = model.getValueModel(secondaryGridColorModelId);

        ColorSelectionBinder.bindColor(clrGrid, new ConvertingValueModel(model.getValueModel(mainGridColorModelId), new ValueConverter() {
            public Object getValue() {
                return RenderUtils.withAlpha((Color)secondaryGridColorModel.getValue(), 0xFF);
            }

            public void setValue(Object newValue) {
                Color c = (Color)newValue;

                secondaryGridColorModel.setValue(RenderUtils.withAlpha(c, SECONDARY_GRID_ALPHA));
            }
        }));
    }

    /**
     * Shorter overload that supplies fixed ids for the italic and bold checkboxes; the full
     * version treats a null lookup as an absent checkbox.
     */
    public static void bindTicksFont(SwingEngine engine, BeanModel model, String fontFamilyId, String fontSizesId, String fontModelId) {
        bindTicksFont(engine, model, fontFamilyId, fontSizesId, fontModelId, "tickFontItalic", "ticksFontBoldId");
    }

    /**
     * Fills the size combo, then selects family, size and style from the stored font. After that
     * it rebuilds the font on any change from the list-box family, the checkbox style and the
     * combo size.
     */
    public static void bindTicksFont(SwingEngine engine, BeanModel model, String fontFamilyId, String fontSizesId, String fontModelId, String fontItalicId, String fontBoldId) {
        final FontsListBox cmbTicksFontFamily = (FontsListBox)engine.find(fontFamilyId);
        final JComboBox cmbTicksFontSizes = (JComboBox)engine.find(fontSizesId);

        final JCheckBox chkFontItalic = (JCheckBox)engine.find(fontItalicId);
        final JCheckBox chkFontBold = (JCheckBox)engine.find(fontBoldId);

        // Sizes are added as Integer objects, so setSelectedItem with the font's boxed size
        // matches by equals, and the Integer cast when rebuilding the font holds.
        for (int fontSize : FontsUtils.FONT_SIZES) {
            cmbTicksFontSizes.addItem(fontSize);
        }

        final ValueModel ticksFontModel = model.getValueModel(fontModelId);

        final Font ticksFont = (Font)ticksFontModel.getValue();
        cmbTicksFontFamily.setSelectedFont(ticksFont);
        cmbTicksFontSizes.setSelectedItem(ticksFont.getSize());

        if (chkFontBold != null) {
            chkFontBold.setSelected(ticksFont.isBold());
        }
        if (chkFontItalic != null) {
            chkFontItalic.setSelected(ticksFont.isItalic());
        }

        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Font font = cmbTicksFontFamily.getSelectedFont();

                // Style flags are combined with OR, so italic and bold both selected give
                // Font.ITALIC | Font.BOLD.
                int style = Font.PLAIN;
                if (chkFontItalic != null && chkFontItalic.isSelected())
                    style |= Font.ITALIC;
                if (chkFontBold != null && chkFontBold.isSelected())
                    style |= Font.BOLD;

                // The Integer size unboxes and widens to float, selecting deriveFont(int, float);
                // a selected 12 yields a 12-point font of the chosen family.
                ticksFontModel.setValue(font.deriveFont(style, (Integer)cmbTicksFontSizes.getSelectedItem()));
            }
        };

        cmbTicksFontFamily.addActionListener(l);
        cmbTicksFontSizes.addActionListener(l);

        if (chkFontItalic != null)
            chkFontItalic.addActionListener(l);
        if (chkFontBold != null)
            chkFontBold.addActionListener(l);
    }

    /**
     * Рассчитывает общий масштаб пространств
     */
    public static double getTotalScale(ISpace space, int scale) {
        // Walks from the given space up through getParent until null. It multiplies in each
        // ScaledSpace's X or Y scale and divides by each ZoomedSpace's zoom, so a scale of 0.5
        // under a zoom of 2 gives 0.25. A null space returns 1.0, and any other space type throws.
        double result = 1.0;

        ISpace _space = space;
        while (_space != null) {
            if (_space instanceof ScaledSpace) {
                ScaledSpace scaledSpace = (ScaledSpace)_space;

                if (scale == X_SCALE)
                    result *= scaledSpace.getScaleX();
                else
                    result *= scaledSpace.getScaleY();
            }
            else if (_space instanceof ZoomedSpace) {
                ZoomedSpace zoomedSpace = (ZoomedSpace)_space;

                result /= zoomedSpace.getScale();
            }
            else
                throw new IllegalStateException("Unknown space type:" + _space);

            _space = _space.getParent();
        }

        return result;
    }
}
