/*
 * Holds a named script whose $id$ placeholders mark arguments, plus optional per-argument specs,
 * and writes it into a Swing document. The constructor records each distinct id once, in the order
 * of its first appearance, which fixes the argument indices. insert walks the placeholders again,
 * writing the literal text and the argument values. It then builds a TemplateCursor whose slots
 * follow that same index order.
 */
package rus.sketchpad.gui.components.expression.templates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

/**
 * A script template: text with argument placeholders "$name$". Inserting it writes each argument
 * as its "before" text, default value and "after" text, and returns a cursor over the arguments.
 */
public class Template extends TemplateNode {

    /**
     * An id is one or more characters that are neither $ nor whitespace, so text such as "$$" or
     * "$a b$" is not a placeholder and is copied literally.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([^$\\s]+)\\$");

    /** What the template says about one argument. */
    public static class ArgumentSpec {
        private final String id;
        private final String description;
        private final String type;
        private final String before;
        private final String after;
        private final String defaultValue;

        public ArgumentSpec(String id, String description, String type, String before, String after, String defaultValue) {
            this.id = id;
            this.description = description;
            this.type = type;
            // Null texts become "", so insert can add up their lengths without checks.
            this.before = null == before ? "" : before;
            this.after = null == after ? "" : after;
            this.defaultValue = null == defaultValue ? "" : defaultValue;
        }

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getBefore() {
            return before;
        }

        public String getAfter() {
            return after;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    private final String script;
    /**
     * Maps ids to ArgumentSpec; an id without an entry gets a plain default spec from getArgument.
     */
    private final Map arguments;
    /** Argument ids in the order of their first placeholder in the script. */
    private final List order = new ArrayList();

    public Template(String name, String description, String script, Map arguments) {
        super(name, description);
        this.script = script;
        this.arguments = arguments;
        Matcher m = PLACEHOLDER.matcher(script);
        while (m.find()) {
            String id = m.group(1);
            if (!order.contains(id))
                order.add(id);
        }
    }

    public String getScript() {
        return script;
    }

    public int getArgumentsCount() {
        return order.size();
    }

    public ArgumentSpec getArgument(int index) {
        String id = (String) order.get(index);
        ArgumentSpec spec = (ArgumentSpec) arguments.get(id);
        // Fallback for an id with no spec: the id is its own description, with no before or after
        // text and an empty default, so its slot starts empty.
        return null != spec ? spec : new ArgumentSpec(id, id, "default", "", "", "");
    }

    /**
     * Writes the template at the offset and returns a cursor over its arguments (each occurrence
     * of a placeholder after the first is written as its default value only).
     */
    public TemplateCursor insert(Document doc, int offset) throws BadLocationException {
        // For example, "max($a$, $b$)" at offset 0, where a defaults to "1" and b has no spec,
        // writes "max(1, )". Slot a spans 4..5, slot b is the empty span 7..7, and the end is at
        // 8. Only the first occurrence of an id gets a slot; a later one is written as the default
        // value only and is not tied to the slot.
        List slots = new ArrayList();
        List seen = new ArrayList();
        int pos = offset;
        Matcher m = PLACEHOLDER.matcher(script);
        int last = 0;
        // Every id in the order list comes from this same script, so the loop sets both bounds of
        // every index.
        ArgumentSlot[] byIndex = new ArgumentSlot[order.size()];
        int[] bounds = new int[order.size() * 2];
        while (m.find()) {
            String text = script.substring(last, m.start());
            doc.insertString(pos, text, null);
            pos += text.length();
            String id = m.group(1);
            // The spec is looked up by the id's index, so its description and texts match the slot
            // the cursor will show.
            ArgumentSpec spec = getArgument(order.indexOf(id));
            if (!seen.contains(id)) {
                seen.add(id);
                doc.insertString(pos, spec.getBefore(), null);
                pos += spec.getBefore().length();
                int valueStart = pos;
                doc.insertString(pos, spec.getDefaultValue(), null);
                pos += spec.getDefaultValue().length();
                bounds[2 * order.indexOf(id)] = valueStart;
                bounds[2 * order.indexOf(id) + 1] = pos;
                doc.insertString(pos, spec.getAfter(), null);
                pos += spec.getAfter().length();
            } else {
                doc.insertString(pos, spec.getDefaultValue(), null);
                pos += spec.getDefaultValue().length();
            }
            last = m.end();
        }
        String tail = script.substring(last);
        doc.insertString(pos, tail, null);
        pos += tail.length();
        // The positions are created only after all the text is written, so they are taken at final
        // offsets that no later insertion in this method can shift.
        Position start = doc.createPosition(offset);
        for (int i = 0; i < byIndex.length; i++)
            byIndex[i] = new ArgumentSlot(doc.createPosition(bounds[2 * i]), doc.createPosition(bounds[2 * i + 1]));
        for (ArgumentSlot slot : byIndex)
            slots.add(slot);
        // The cursor spans from the insertion offset to just after the tail, with the slots in
        // argument-index order.
        return new TemplateCursor(this, start, doc.createPosition(pos), (ArgumentSlot[]) slots.toArray(new ArgumentSlot[slots.size()]));
    }
}
