/*
 * Renders a SwiXML form file from disk as the content of this frame, so the form can be reloaded
 * while it is being edited. The constructor builds a "main" menu and then calls updateFromFile.
 * updateFromFile stores the file and calls refresh. refresh re-reads that stored file through the
 * SwingEngine and swaps the result in as the content pane. The "open" item points the same path at
 * a newly chosen file. The "refresh" item re-reads the current file, and the "pack" item only
 * resizes the frame.
 */
package rus.sketchpad.gui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

import rus.sketchpad.global.SketchpadResources;

/**
 * SwixmlFormRunner.java
 * <p/>
 * <p/>
 * Пример того, как запустить любой swixml-файл, лежащий на диске, в
 * среде приложения. Используется при разработке форм.
 */
public class SwixmlFormRunner extends JFrame {
    private final static Log log = LogFactory.getLog(SwixmlFormRunner.class);
    private File file;
    protected final SwingEngine engine;

    public SwixmlFormRunner(File file) {
        // The engine is bound to this frame, and every later render reuses this same engine
        // instance.
        engine = new SwingEngine(this);

        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu menu = new JMenu("main");
        menubar.add(menu);

        JMenuItem refresh = new JMenuItem("refresh");
        menu.add(refresh);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });

        JMenuItem open = new JMenuItem("open");
        menu.add(open);
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed(true);
                // If the user cancels the chooser, the previously loaded file and form stay as
                // they were.
                int ok = fc.showDialog(GuiUtils.getRootFrame(), "open swixml-file");
                if (ok != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = fc.getSelectedFile();
                updateFromFile(file);
            }
        });

        JMenuItem pack = new JMenuItem("pack");
        menu.add(pack);
        pack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwixmlFormRunner.this.pack();
            }
        });
        // The menu bar is built before the first render; refresh only replaces the content pane,
        // so the menu survives every reload.
        updateFromFile(file);
    }

    final void updateFromFile(File file) {
        this.file = file;
        refresh();
    }

    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
        // Look and feel, tag library and resources are set up before construction, because the
        // constructor renders the form at once.
        if (args.length > 0) {
            GuiUtils.setupLAF();
            GuiUtils.initTagLibrary();
            SketchpadResources.loadResources("resources/message_resources", "resources/icon_resources");
            new SwixmlFormRunner(new File(args[0])).setVisible(true);
        } else {
            System.out.println("Usage: java -cp mathkit.jar rus.sketchpad.gui.SwixmlFormRunner <path to form file>");
        }
    }

    final void refresh() {
        try {
            // The engine is reset before each render, so the state of the previous form is not
            // carried into the new one.
            engine.cleanup();
            FileReader fr = new FileReader(file);
            Container c = engine.render(fr);
            fr.close();
            setContentPane(c);
            validate();
            pack();
        } catch (Exception e) {
            // A missing file or a parse error becomes an unchecked exception; a menu action then
            // fails on the event thread.
            throw new RuntimeException(e);
        }
    }

}
