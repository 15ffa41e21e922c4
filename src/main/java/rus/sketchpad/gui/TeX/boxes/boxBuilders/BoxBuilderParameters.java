/*
 * Enumerates two vertical box alignment choices: by the lower item or by the upper item.
 */
package rus.sketchpad.gui.TeX.boxes.boxBuilders;

public enum BoxBuilderParameters {
    VBOX_ALIGNED_BY_LOWER_ITEM,
    VBOX_ALIGNED_BY_UPPER_ITEM
}
