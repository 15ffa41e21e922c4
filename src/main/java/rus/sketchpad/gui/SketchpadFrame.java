package rus.sketchpad.gui;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines no behavior of its own beyond JFrame.
 */
public class SketchpadFrame extends JFrame {

   public static final Log log = LogFactory.getLog(SketchpadFrame.class);

}
