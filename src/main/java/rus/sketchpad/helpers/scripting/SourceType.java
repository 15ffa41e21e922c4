/*
 * The two kinds of script source, each paired with the content type string a ScriptSource saves
 * and reads back.
 */
package rus.sketchpad.helpers.scripting;

public enum SourceType {
  JS("text/javascript"),
  EXPRESSION("text/vnd.example.expression");

  private final String contentType;


  SourceType(String contentType) {
    this.contentType = contentType;
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Only exact matches of the two strings are accepted; anything else, null included, raises
   * IllegalArgumentException.
   */
  public static SourceType fromContentType(String contentType) {
    if ("text/javascript".equals(contentType)) {
      return JS;
    }
    if ("text/vnd.example.expression".equals(contentType)) {
      return EXPRESSION;
    }
    throw new IllegalArgumentException("Unknown content type:"+contentType);
  }
}
