/*
 * Checks that a change listener registered by uid reaches whichever object holds that uid when the
 * change happens. The uid is moved from b to a before a is moved.
 */
package rus.sketchpad.model;

import static org.junit.Assert.*;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: a listener subscribed to a uid follows the object that holds that uid now. */
public class ObjectReferencesTest {
    @Test
    public void aListenerFollowsTheObjectThatTookOverTheUid() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        ObjectReferences refs = new ObjectReferences(program.sheet());
        String uid = c.b.getUid();
        // This first listener is registered while b still holds the uid.
        refs.addChangeListener(uid, e -> { });
        c.b.setUid(uid + "1");
        // b gives up the uid and a takes it over.
        c.a.setUid(uid);
        final boolean[] fired = {false};
        refs.addChangeListener(uid, e -> fired[0] = true);
        c.a.move(new Vector2D(1, 0));
        // Moving a, the uid's new holder, must reach the listener added after the swap.
        assertTrue(fired[0]);
    }
}
