/*
 * Resolves help ids to help page URLs and opens them through the application global. The
 * constructors chain URL, parsed Document and root element into configure, which reads each map
 * element's help-id and location once during construction. create chooses the base URL from
 * settings, and a static default instance serves code without dependency injection.
 */
package rus.sketchpad.helpers.help;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.storage.StorageReadNode;

public class HelpBroker implements IHelpBroker
{
  private static final Log LOG = LogFactory.getLog(HelpBroker.class);

  private final Map helpUrls = new HashMap(50);

  private final URL baseUrl;

  private final IApplicationGlobal global;

  public HelpBroker(final URL baseUrl, final IApplicationGlobal global, final URL helpContentUrl) throws IOException, JDOMException
  {
    // Parses the content with the builder that disables external entities before delegating.
    this(baseUrl, global, createBuilder().build(helpContentUrl));
  }

  public HelpBroker(final URL baseUrl, final IApplicationGlobal global, final Document helpContent) throws MalformedURLException
  {
    this(baseUrl, global, helpContent.getRootElement());
  }

  public HelpBroker(final URL baseUrl, final IApplicationGlobal global, final Element helpContentRoot) throws MalformedURLException
  {
    super();
    this.baseUrl = baseUrl;
    this.global = global;
    configure(helpContentRoot);
  }

  /**
   * Parser for the help content that does not resolve external entities.
   */
  private static SAXBuilder createBuilder()
  {
    final SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return builder;
  }

  private void configure(final Element rootElement) throws MalformedURLException
  {
    final List maps = rootElement.getChildren("map");
    for (final Iterator iterator = maps.iterator(); iterator.hasNext();)
    {
      final Element map = (Element) iterator.next();
      final String helpId = map.getAttributeValue("help-id");
      final String resourceLocation = map.getAttributeValue("location");

      // A repeated help-id aborts construction with IllegalArgumentException instead of overriding
      // the first mapping.
      if (this.helpUrls.containsKey(helpId))
      {
        throw new IllegalArgumentException("Can't parse help file content, dublicate id: '" + helpId + "'");
      }

      // A relative location resolves against the base URL, so "draw.html" against
      // ".../manual/index.html" gives ".../manual/draw.html"; an absolute location replaces the
      // base.
      final URL helpUrl = new URL(this.baseUrl, resourceLocation);
      this.helpUrls.put(helpId, helpUrl);
      LOG.debug("mapped '" + helpId + "' -> '" + helpUrl + "'");
    }
  }

  public boolean showHelp(final String helpId)
  {
    // Returns whatever openURL reports; an unknown id throws from getHelpURL before anything is
    // opened.
    return this.global.openURL(getHelpURL(helpId));
  }

  public URL getHelpURL(final String helpId)
  {
    // A null id returns the base URL itself instead of a mapped page.
    if (helpId == null)
    {
      return this.baseUrl;
    }

    final URL rc = (URL) this.helpUrls.get(helpId);

    if (rc == null)
    {
      // Unknown ids throw instead of returning null, so callers never receive a null URL.
      throw new IllegalArgumentException("Can't map help-id:'" + helpId + "'");
    }

    return rc;
  }

  public static IHelpBroker create(final IApplicationGlobal global) throws IOException, JDOMException
  {
    final StorageReadNode loadNode = global.getGlobalSettings().getLoadNode();
    final StorageReadNode helpNode = loadNode.subNode("help");

    /*
     * if specific URL is defined then take it. Otherwise take the local folder;
     * if it can't be turned into an URL, fall back to the online help.
     */

    final String helpUrlStr = helpNode.subNode("help-url").getString(null);

    LOG.info("helpURL:" + helpUrlStr);
    
    URL helpUrl;
    // An explicit help-url setting wins; a malformed value makes create throw
    // MalformedURLException.
    if (helpUrlStr != null)
    {
      helpUrl = new URL(helpUrlStr);
    }
    else
    {
      // Without help-url, the help-folder setting, defaulting to ./help/manual/index.html, becomes
      // an absolute file URL resolved against the working directory.
      final String helpFolderStr = helpNode.subNode("help-folder").getString("./help/manual/index.html");

      try
      {
        helpUrl = new File(helpFolderStr).getAbsoluteFile().toURL();
      }
      catch (final Throwable t)
      {
        LOG.warn(t);
        // Any failure converting the path falls back to a fixed online help address.
        helpUrl = new URL("http://help.example/manual/index.html");
      }
    }

    // The id mapping always comes from /resources/help-content.xml on the classpath, whichever
    // base URL was chosen.
    return new HelpBroker(helpUrl, global, HelpBroker.class.getResource("/resources/help-content.xml"));
  }

  /**
   * Default instance for code that is not IoC-based.
   */
  private static HelpBroker defaultInstance = null;

  public static HelpBroker getDefaultInstance()
  {
    if (defaultInstance == null)
    {
      throw new IllegalStateException("No one HelpBroker instance was created yet!");
    }

    return defaultInstance;
  }

  public static HelpBroker setDefaultInstance(final HelpBroker helps)
  {
    // Returns the replaced default, null the first time; passing null makes getDefaultInstance
    // throw again.
    final HelpBroker rc = defaultInstance;
    defaultInstance = helps;
    return rc;
  }
}
