/*
 * Swing file-chooser filter that accepts files by name suffix and lists those suffixes in its
 * description. The constructor normalizes the suffixes once, and accept compares each file name
 * against them, upper-casing the name when case is ignored.
 */
package app.resource;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter
{
  private String[] Extensions;
  private boolean IgnoreCase = true;
  private boolean AcceptDirectories;
  private String Description;

  /**
   * A null array throws NullPointerException. An empty array keeps the description as given and
   * makes accept reject every non-directory file.
   */
  public ExtensionFileFilter(String[] extensions, boolean ignoreCase, boolean acceptDirectories, String description)  {
    if (extensions == null)
      throw new NullPointerException("Extensions should not be null");
    AcceptDirectories = acceptDirectories;
    Extensions = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++)
    {
      String ext = extensions[i];
      // Example: with ignoreCase, "png" and ".Jpg" are stored as ".PNG" and ".JPG".
      if (!ext.startsWith("."))
      {
        ext = "." + ext;
      }
      if (ignoreCase)
        Extensions[i] = ext.toUpperCase();
      else
        Extensions[i] = ext;
    }
    IgnoreCase = ignoreCase;
    // For those two suffixes the description becomes "title (*.png; *.jpg)", lower-cased for
    // display.
    StringBuilder buffer = new StringBuilder(description);
    if (extensions.length > 0)
    {
      buffer.append(" (");
      for (int i = 0; i < extensions.length; i++)
      {
        String ext = "*" + Extensions[i];
        if (ignoreCase)
          buffer.append(ext.toLowerCase());
        else
          buffer.append(ext);
        if (i < extensions.length - 1) buffer.append("; ");
      }
      buffer.append(")");
    }
    Description = buffer.toString();
  }

  public boolean accept(File file)
  {
    // Directories are judged by the flag alone, so when it is true a chooser can still navigate
    // into them.
    if (file.isDirectory())
      return AcceptDirectories;
    String fileName;
    if (IgnoreCase)
      fileName = file.getName().toUpperCase();
    else
      fileName = file.getName();
    for (String ext : Extensions) {
      if (fileName.endsWith(ext))
        return true;
    }
    return false;
  }

  public String getDescription()
  {
    return Description;
  }

  public void setDescription(String description)
  {
    Description = description;
  }

  public boolean isIgnoreCase()
  {
    return IgnoreCase;
  }

  /**
   * Only the name comparison changes; the stored suffixes keep the case chosen at construction.
   */
  public void setIgnoreCase(boolean ignoreCase)
  {
    IgnoreCase = ignoreCase;
  }

  public boolean isAcceptDirectories()
  {
    return AcceptDirectories;
  }

  public void setAcceptDirectories(boolean acceptDirectories)
  {
    AcceptDirectories = acceptDirectories;
  }
}
