package rus.sketchpad.control.impl.controllers;

/**
 * The wiring's name for the component layout tool (command "align-components"): lays out the
 * sheet's text components, or stacks the selected ones in a column.
 */
public class LayoutController extends AlignComponentsController {
}
