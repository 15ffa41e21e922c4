/*
 * Area object that the glue classes here treat as their owner, passing the fixed key "area" and
 * label "Area" to AreaObject from both the direct and the storage constructor.
 */
package rus.sketchpad.model.impl.geom.cag;

import objects.AreaObject;
import richtext.RichText;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.FilledStyle;

public class AreaGlue extends AreaObject
{
  public AreaGlue(AreaComponent area, String id, RichText name, FilledStyle style, CanvasView view)
  {
    super(area, "area", "Area", id, name, style, view);
  }

  public AreaGlue(AreaComponent area, StorageReadNode reader) throws StorageException
  {
    super(area, "area", "Area", reader);
  }
}
