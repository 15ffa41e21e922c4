/*
 * Checks that the main menu bar built for the program frame has the layout's top-level menus and
 * that its items run their commands. The test finds the first item of Edit, which is Undo, and
 * follows its enabled state from a fresh program through building the construction and undoing it.
 */
package rus.sketchpad.view;

import static org.junit.Assert.*;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;

/**
 * Job: the main menu is made from commands-definition.xml and commands-layout.application.xml
 * (CommandManagerFactory), and its items run the controllers bound to their commands.
 */
public class MainMenuTest {
    @Test
    public void mainMenuIsBuiltFromTheCommandLayoutAndItsItemsWork() throws Exception {
        ProgramFixture program = new ProgramFixture();
        JMenuBar bar = program.mainFrame.getJMenuBar();
        // The main menu bar has 14 top-level menus.
        assertEquals("the members of the layout's mainmenu group", 14, bar.getMenuCount());
        assertEquals(ResourceHelper.getString("commands.menu-file.text"), bar.getMenu(0).getText());
        JMenu edit = bar.getMenu(1);
        assertEquals(ResourceHelper.getString("commands.menu-edit.text"), edit.getText());
        // The first item of the Edit menu is Undo.
        JMenuItem undo = edit.getItem(0);
        assertEquals(ResourceHelper.getString("commands.undo-last.text"), undo.getText());

        // A fresh program has nothing to undo.
        assertFalse("nothing to undo yet", undo.isEnabled());
        // Building the construction leaves an undoable step.
        ProgramFixture.Construction c = program.build();
        assertTrue(undo.isEnabled());
        undo.doClick();
        assertFalse(c.segment.isAttached());
        // A single undo removes the segment and leaves nothing more to undo, so the build formed
        // one undoable step.
        assertFalse(undo.isEnabled());
    }
}
