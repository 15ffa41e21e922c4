/*
 * Abstract factory for text-component kinds that pairs each kind with a ComponentRenderer and a
 * ComponentResizeController for editing. It answers movement queries by checking the object itself
 * first, then its glue, and otherwise falls back to one shared metadata instance that lets the
 * component move freely.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.renderers.ComponentRenderer;

public abstract class ComponentKind extends AbstractCanvasObjectFactory {

  public static final UndependentMetadata UNDEPENDENT_METADATA = new UndependentMetadata();

  public ComponentKind(String name, String subject, Set lineStyles) {
    super(lineStyles, name, subject, new ComponentRenderer());
  }

  /**
   * Provides a {@link ComponentResizeController} for the component.
   */
  public SheetController createController(ICanvasObject object) {
    // The cast assumes the object is a TextComponent; any other object raises ClassCastException
    // here.
    return new ComponentResizeController(this, (TextComponent) object);
  }
  
  @Override
  public IObjectMovementMetadata getMovementMetadata(ICanvasObject object) {
    // The object's own metadata wins over its glue's, so an object that implements the interface
    // and also carries such glue uses its own.
    if (object instanceof IObjectMovementMetadata) {
      return (IObjectMovementMetadata) object;
    } else if (object.getGlue() instanceof IObjectMovementMetadata) {
      return (IObjectMovementMetadata) object.getGlue();
    } else
      return UNDEPENDENT_METADATA;
  }

  /**
   * Stateless and shared: movement is always allowed, no movement parents are reported, and the
   * requested delta comes back unchanged.
   */
  public static class UndependentMetadata implements IObjectMovementMetadata {
    public boolean canMoveByOwn(ICanvasObject object, Vector2D vector2D) {
      return true;
    }

    public List getMovementParents(ICanvasObject object) {
      return Collections.EMPTY_LIST;
    }
    
    public Vector2D spread(ICanvasObject object, Vector2D delta, Vector2D[] offs) {
      return delta;
    }
  }
}
