/*
 * Wraps a NamesResolver so a reference cannot resolve itself. resolve delegates for any other
 * name, but for the stored refId returns a TeX error message, and a null delegate makes hasName
 * false and resolve null.
 */
package app.view;

import javax.swing.event.ChangeListener;

import richtext.AbstractNamesResolver;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.IoUtils;

public final class GuardedResolver extends AbstractNamesResolver {

  private final NamesResolver resolver;
  private final String refId;

  public GuardedResolver(NamesResolver resolver, String refId) {
    this.resolver = resolver;
    this.refId = refId;
  }

  @Override
  public boolean hasName(String name) {
    return null != resolver && resolver.hasName(name);
  }

  @Override
  public RichText resolve(String name, ObjectFormatter objectFormatter) {
    if (null != resolver) {
      if (!IoUtils.nullSafeEquals(refId, name)) {
        return resolver.resolve(name, objectFormatter);
      } else {
        return RichText.fromTex(ResourceHelper.formatMessage("error.infinite-recursion", refId));
      }
    }
    return null;
  }

  @Override
  public void addChangeListener(String name, ChangeListener listener) {
    resolver.addChangeListener(name, listener);
  }

  /**
   * Each nested level is guarded against its own name, so a sub-resolver for x returns the error
   * for x.
   */
  public NamesResolver subResolver(String name) {
    return new GuardedResolver(resolver.subResolver(name), name);
  }
}
