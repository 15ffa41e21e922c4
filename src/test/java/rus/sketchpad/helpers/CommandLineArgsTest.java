/*
 * Saves a construction to a file, then parses a command line with a bean option, a flag and, after
 * "--", that file's path. It starts an application initializer from the parsed properties, checks
 * that the option reached the mode-settings bean, and loads the file named by the first parameter
 * into the workbook bean.
 */
package rus.sketchpad.helpers;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.resource.ResourceFactory;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.UserRestrictions;
import rus.sketchpad.global.Workbook;
import rus.sketchpad.gui.initializers.IProgramInitializer;
import rus.sketchpad.gui.initializers.InitializerFactory;
import rus.sketchpad.storage.TypeSerializer;

/** Job: the command line names the construction file to open (first parameter) and sets bean options. */
public class CommandLineArgsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstParameterIsTheConstructionToOpenAndOptionsSetBeans() throws Exception {
        ProgramFixture saved = new ProgramFixture();
        String uid = saved.build().circle.getUid();
        File file = new File(folder.getRoot(), "c.gmt");
        saved.workbook.save(ResourceFactory.filePackage(file), saved.globalFactory);

        // "-verbose" has no value and reads back as "true"; "--" ends the options, so the path is
        // the only parameter.
        CommandLineArgs args = new CommandLineArgs(new String[] {"-mode-settings.editorMode=false", "-verbose", "--", file.getPath()});
        assertEquals(1, args.getParamCount());
        assertEquals("true", args.getOption("verbose"));
        IProgramInitializer initializer = InitializerFactory.getProgramInitializer("application");
        // The options become initializer properties, which is how mode-settings.editorMode=false
        // reaches the mode-settings bean.
        initializer.initialize(args.toProperties(), Collections.EMPTY_MAP);
        initializer.getBean("main-frame");
        assertFalse(((UserRestrictions) initializer.getBean("mode-settings")).isEditorMode());
        Workbook workbook = (Workbook) initializer.getBean("workbook");
        // The first parameter names the file to load; finding the circle's uid shows the command
        // line led to the saved construction.
        workbook.load(ResourceFactory.filePackage(new File(args.getParam(0))), (TypeSerializer) initializer.getBean("global-factory"));
        assertNotNull(workbook.getActiveSheet().getObjectByUid(uid));
    }
}
