/*
 * Checks that a workbook saved to a ResourceStore from ResourceFactory.filePackage loads back with
 * the same objects, positions, parent links and live dependencies. It also checks that the
 * workbook keeps its sheets' order, titles and active sheet, and that a damaged file throws
 * StorageException and leaves one empty sheet with no source. Each test gets a fresh
 * ProgramFixture from start, and program.build() puts points a and b, a segment and a circle on
 * the current sheet. Files go into a TemporaryFolder, so each test writes to its own directory.
 */
package rus.sketchpad.global;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.resource.ResourceFactory;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;

/** Job: a construction saved through Workbook.save into a construction file loads back the same. */
public class WorkbookStorageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before every test so no workbook, sheet or global factory state carries over between
     * tests.
     */
    private ProgramFixture program;

    @Before
    public void start() throws Exception {
        program = new ProgramFixture();
    }

    @Test
    public void constructionSavedToFileLoadsBackTheSame() throws Exception {
        roundTrip(new File(folder.getRoot(), "c.gmt"));
    }

    @Test
    public void packedConstructionLoadsBackTheSame() throws Exception {
        // Same round trip as the .gmt case; only the file name's extension differs, and the store
        // is left to handle it.
        roundTrip(new File(folder.getRoot(), "c.gmtz"));
    }

    @Test
    public void sheetsKeepTheirOrderTitlesAndTheActiveSheet() throws Exception {
        // The new sheet is added after the fixture's sheet and made active, so build() below puts
        // the construction on it; the asserts then expect index 1 active and sheet 0 empty.
        ISheet second = program.workbook.createSheet();
        program.workbook.addSheet(second);
        program.workbook.setActiveSheet(second);
        String uid = program.build().circle.getUid();
        File file = new File(folder.getRoot(), "two.gmtz");
        program.workbook.save(ResourceFactory.filePackage(file), program.globalFactory);
        // Loading into the workbook that already holds two sheets must replace them, since the
        // count expected below is 2, not 4.
        program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);
        assertEquals(2, program.workbook.getSheets().size());
        assertEquals(1, program.workbook.getActiveSheetIndex());
        assertEquals(second.getTitle(), program.sheet().getTitle());
        assertNotNull(program.sheet().getObjectByUid(uid));
        assertTrue(((ISheet) program.workbook.getSheets().get(0)).getObjects().isEmpty());
    }

    /**
     * Saves a fresh construction, clears the workbook, loads the file and compares each object by
     * uid with the one that was saved.
     */
    private void roundTrip(File file) throws Exception {
        ProgramFixture.Construction c = program.build();
        ResourceStore store = ResourceFactory.filePackage(file);
        program.workbook.save(store, program.globalFactory);
        // A successful save must leave the workbook marked unmodified.
        assertFalse(program.workbook.isModified());
        assertTrue(file.length() > 0);

        // Clearing first makes sure the objects found after load come from the file rather than
        // from what was already on the sheet.
        program.workbook.clear();
        assertNull(program.sheet().getObjectByUid(c.a.getUid()));
        program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);

        ISheet sheet = program.sheet();
        IPointObject a = (IPointObject) sheet.getObjectByUid(c.a.getUid());
        IPointObject b = (IPointObject) sheet.getObjectByUid(c.b.getUid());
        ILineObject segment = (ILineObject) sheet.getObjectByUid(c.segment.getUid());
        ICircleObject circle = (ICircleObject) sheet.getObjectByUid(c.circle.getUid());
        // A different instance proves the point was rebuilt from the file, not found left over in
        // memory.
        assertNotSame(c.a, a);
        assertEquals(new Vector2D(1, 1), a.getVector());
        assertEquals(new Vector2D(4, 5), b.getVector());
        assertEquals(c.segment.getLineVariant(), segment.getLineVariant());
        // Identity checks show the segment's parents were resolved to the loaded points
        // themselves, not to copies.
        assertSame(a, segment.getParents().get(0));
        assertSame(b, segment.getParents().get(1));
        // The radius is the distance from a (1,1) to b (4,5): sqrt(3*3 + 4*4) = 5, a circle
        // centred at a through b.
        assertEquals(5.0, circle.getRadius(), 1e-9);
        assertEquals(new Vector2D(1, 1), circle.getCenter());
        assertTrue(circle.doesStrictlyDependOn(b));
        // Moving a by (0,1) to (1,2) must move the circle's centre too, which only holds if the
        // dependencies were reconnected and not just the values copied.
        a.move(new Vector2D(0, 1));
        assertEquals("loaded objects keep following their parents", a.getVector(), circle.getCenter());
    }

    @Test
    public void malformedFilesGiveStorageExceptionAndAnEmptyWorkbook() throws Exception {
        File file = new File(folder.getRoot(), "c.gmt");
        program.build();
        program.workbook.save(ResourceFactory.filePackage(file), program.globalFactory);
        String good = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Three ways to break a good file: cut at half its length, an unknown type for the first
        // point, and the sheets element renamed to pages, where $1 keeps the slash of the closing
        // tag.
        String[] broken = {
                good.substring(0, good.length() / 2),
                good.replaceFirst("sys:type=\"point\"", "sys:type=\"no-such-type\""),
                good.replaceAll("<(/?)sheets\\b", "<$1pages"),
        };
        for (int i = 0; i < broken.length; i++) {
            Files.write(file.toPath(), broken[i].getBytes("UTF-8"));
            // Rebuilding before each load makes the workbook non-empty, so the asserts below show
            // that a failed load empties it instead of keeping the old construction.
            program.build();
            try {
                program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);
                fail("loaded malformed file " + i);
            } catch (StorageException expected) {
            }
            // After the failure the workbook holds exactly one empty sheet and no source file.
            List sheets = program.workbook.getSheets();
            assertEquals(1, sheets.size());
            assertTrue(((ISheet) sheets.get(0)).getObjects().isEmpty());
            assertNull(program.workbook.getSource());
        }
    }
}
