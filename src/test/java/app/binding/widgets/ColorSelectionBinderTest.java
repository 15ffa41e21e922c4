/*
 * Checks that a colour panel bound through ColorSelectionBinder writes the colour the user picks
 * into a jgoodies ValueHolder that starts as BindingValues.UNDEFINED_VALUE. The binding, the pick
 * and the checks all run on the event dispatch thread after a ProgramFixture has set the program
 * up.
 */
package app.binding.widgets;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.jgoodies.binding.value.ValueHolder;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.helpers.binding.BindingValues;

/** Job: a colour panel bound to a ColorSource property stores the colour the user picks. */
public class ColorSelectionBinderTest {
    @Test
    public void aPickOnAPanelBoundToAnUndefinedValueIsStored() throws Exception {
        // The fixture is made only for what its construction sets up; the instance itself is not
        // kept.
        new ProgramFixture();
        // An assertion that fails inside invokeAndWait comes back wrapped in an
        // InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(() -> {
            ValueHolder model = new ValueHolder(BindingValues.UNDEFINED_VALUE);
            ColorSelectionPanel panel = new ColorSelectionPanel();
            ColorSelectionBinder.bindColorSource(panel, model);
            panel.setColorSource(new StaticColorSource(Color.RED));
            // The type is checked first so that a wrong value fails with this message instead of a
            // ClassCastException at the cast below.
            assertTrue("the pick reaches the model", model.getValue() instanceof ColorSource);
            assertEquals(Color.RED, ((ColorSource) model.getValue()).get());
        });
    }
}
