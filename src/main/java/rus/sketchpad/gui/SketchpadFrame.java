package rus.sketchpad.gui;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.UiUtils;

import rus.sketchpad.control.IActionDispatcher;

/**
 * The program's main window: holds the main panel; closing it is handed to the action dispatcher.
 */
public class SketchpadFrame extends JFrame {

   public static final Log log = LogFactory.getLog(SketchpadFrame.class);

   public SketchpadFrame(SketchpadMainPanel mainPanel, IActionDispatcher dispatcher) {
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      setContentPane(mainPanel);
      addWindowListener(dispatcher.getWindowListener());
      UiUtils.setRootFrame(this);
   }
}
