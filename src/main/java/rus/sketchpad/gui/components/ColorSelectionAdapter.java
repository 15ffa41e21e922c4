package rus.sketchpad.gui.components;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.helpers.ColorSource;

/**
 * The model of a colour selection panel: a value model holding a Color or a ColorSource.
 */
public class ColorSelectionAdapter {

    private final ValueModel valueModel;

    public ColorSelectionAdapter(ValueModel valueModel) {
        this.valueModel = valueModel;
    }

    public ValueModel getValueModel() {
        return valueModel;
    }

    /** True when the model holds colour sources rather than plain colours. */
    public boolean holdsColorSource() {
        // Decided by the current value only; a null value gives false.
        return valueModel.getValue() instanceof ColorSource;
    }
}
