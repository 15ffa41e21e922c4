package rus.sketchpad.helpers.filters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Visibility;

/**
 * Фильтр видимых/невидимых объектов с возможностью "ограничить" невидимые
 * объекты только "прозрачными" исключив полностью "скрытые".
 */
public class OnlyVisibleObjectFilter implements IBooleanObjectFilter
{
  private static final Log LOG = LogFactory.getLog(OnlyVisibleObjectFilter.class);

  private final boolean visibleOnly;
  private final boolean includeSuperHidden;

  /**
   * @param visibleOnly
   */
  public OnlyVisibleObjectFilter(boolean visibleOnly)
  {
    this.visibleOnly = visibleOnly;
    this.includeSuperHidden = false;
  }
  
  /**
   * @param visibleOnly
   * @param includeSuperHidden - если true, тогда все объекты. Если false, тогда visible + forcehidden
   */
  public OnlyVisibleObjectFilter(boolean visibleOnly, boolean includeSuperHidden)
  {
    this.visibleOnly = visibleOnly;
    this.includeSuperHidden = includeSuperHidden;
  }

  /**
   * Two independent conditions: with visibleOnly only VISIBLE passes; without includeSuperHidden
   * SUPERHIDDEN never passes.
   */
  public boolean evaluate(ICanvasObject c)
  {
    final Visibility v = c.getVisibility();
    // Example: (false, false) accepts everything except SUPERHIDDEN; (true, anything) accepts only
    // VISIBLE.
    return (!visibleOnly || v == Visibility.VISIBLE) && (includeSuperHidden || v != Visibility.SUPERHIDDEN);
  }
}
