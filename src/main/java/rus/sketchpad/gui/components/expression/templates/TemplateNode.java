package rus.sketchpad.gui.components.expression.templates;

/**
 * An entry of the template tree: a group or a template, both named and described.
 */
public abstract class TemplateNode {

    private final String name;
    private final String description;

    protected TemplateNode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        // A node with no name shows as an empty entry rather than "null".
        return null == name ? "" : name;
    }
}
