/*
 * Shows a named numeric parameter as a name, an equals sign, a spinner and optional units, and
 * exposes its value as a constant IValueObject. The fields hold the state: setters change them and
 * invalidate, updateText copies value, step and bounds into the spinner model and rebuilds the
 * name and units views, and fitSize applies alignment, digit count and visibility before the
 * superclass sizing. Evaluation ignores any argument and returns the validated value. save writes
 * every field, and the storage constructor reads them back with defaults for missing children.
 */
package rus.sketchpad.model.impl.decorative.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import app.UiUtils;
import app.math.interval.Interval;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyChainFactory;
import rus.sketchpad.model.dependencies.chainImplementations.DependencyChain0;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;
import richtext.RichText;
import app.colors.ComponentTextView;
import app.colors.SwitchingTextView;

/**
 * Произвольный параметр.
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/ParameterObject.xml")
public class ParameterObject extends TextComponent implements IValueObject {

    /**
     * Standalone demo: loads resource bundles, configures the dependency chain factory and the
     * look and feel, then shows a bare Parameter panel with 18-point fonts and TeX name and units
     * in a dialog, with no canvas object around it.
     */
    public static void main(String[] args) throws Exception {
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
        DependencyChainFactory.setup(DependencyChain0.class);
        UiUtils.installLookAndFeel();

        Font font = new Font("Arial", Font.PLAIN, 18);

        JDialog dialog = new JDialog();

        Parameter component = new Parameter();
        component.unitsField.setFont(font);
        component.labelField.setFont(font);
        component.spinnerField.setFont(font);
        component.nameField.setFont(font);

        component.unitsField.setText(RichText.create(TextMode.TEX, "\\begin{document}=$cm^2$\\end{document}"));
        component.setText(RichText.create(TextMode.TEX, "\\begin{document}asdEREW=\\end{document}"));
        dialog.setContentPane(component);
        dialog.pack();
        dialog.setVisible(true);

    }

    /**
     * Defaults for new parameters; the storage constructor also falls back to several of them when
     * a child is missing.
     */
    private RichText parameterName = RichText.create(TextMode.HTML, "Parameter");
    private double value;
    private double stepSize = 0.01;
    private int fractionDigits = 2;
    private String measureUnits = "cm";
    private boolean showMeasureUnits = false;
    private boolean showParameterName = true;
    private boolean showParameterValue = true;
    private double maxValue = 1000;
    private double minValue = -1000;

    /**
     * Set when the outer layout must be rebuilt for an alignment; applyAlignment checks it.
     */
    private transient boolean needsRebuild = true;

    /**
     * 0 or any unknown value aligns left, 1 right and 2 centre, as mapped in applyAlignment.
     */
    private int alignment = 0;

    /**
     * Column specs for the outer layout, whose middle column holds the panel: a zero-width first
     * column with a growing third pushes it left, two growing side columns centre it, and a
     * growing first with a zero-width third pushes it right.
     */
    private static final String[] LAYOUT_SPECS = new String[] {
            "0px, c:pref, f:default:g",
            "f:default:g, c:pref, f:default:g",
            "f:default:g, c:pref, 0px" };


    public ParameterObject(ButtonComponent buttonParent, String name, Vector2D position, ComponentStyle componentStyle,
                           CanvasView canvasView) {
        super(buttonParent, "parameter", "Parameter", name, position, componentStyle, canvasView,
              new ComponentTextView(new Parameter(), false));
    }

    public ParameterObject(ButtonComponent buttonParent, StorageReadNode node) throws StorageException {
        // Missing children fall back as follows: value to 0.0, step size to 0.0 rather than the
        // field's 0.01, min and max to -1000 and 1000, alignment to 0, and the others to their
        // field defaults.
        super(buttonParent, "parameter", "Parameter", node, new ComponentTextView(new Parameter(), false));

        this.parameterName = RichText.load(node.getChild("parameter-name"));
        this.value = node.getChild("value").getDoubleOrDefault(0.0);
        this.minValue = node.getChild("min-value").getDoubleOrDefault(minValue);
        this.maxValue = node.getChild("max-value").getDoubleOrDefault(maxValue);
        this.stepSize = node.getChild("step-size").getDoubleOrDefault(0.0);
        this.fractionDigits = node.getChild("fraction-digits").getInt(fractionDigits);
        this.measureUnits = node.getChild("measure-units").getString(measureUnits);
        this.showMeasureUnits = node.getChild("show-measure-units").getBooleanOrDefault(showMeasureUnits);
        this.showParameterName = node.getChild("show-parameter-name").getBooleanOrDefault(showParameterName);
        this.showParameterValue = node.getChild("show-parameter-value").getBooleanOrDefault(showParameterValue);
        this.alignment = node.getChild("alignment").getInt(0);

        // Pushes the loaded value and step into the spinner model right away, before updateText
        // runs.
        getModel().setValue(value);
        getModel().setStepSize(stepSize);
    }

    public double getMaxValue() {
        validate();
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public double getMinValue() {
        validate();
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
        invalidate();
    }

    /**
     * Spinner model owned by the Parameter panel; updateText and the storage constructor write
     * into it.
     */
    private SpinnerNumberModel getModel() {
        return getParameterComponent().getModel();
    }

    private Parameter getParameterComponent() {
        return (Parameter) getTextRenderer().getComponent();
    }

    public void setParameterName(RichText parameterName) {
        assert parameterName != null : "Text can't be null!";
        if (!parameterName.equals(this.parameterName)) {
            this.parameterName = parameterName;
            // An equal name skips the reparse.
            invalidate(UpdateType.REPARSE);
        }
    }

    public RichText getParameterName() {
        validate();
        return parameterName;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        // Marks the layout for rebuilding, which applyAlignment performs on its next call from
        // fitSize.
        needsRebuild = true;
        invalidate(UpdateType.REPARSE);
    }

    private void applyAlignment() {
        if (needsRebuild) {
            Parameter pc = getParameterComponent();
            // The panel is removed before the new FormLayout is installed and added back at cell
            // (2, 2), the middle column and row; the row spec keeps it centred vertically.
            pc.remove(pc.panel);
            String spec;
            // Example: alignment 1 selects LAYOUT_SPECS[2], a growing first column and a
            // zero-width last, so the panel sits at the right edge.
            switch (alignment) {
            case 1:
                spec = LAYOUT_SPECS[2];
                break;
            case 2:
                spec = LAYOUT_SPECS[1];
                break;
            default:
                spec = LAYOUT_SPECS[0];
                break;
            }
            pc.setLayout(new FormLayout(spec, "f:default:g, c:pref, f:default:g"));
            pc.add(pc.panel, new CellConstraints(2, 2));
        }
    }

    @Override
    protected RichText buildText() {
        return parameterName;
    }

    @Override
    protected void updateText() {
        // Copies the fields into the spinner model on every update, so the stored value replaces
        // whatever the model held; the bounds from minValue and maxValue replace the null bounds
        // set by the panel constructor.
        SpinnerNumberModel model = getModel();
        model.setValue(value);
        model.setStepSize(stepSize);
        model.setMaximum(maxValue);
        model.setMinimum(minValue);

        Parameter component = getParameterComponent();
        TextMode mode = ((ComponentStyle) getStyle()).getTextMode();
        component.setText(buildText());
        // Units go through wrapTextIfNessesary in the style's current text mode, while the name is
        // used as buildText returns it.
        component.setUnitsText(wrapTextIfNessesary(mode, measureUnits));
    }

    @Override
    protected void onObjectUidChanged(String oldValue, String newValue) {
        // Rewrites uid references through withStyle and stores the result via setParameterName,
        // which reparses only if the text changed.
        setParameterName(getText().withStyle(oldValue, newValue));
    }

    @Override
    protected void fitSize(richtext.TextComponent component) {
        // Set before super.fitSize runs so that call sees the current alignment, digit count and
        // visible parts.
        applyAlignment();
        DoubleSpinner.setFractionDigits(getSpinner(), fractionDigits);
        Parameter pc = getParameterComponent();
        pc.nameComponent.setVisible(showParameterName);
        // The equals sign shows only when both name and value are shown, and the units only when
        // the value is shown too; for example name on and value off leaves just the name.
        pc.label.setVisible(showParameterName && showParameterValue);
        pc.spinner.setVisible(showParameterValue);
        pc.unitsComponent.setVisible(showMeasureUnits && showParameterValue);
        super.fitSize(component);
    }

    @Override
    protected void applyStyle(richtext.TextComponent component, ComponentStyle style, ResourceStore store) {
        super.applyStyle(component, style, store);
        Parameter pc = getParameterComponent();
        // Each sub-view of the panel receives the same style as the main component.
        super.applyStyle(pc.nameField, style, store);
        super.applyStyle(pc.labelField, style, store);
        super.applyStyle(pc.spinnerField, style, store);
        super.applyStyle(pc.unitsField, style, store);
    }

    // реализация IValueObject
    public Interval getDefinitionInterval() {
        return Interval.unbounded();
    }

    public ScriptSource getSource() {
        // The script expression for this value is just the object's uid.
        return ScriptSource.ofExpression(getUid());
    }

    public String getVariableName() {
        return "x";
    }

    /**
     * Both eval forms ignore their arguments and return the current value, so over the unbounded
     * interval the parameter acts as a constant function.
     */
    public double eval(double var) {
        return value();
    }

    public Double eval(Object... args) {
        return value();
    }

    public boolean hasValue() {
        return true;
    }

    /**
     * Delegates to getValue, so validation runs before the value is read.
     */
    public double value() {
        return getValue();
    }

    // --- Getter-setter methods ---

    public double getValue() {
        validate();
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        invalidate(UpdateType.REPARSE);
        invalidate(InvalidationFlags.ALL);
    }

    public double getStepSize() {
        validate();
        return stepSize;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
        invalidate(UpdateType.REPARSE);
    }

    public JSpinner getSpinner() {
        validate();
        return getParameterComponent().spinner;
    }

    public int getFractionDigits() {
        validate();
        return fractionDigits;
    }

    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
        // Uses LAYOUT_SIZE rather than REPARSE; fitSize applies the digit count to the spinner.
        invalidate(UpdateType.LAYOUT_SIZE);
    }

    public String getMeasureUnits() {
        validate();
        return measureUnits;
    }

    public void setMeasureUnits(String measureUnits) {
        this.measureUnits = measureUnits;
        invalidate(UpdateType.REPARSE);
    }

    public boolean isShowMeasureUnits() {
        validate();
        return showMeasureUnits;
    }

    public void setShowMeasureUnits(boolean showMeasureUnits) {
        this.showMeasureUnits = showMeasureUnits;
        invalidate(UpdateType.LAYOUT_SIZE);
    }

    public boolean isShowParameterName() {
        validate();
        return showParameterName;
    }

    public void setShowParameterName(boolean showParameterName) {
        this.showParameterName = showParameterName;
        invalidate(UpdateType.LAYOUT_SIZE);
    }

    public boolean isShowParameterValue() {
        validate();
        return showParameterValue;
    }

    public void setShowParameterValue(boolean showParameterValue) {
        this.showParameterValue = showParameterValue;
        invalidate(UpdateType.LAYOUT_SIZE);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        // The child names written here must match those the storage constructor reads.
        super.save(node);

        node.createChild("parameter-name").put(parameterName);
        node.createChild("value").setDouble(value);
        node.createChild("step-size").setDouble(stepSize);
        node.createChild("fraction-digits").setInt(fractionDigits);
        node.createChild("measure-units").setString(measureUnits);
        node.createChild("show-measure-units").setBoolean(showMeasureUnits);
        node.createChild("show-parameter-name").setBoolean(showParameterName);
        node.createChild("show-parameter-value").setBoolean(showParameterValue);
        node.createChild("alignment").setInt(alignment);
        node.createChild("min-value").setDouble(minValue);
        node.createChild("max-value").setDouble(maxValue);
    }

    // --- Parameter ---
    private static final class Parameter extends JPanel {

        /**
         * Inner panel holding name, equals label, spinner and units in one row; the Parameter
         * panel's own layout positions it.
         */
        private final JPanel panel = new JPanel();
        private final JSpinner spinner = new JSpinner();
        private final JLabel label = new JLabel("=");
        private JComponent unitsComponent = null;
        private JComponent nameComponent = null;
        /**
         * The anonymous views ignore setBorder and never become opaque, whatever is requested
         * through styling.
         */
        private final SwitchingTextView unitsField = new SwitchingTextView() {
            @Override
            public void setBorder(Border border) {
            }

            @Override
            public void setOpaque(boolean opaque) {
                super.setOpaque(false);
            }
        };
        private final ComponentTextView labelField = new ComponentTextView(label, false) {
            @Override
            public void setBorder(Border border) {
            }

            @Override
            public void setOpaque(boolean opaque) {
            }
        };
        private final ComponentTextView spinnerField = new ComponentTextView(spinner, false) {
            @Override
            public void setBorder(Border border) {
            }

            @Override
            public void setOpaque(boolean opaque) {
            }

            // Fonts for the spinner are routed to UiUtils.setSpinnerFont instead of the wrapper
            // view.
            @Override
            public void setFont(Font font) {
                UiUtils.setSpinnerFont(font, Parameter.this.spinner);
            }
        };
        private final SwitchingTextView nameField = new SwitchingTextView() {
            @Override
            public void setBorder(Border border) {
            }

            @Override
            public void setOpaque(boolean opaque) {
                super.setOpaque(false);
            }
        };
        private final SpinnerNumberModel spinnerModel;
        private final transient CellConstraints constraints = new CellConstraints();

        private Parameter() {
            // Columns: name at 1, a 2dlu gap, the centred equals label at 3, the spinner at 5 at
            // least 40dlu wide, a 1dlu gap and growing units at 7; these indexes match the xy
            // cells used here and in setText and setUnitsText.
            FormLayout panelLayout = new FormLayout("f:pref:g, 2dlu, c:pref, 0dlu, " + "max(pref;40dlu), 1dlu, pref:g",
                                                    "c:max(pref;1dlu):g");

            panel.setOpaque(false);
            setOpaque(true);

            panel.setLayout(panelLayout);

            nameField.setText(RichText.create(TextMode.TEX, "\\begin{document}\\end{document}"));

            nameComponent = nameField.getComponent();
            panel.add(nameComponent, constraints.xy(1, 1));
            panel.add(label, constraints.xy(3, 1));
            panel.add(spinner, constraints.xy(5, 1));

            label.setOpaque(false);
            label.setAlignmentX(CENTER_ALIGNMENT);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setDoubleBuffered(false);
            // Right padding of 9 px separates the equals sign from the spinner.
            label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 9));

            unitsField.setText(RichText.create(TextMode.TEX, "\\begin{document}\\end{document}"));
            unitsField.setOpaque(false);
            unitsField.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

            unitsComponent = unitsField.getComponent();
            panel.add(unitsComponent, constraints.xy(7, 1));

            FormLayout parameterLayout = new FormLayout("default:grow:fill, c:pref, default:grow:fill",
                                                        "default:grow:fill, c:pref, default:grow:fill");

            // Null bounds leave the spinner unbounded until updateText sets minValue and maxValue.
            spinnerModel = new SpinnerNumberModel();
            spinnerModel.setMaximum(null);
            spinnerModel.setMinimum(null);
            spinnerModel.setValue(0.0);
            spinnerModel.setStepSize(0.01);
            spinner.setModel(spinnerModel);

            setLayout(parameterLayout);

            add(panel, constraints.xy(2, 2));

            doLayout();
        }

        public SpinnerNumberModel getModel() {
            return spinnerModel;
        }

        public void setText(RichText text) {
            // The view's component is read again after setText, so the old one is removed first
            // and the current one is added back in column 1.
            panel.remove(nameComponent);
            nameField.setText(text);

            nameComponent = nameField.getComponent();
            panel.add(nameComponent, constraints.xy(1, 1));
        }

        public void setUnitsText(RichText units) {
            // Same replacement as setText, for the units in column 7.
            panel.remove(unitsComponent);
            unitsField.setText(units);

            unitsComponent = unitsField.getComponent();
            panel.add(unitsComponent, constraints.xy(7, 1));
        }
    }

    /**
     * Adds the inner rectangle origin, the panel offset and the spinner offset, then truncates;
     * for example inner x 10.7, panel x 3 and spinner x 40 give x 53.
     */
    public Point getSpinnerPosition() {

        Parameter paramComp = (Parameter) (getTextRenderer().getComponent());

        Rectangle2D comp = getComponentBorder().getInnerRectangle();

        return new Point(
                (int) (comp.getX() + paramComp.panel.getX() + paramComp.spinner.getX()),
                (int) (comp.getY() + paramComp.panel.getY() + paramComp.spinner.getY())
                );
    }

}
