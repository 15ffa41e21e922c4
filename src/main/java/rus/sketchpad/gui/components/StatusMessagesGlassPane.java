/*
 * Shows a short text message as a translucent overlay by installing itself as the root pane's
 * glass pane over the given canvas. A Swing timer advances a stage counter, and paint turns that
 * counter into a fade. After the last stage, hideMessage puts the previous glass pane back.
 * showMessage hides any current message first, so the pane saved here is the one that was
 * installed before any message.
 */
package rus.sketchpad.gui.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.view.renderers.CellRendererPaneEx;

public class StatusMessagesGlassPane extends JComponent implements ActionListener
{
    private static final Log log = LogFactory.getLog(StatusMessagesGlassPane.class);
    private static final int FADE_TIME = 350;
    private static final int SHOW_TIME = 500;
    private static final int TIMER_DELAY = 30;   
    /**
     * With a 30 ms tick this gives 16 full-opacity steps and 11 fade steps, 27 in all, roughly 0.8
     * s.
     */
    private static final int STEPS_SHOW = SHOW_TIME/TIMER_DELAY;
    private static final int STEPS_FADE = FADE_TIME/TIMER_DELAY;
    private static final int STEPS = STEPS_SHOW+STEPS_FADE;
    
    private static final Color BASE_BACKGROUND = Color.GRAY;
    private final JComponent canvas;
    private final JEditorPaneEx renderer = new JEditorPaneEx();
    private final CellRendererPaneEx rendererPane = new CellRendererPaneEx();
    /**
     * Glass pane that was installed before the message; it is set only while a message shows.
     */
    private Component savedGlassPane;
    private final Timer timer = new Timer(TIMER_DELAY, this);
    private boolean messageShowing = false;
    private int stage = 0;
    
    public StatusMessagesGlassPane(JComponent canvas)
    {
        super();
        this.canvas = canvas;
        renderer.setOpaque(false);
        renderer.setEditable(false);
        renderer.setForeground(Color.WHITE);
        Font font = renderer.getFont().deriveFont(Font.PLAIN, 25f);
        renderer.setFont(font);
    }
    
    public void hideMessage()
    {
        if (messageShowing) {
            timer.stop();
            SwingUtilities.getRootPane(canvas).setGlassPane(savedGlassPane);
            savedGlassPane = null;
            messageShowing = false;
        }
    }
   
    public void showMessage(String text)
    {
        hideMessage();
        // Text must not be null; empty text only clears a showing message.
        if (text.length()>0) {
          renderer.setText(text);
          JRootPane rp = SwingUtilities.getRootPane(canvas);
          this.savedGlassPane = rp.getGlassPane();
          rp.setGlassPane(this);
          this.setVisible(true);
          messageShowing = true;    
          stage = 0;
          // Restarting resets the tick schedule so the new message gets its full show time from
          // stage 0.
          timer.restart();
        }
    }

    public void paint(Graphics g) 
    {
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
      
      // Stays 1 through stage 16, then falls linearly: at stage 22 it is 1-0.99*6/11, about 0.46,
      // and at stage 27 it is 0.01, just before the pane is removed.
      float fadeMult = (stage<=STEPS_SHOW) ? 1.0f : 
                            (1f - 0.99f * (stage - STEPS_SHOW) / STEPS_FADE);
      
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f * fadeMult));
      Dimension dimRenderer = renderer.getPreferredSize();
      // Centers the text horizontally with its top at one third of the height; the rounded box
      // reaches 10 pixels past it on every side.
      int x = (getWidth() - dimRenderer.width)/2;
      int y = getHeight()/3;
      g2d.fillRoundRect(x-10, y-10, dimRenderer.width+20, dimRenderer.height+20, 20, 20);
      
      
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f * fadeMult));
      g2d.setColor(BASE_BACKGROUND);
      // The editor is sized to its preferred size so the text lays out at the size the box was
      // measured for.
      renderer.setSize(dimRenderer);
      rendererPane.paintComponent(g2d, renderer, this, x, y, dimRenderer.width, dimRenderer.height, false);
    }

    public void actionPerformed (ActionEvent ev) 
    {
      ++stage;
      repaint ();
      // Repaint is requested before the check, so the last, faintest frame is asked for before the
      // pane is removed.
      if (stage>=STEPS) {
          hideMessage();
      }
    }    
    
}
