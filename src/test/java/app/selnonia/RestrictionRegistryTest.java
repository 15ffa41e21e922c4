package app.selnonia;

import static org.junit.Assert.*;

import org.junit.Test;

import rus.sketchpad.view.CanvasView;

public class RestrictionRegistryTest {
    /** An unchanged copy of the default is the default (so saving leaves it out); a changed one is not. */
    @Test
    public void unchangedCopyOfTheDefaultIsDefault() {
        RestrictionRegistry registry = RestrictionRegistry.getInstance();
        assertTrue(registry.isDefault(registry.getDefault()));
        CanvasView changed = registry.cloneDefault();
        changed.setEditable(true);
        assertFalse(registry.isDefault(changed));
    }
}
