package rus.sketchpad.global;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.resource.ResourceFactory;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;

/** Job: a construction saved through Workbook.save into a construction file loads back the same. */
public class WorkbookStorageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        roundTrip(new File(folder.getRoot(), "c.gmtz"));
    }

    private void roundTrip(File file) throws Exception {
        ProgramFixture.Construction c = program.build();
        ResourceStore store = ResourceFactory.filePackage(file);
        program.workbook.save(store, program.globalFactory);
        assertFalse(program.workbook.isModified());
        assertTrue(file.length() > 0);

        program.workbook.clear();
        assertNull(program.sheet().getObjectByUid(c.a.getUid()));
        program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);

        ISheet sheet = program.sheet();
        IPointObject a = (IPointObject) sheet.getObjectByUid(c.a.getUid());
        IPointObject b = (IPointObject) sheet.getObjectByUid(c.b.getUid());
        ILineObject segment = (ILineObject) sheet.getObjectByUid(c.segment.getUid());
        ICircleObject circle = (ICircleObject) sheet.getObjectByUid(c.circle.getUid());
        assertNotSame(c.a, a);
        assertEquals(new Vector2D(1, 1), a.getVector());
        assertEquals(new Vector2D(4, 5), b.getVector());
        assertEquals(c.segment.getLineVariant(), segment.getLineVariant());
        assertSame(a, segment.getParents().get(0));
        assertSame(b, segment.getParents().get(1));
        assertEquals(5.0, circle.getRadius(), 1e-9);
        assertEquals(new Vector2D(1, 1), circle.getCenter());
        assertTrue(circle.doesStrictlyDependOn(b));
    }

    @Test
    public void malformedFileGivesStorageExceptionAndAnEmptyWorkbook() throws Exception {
        File file = new File(folder.getRoot(), "broken.gmt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("<construction><workbook><sheets".getBytes("UTF-8"));
        out.close();
        program.build();
        try {
            program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);
            fail("loaded a malformed file");
        } catch (StorageException expected) {
        }
        List sheets = program.workbook.getSheets();
        assertEquals(1, sheets.size());
        assertTrue(((ISheet) sheets.get(0)).getObjects().isEmpty());
        assertNull(program.workbook.getSource());
    }
}
