/*
 * Writes a package file, opens a package on it and reads its "construction" entry, rewrites the
 * file through a fresh package, and then calls finalize on the first package by hand. A third
 * package must still read the newer text. The write helper creates the entry when it is absent,
 * writes UTF-8 bytes, closes the stream and then flushes the store.
 */
package app.resource;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ResourceStore;

public class ZipPackageTest {
    /**
     * TemporaryFolder gives each test an empty directory of its own and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A package that was read, then dropped (finalized), leaves alone the newer file saved after it. */
    @Test
    public void droppedPackageKeepsTheNewerFile() throws Throwable {
        File file = new File(folder.getRoot(), "a.mkz");
        write(file, "old");
        // The cast is needed to reach finalize, which this test can call because it lives in the
        // same package.
        ZipPackage stale = (ZipPackage) ResourceFactory.filePackage(file);
        assertEquals("old", new String(IoUtils.readBytes(stale.openInputStream("construction")), "UTF-8"));
        write(file, "new");
        // Calling finalize directly, instead of waiting for garbage collection, makes the drop
        // happen at a known point: after the newer file was saved.
        stale.finalize();
        ResourceStore store = ResourceFactory.filePackage(file);
        assertEquals("new", new String(IoUtils.readBytes(store.openInputStream("construction")), "UTF-8"));
    }

    private static void write(File file, String text) throws IOException {
        ResourceStore store = ResourceFactory.filePackage(file);
        if (!store.exists("construction"))
            store.create("construction");
        OutputStream out = store.openOutputStream("construction");
        out.write(text.getBytes("UTF-8"));
        // The stream is closed before the store is flushed; callers count on the file holding the
        // text once write returns.
        out.close();
        store.flush();
    }
}
