package rus.sketchpad.gui.components.expression.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of templates and subgroups, in the order they were added.
 */
public class TemplateGroup extends TemplateNode {

    private final List items = new ArrayList();

    public TemplateGroup(String name, String description) {
        super(name, description);
    }

    public void addItem(TemplateNode item) {
        items.add(item);
    }

    /**
     * Read-only view; items are added through addItem only.
     */
    public List getItems() {
        return Collections.unmodifiableList(items);
    }

    public String toString() {
        // The name followed by the items' own strings, e.g. "Math[Sum, Avg]".
        return getName() + items;
    }
}
