/*
 * Groups canvas objects into editor pages by filter. Filters are registered with their page
 * settings in order, and groupIntoPages puts each object into the group of the first filter that
 * accepts it; objects that no filter accepts are dropped. Each non-empty group becomes one page. A
 * single-object page takes its text from the object, and a larger group takes it from the
 * registered description. The group map is a HashMap, so the order of the returned pages does not
 * follow registration order.
 */
package app;

import java.awt.Image;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;

import filter.Filter;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.objects.PageDescriptor;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;

public class PageGrouper {
  /**
   * Insertion order decides which filter wins for an object. Registering the same filter again
   * replaces its config but keeps its first position.
   */
  private final Map entries = new LinkedHashMap();

  public void register(Filter f, Class ctrl, Document xul, Image icon, String name, String description) {
    entries.put(f, new PageConfig(ctrl, xul, icon, name, description));
  }

  public List groupIntoPages(List objects) {
    final Set filters = entries.keySet();
    Map groups = new HashMap();
    for(Object f:filters)
      groups.put(f, new ArrayList());

    // Every element of the list must be an ICanvasObject; any other element causes a
    // ClassCastException here.
    for(ICanvasObject vo:(List<ICanvasObject>)objects)
      for(Object f:filters)
        if(((Filter)f).evaluate(vo)) {
          ((List)groups.get(f)).add(vo);
          // Stops at the first accepting filter, so no object appears on two pages.
          break;
        }

    final List pages = new ArrayList();
    for(Iterator iter = groups.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      final Filter filter = (Filter) entry.getKey();
      final List group = (List) entry.getValue();
      if(group.isEmpty()) continue;
      final PageConfig c = (PageConfig) entries.get(filter);
      String localizedDescription = null, localizedTitle = null;
      // With one object, the description is its strict plain text and the title fills the
      // "gui.editor.title" pattern with it. Larger groups use the registered description and the
      // "gui.editor.title-general" pattern.
      if(1 == group.size()) {
        localizedDescription = ((ICanvasObject)group.get(0)).toString(FormatType.STRICT_PLAIN).getText();
        localizedTitle = MessageFormat.format(ResourceHelper.getString("gui.editor.title"), localizedDescription);
      } else {
        // more than one
        localizedDescription = c.description;
        localizedTitle = MessageFormat.format(ResourceHelper.getString("gui.editor.title-general"), localizedDescription);
      }
      pages.add(new GroupedPage(c, localizedDescription, localizedTitle, group));
    }
    return pages;
  }

  private static final class PageConfig {
    final Class controllerClass;
    final Document xulTemplate;
    final Image icon;
    final String name;
    final String description;

    PageConfig(Class controllerClass, Document xulTemplate, Image icon, String name, String description) {
      this.controllerClass = controllerClass;
      this.xulTemplate = xulTemplate;
      this.icon = icon;
      this.name = name;
      this.description = description;
    }
  }

  private static final class GroupedPage implements PageDescriptor {
    private final PageConfig config;
    private final String description;
    private final String title;
    private final List objects;

    /**
     * Called as (config, description, title, group): s holds the description and descr holds the
     * title.
     */
    GroupedPage(PageConfig config, String s, String descr, List group) {
      this.config = config;
      this.description = s;
      this.title = descr;
      objects = group;
    }

    public Image icon() {
      return config.icon;
    }

    public String name() {
      return config.name;
    }

    public String description() {
      return description;
    }

    public String title() {
      return title;
    }

    public List objectsInThisPage() {
      // Returns the group list itself, so changes to it show on the page.
      return objects;
    }

    public Document xul() {
      // Cloned per call for the same reason as in the single-object factory: callers get a
      // document they may change.
      return (Document) config.xulTemplate.clone();
    }

    public Class controllerClass() {
      return config.controllerClass;
    }
  }
}
