package rus.sketchpad.gui;

import java.awt.BorderLayout;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.valtenix.command.CommandManager;

import rus.sketchpad.control.IActionDispatcher;

/**
 * The program's main panel: the toolbars on top, the sheet's canvas in a scroll pane, and a status line
 * with the pointer's coordinates below.
 */
public class SketchpadMainPanel extends JPanel {

   private final SketchpadCanvas canvasPanel = new SketchpadCanvas();

   private final JScrollPane scrollPane = new JScrollPane(canvasPanel);

   /** Docks the toolbars at its sides (the location the commands layout gives) around the canvas. */
   private final JPanel toolbarsPanel = new JPanel(new BorderLayout());

   private final JPanel statusPanel = new JPanel(new BorderLayout());

   /**
    * A single space rather than empty keeps the label's height when there is no status.
    */
   private final JLabel statusLabel = new JLabel(" ");

   private final JLabel coordsLabel = new JLabel(" ");

   private final NumberFormat coordsFormat = NumberFormat.getNumberInstance();

   private CommandManager commandManager;

   /**
    * @param showToolbars whether the toolbars panel is shown
    * @param showStatus whether the status line is shown
    */
   public SketchpadMainPanel(boolean showToolbars, boolean showStatus) {
      super(new BorderLayout());
      setName("main-panel");
      // At most two decimals in the default locale, e.g. 12.3456 shows as 12.35.
      coordsFormat.setMaximumFractionDigits(2);
      // Toolbars are still added, only hidden as they arrive. The scroll pane in the same panel is
      // no JToolBar and stays visible.
      if (!showToolbars)
         toolbarsPanel.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
               if (e.getChild() instanceof JToolBar)
                  e.getChild().setVisible(false);
            }
         });
      statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
      statusPanel.add(statusLabel, BorderLayout.CENTER);
      statusPanel.add(coordsLabel, BorderLayout.EAST);
      statusPanel.setVisible(showStatus);
      toolbarsPanel.add(scrollPane, BorderLayout.CENTER);
      add(toolbarsPanel, BorderLayout.CENTER);
      add(statusPanel, BorderLayout.SOUTH);
   }

   /** Hands the user's input on the canvas to the dispatcher. */
   public void attach(IActionDispatcher dispatcher) {
      canvasPanel.addMouseListener(dispatcher.getMouseListener());
      canvasPanel.addMouseMotionListener(dispatcher.getMouseMotionListener());
      canvasPanel.addMouseWheelListener(dispatcher.getMouseWheelListener());
      // Keys and focus go to the panel, not the canvas, so the panel is made focusable to receive
      // them.
      addKeyListener(dispatcher.getKeyListener());
      addFocusListener(dispatcher.getFocusListener());
      setFocusable(true);
   }

   public SketchpadCanvas getCanvasPanel() {
      return canvasPanel;
   }

   public JScrollPane getScrollPane() {
      return scrollPane;
   }

   public JPanel getToolbarsPanel() {
      return toolbarsPanel;
   }

   public CommandManager getCommandManager() {
      return commandManager;
   }

   public void setCommandManager(CommandManager commandManager) {
      this.commandManager = commandManager;
   }

   public void setShowStatus(boolean showStatus) {
      statusPanel.setVisible(showStatus);
   }

   public void showStatus(String status) {
      // Null or empty status becomes a space so the line does not collapse.
      statusLabel.setText(status == null || status.length() == 0 ? " " : status);
   }

   public void showCoords(double x, double y) {
      // E.g. (1.5, -3) shows as "x: 1.5  y: -3".
      coordsLabel.setText("x: " + coordsFormat.format(x) + "  y: " + coordsFormat.format(y));
   }
}
