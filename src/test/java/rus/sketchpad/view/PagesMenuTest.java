/*
 * Checks the View > Pages submenu against a workbook with a second page added. It checks that the
 * next-page command and the page entries switch the active page and mark it selected. It also
 * checks that closing the Remove page question by its close box keeps both pages. Menus and items
 * are looked up by their localized text keys, and page entries are found as radio button items.
 */
package rus.sketchpad.view;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;

/**
 * Job: View > Pages lists the workbook's pages (WorkbookController) beside the page commands, and
 * its next-page command and page entries switch the active page.
 */
public class PagesMenuTest {
    @Test
    public void pagesMenuListsAndSwitchesThePages() throws Exception {
        ProgramFixture program = new ProgramFixture();
        String firstTitle = program.sheet().getTitle();
        // A second page, so there is a next page to switch to and a page that could be removed.
        program.workbook.addSheet(program.workbook.createSheet());

        JMenu pages = (JMenu) item(menu(program.mainFrame.getJMenuBar(), "commands.menu-view.text"), "commands.pages-group.text");
        // Next page moves from index 0 to index 1.
        item(pages, "commands.next-page.text").doClick();
        assertEquals(1, program.workbook.getActiveSheetIndex());
        // The first radio button item is the entry for the first page.
        JMenuItem first = item(pages, null);
        assertEquals(firstTitle, first.getText());
        // The first page's entry is not selected while the second page is active.
        assertFalse(first.isSelected());
        first.doClick();
        assertEquals(0, program.workbook.getActiveSheetIndex());
        // Clicking the entry activates page 0 and marks its entry selected.
        assertTrue(first.isSelected());
    }

    /** The Remove page question closed by its close box keeps the page. */
    @Test
    public void closingTheRemovePageQuestionKeepsThePage() throws Exception {
        ProgramFixture program = new ProgramFixture();
        program.workbook.addSheet(program.workbook.createSheet());
        // The Remove page question blocks doClick until it is closed. This repeating timer sends a
        // close-box event to every showing dialog every 100 ms.
        Timer closer = new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        });
        // Started before the click, because doClick does not return while the question is open.
        closer.start();
        JMenu pages = (JMenu) item(menu(program.mainFrame.getJMenuBar(), "commands.menu-view.text"), "commands.pages-group.text");
        item(pages, "commands.remove-page.text").doClick();
        closer.stop();
        // Closing the question by its close box must not remove a page, so both pages remain.
        assertEquals(2, program.workbook.getSheets().size());
    }

    /**
     * Finds the top-level menu whose text is the localized string of the key; throws an
     * AssertionError naming the key if there is none.
     */
    private static JMenu menu(JMenuBar bar, String key) {
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (ResourceHelper.getString(key).equals(bar.getMenu(i).getText()))
                return bar.getMenu(i);
        throw new AssertionError(key);
    }

    /** The item of the given text key; null: the first page entry (a radio button item). */
    private static JMenuItem item(JMenu menu, String key) {
        // Returns the first matching component; with a null key, only radio button items match.
        for (Component c : menu.getMenuComponents())
            if (c instanceof JMenuItem && (key == null ? c instanceof JRadioButtonMenuItem
                    : ResourceHelper.getString(key).equals(((JMenuItem) c).getText())))
                return (JMenuItem) c;
        // No match: the error message is the key, or "null" for the page-entry lookup.
        throw new AssertionError(key);
    }
}
