/*
 * Builds one page descriptor per object, each sharing the factory's controller class and icon and
 * handing out its own copy of the XUL template.
 */
package app;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;

import rus.sketchpad.gui.dialogs.objects.ObjectViewControllerDescriptor;
import rus.sketchpad.gui.dialogs.objects.PageDescriptor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ObjectFormatters;

public class ObjectPageFactory implements ObjectViewControllerDescriptor {
  private final Class controllerClass;
  private final Document xulTemplate;
  private final Image icon;
  /**
   * Shared by all instances and advanced on every name() call for an object that is not an
   * ICanvasObject, so repeated calls on the same page return "0", then "1", and so on.
   */
  private static long id=0;

  public ObjectPageFactory(Class controllerClass, Document xulTemplate, Image icon){
    this.controllerClass = controllerClass;
    this.xulTemplate = xulTemplate;
    this.icon = icon;
  }

  public List createPages(List objects){
    List result = new ArrayList(objects.size());
    // Each descriptor captures its object, so the list holds one page per input object, in input
    // order.
    for(final Object obj:objects)
      result.add(new PageDescriptor(){
        public Image icon() {
          return icon;
        }
        public String name() {
          return obj instanceof ICanvasObject? ((ICanvasObject)obj).getUid()
            : String.format("%d", Long.valueOf(id++));
        }
        public String description() {
          return ObjectFormatters.DEFAULT.format(obj).getText();
        }
        public String title() {
          return obj.toString();
        }
        public List objectsInThisPage() {
          return Collections.singletonList(obj);
        }
        public Document xul() {
          // Each call clones the template, so a caller that changes the returned document leaves
          // the template and other pages unchanged.
          return (Document) xulTemplate.clone();
        }
        public Class controllerClass() {
          return controllerClass;
        }
      });
    return result;
  }

}
