/*
 * Runs several child steps side by side as one step: each input event and lifecycle call is passed
 * to the children in list order, and the first child to post an event ends the round. Each child
 * gets its own dynamic proxy as owner, with this object as the handler. A child's postEvent
 * therefore lands in invoke, which looks the child up in map, rewrites the event through that
 * child's transition table and hands it to the controller. The done flag is the shared state:
 * start clears it, the first postEvent sets it, and most event loops stop dispatching once it is
 * set. setOwner must run before any child posts, or map has no entry for its proxy.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IStepOwner;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

public class StepGroup extends AbstractStep implements InvocationHandler {

  private static final Log log = LogFactory.getLog(StepGroup.class);

  /**
   * Proxy class implementing only IStepOwner, built once per group; setOwner instantiates it with
   * this group as the InvocationHandler.
   */
  private final Class ownerProxyClass = Proxy.getProxyClass(getClass().getClassLoader(), new Class[]{IStepOwner.class});

  /**
   * Maps each child's proxy owner back to the child, so invoke can tell which child posted.
   */
  private final Map map = new HashMap();

  /**
   * Set by the first postEvent from any child; it stops further passing of events and makes a
   * second post throw until start clears it.
   */
  private boolean done = false;

  private final List steps = new ArrayList();

  /**
   * Per-child table: originator step to a map from the event it posts to the event actually sent
   * on. A child with no entry has its events passed through unchanged.
   */
  private final Map transitions = new HashMap();

  public StepGroup(String title, String cursorId, String titleId, IInteractiveStep... childSteps) {
    super(title, cursorId, titleId);
    steps.addAll(Arrays.asList(childSteps));
  }

  /**
   * A repeated originator and event pair overwrites the earlier result.
   */
  public void addTransition(IInteractiveStep originator, FsmEvent event, FsmEvent result) {
    Map stepDict = (Map)transitions.get(originator);
    if(stepDict == null) {
      stepDict = new HashMap(6);
      transitions.put(originator, stepDict);
    }
    stepDict.put(event, result);
  }

  /**
   * Returns null when the child has no table or its table lacks the event; invoke then posts the
   * original event.
   */
  protected FsmEvent findTransition(IInteractiveStep src, FsmEvent event) {
    if(transitions.containsKey(src))
      return (FsmEvent)((Map)transitions.get(src)).get(event);
    else
      return null;
  }

  @Override
  public void setOwner(IStepOwner owner) {
    super.setOwner(owner);
    try {
      // Cleared so a repeated setOwner leaves no stale proxies behind; each child gets a fresh
      // proxy every time.
      map.clear();

      Constructor ctor = ownerProxyClass.getConstructor(new Class[]{InvocationHandler.class});
      for(Iterator it = steps.iterator(); it.hasNext();) {
        IInteractiveStep step = (IInteractiveStep)it.next();
        // One proxy per child, all sharing this handler; the proxy's identity is what tells the
        // children apart in invoke.
        IStepOwner proxyOwner = (IStepOwner)ctor.newInstance(new Object[]{this});
        map.put(proxyOwner, step);
        step.setOwner(proxyOwner);
      }

    } catch(Exception ex) {
      // Reflection failures, in the constructor lookup or instantiation, surface as an unchecked
      // exception.
      throw new RuntimeException("Unexpected behavior", ex);
    }
  }

  @Override
  public void start() {
    // Reset before starting the children: a child that posts while starting sets done, and the
    // children after it are not started.
    done = false;
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.start();
    }
    super.start();
  }

  @Override
  public void end() {
    // Ends every child, even after one has posted.
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      step.end();
    }
    super.end();
  }

  /**
   * Stops forwarding once a child has posted; unlike the other handlers, super is not called here.
   */
  public void acceptPoint(ICanvasObject object) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.acceptPoint(object);
    }
  }

  @Override
  public void onTargetFrameChanged(IFrame value) {
    // Every child hears of the frame change, whether or not the round is done.
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      step.onTargetFrameChanged(value);
    }
    super.onTargetFrameChanged(value);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseClicked(e);
    }
    // The group's own handling runs after its children, even when the loop stopped early.
    super.mouseClicked(e);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      // A child's pick menu locks the events: the click is its own, not the later children's.
      if(done || getController().isEventsLocked())
        break;
      step.mousePressed(e);
    }
    super.mousePressed(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      // A child's pick menu locks the events: the click is its own, not the later children's.
      if(done || getController().isEventsLocked())
        break;
      step.mouseReleased(e);
    }
    super.mouseReleased(e);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseEntered(e);
    }
    super.mouseEntered(e);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseExited(e);
    }
    super.mouseExited(e);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseDragged(e);
    }
    super.mouseDragged(e);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseMoved(e);
    }
    super.mouseMoved(e);
  }

  @Override
  public void keyTyped(KeyEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.keyTyped(e);
    }
    super.keyTyped(e);
  }

  @Override
  public void keyPressed(KeyEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.keyPressed(e);
    }
    super.keyPressed(e);
  }

  @Override
  public void keyReleased(KeyEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.keyReleased(e);
    }
    super.keyReleased(e);
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    for(Iterator it = steps.iterator(); it.hasNext();) {
      IInteractiveStep step = (IInteractiveStep)it.next();
      if(done)
        break;
      step.mouseWheelMoved(e);
    }
    super.mouseWheelMoved(e);
  }

  // Calls from the child steps' proxy owners: postEvent is remapped through the
  // transition table, everything else goes straight to the real controller.
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if("postEvent".equals(method.getName())) {
      // A second post in the same round, from the same or another child, throws
      // IllegalStateException until start runs again.
      if(done)
        throw new IllegalStateException("State already changed on this step!");
      done = true;
      // Identity lookup of the calling proxy gives the child that posted.
      IInteractiveStep step = (IInteractiveStep)map.get(proxy);
      FsmEvent event = (FsmEvent)args[0];
      // Example: if the table holds (child A, COMPLETED) to X, A's COMPLETED reaches the
      // controller as X.
      FsmEvent result = this.findTransition(step, event);
      log.debug(step + " -> " + event);
      if(result != null) {
        getController().postEvent(result);
      } else {
        log.warn("Event " + event + " not found in dictionary");
        // Unmapped events still reach the controller, only with a warning logged.
        getController().postEvent(event);
      }
      return null;
    } else
      return method.invoke(getController(), args);
  }

}
