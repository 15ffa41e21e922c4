/*
 * Collects the names of elements and attributes, plus several fixed attribute values, as static
 * final String constants in one package-private class, so the rest of the package can refer to
 * each name through a constant rather than a repeated literal. Some different constants share the
 * same text, and the spelling style is not uniform, so each literal has to be kept exactly as
 * written.
 */
package org.valtenix.command;

/**
 * Central location for names of elements and attributes.
 *
 */
class Names
{
  static final String CVS_ID =
    "$Id: Names.java,v 1.17 2006/02/26 00:59:06 cvsuser Exp $";

  /**
   * Generic identifier attribute; COMMAND_ID_ATTRIBUTE below is a separate name, "command-id".
   */
  public static final String ID_ATTRIBUTE = "id";

  /**
   * Names for a group definition: the collection of members ("members"), a single entry
   * ("member"), and the two group kinds, plain and toggle.
   */
  public static final String GROUP_MEMBERS = "members";
  public static final String GROUP_MEMBER = "member";
  public static final String GROUP = "group";
  public static final String TOGGLE_GROUP = "toggle-group";
  /**
   * Attribute that goes with the toggle group name above.
   */
  public static final String EXCLUSIVE_ATTRIBUTE = "exclusive";


  public static final String EXPANSION_ELEMENT = "expansion-point";

  /**
   * SEPARATOR_ELEMENT and SEPARATOR_ATTRIBUTE below both hold "separator"; they are told apart
   * only by whether the name is read as an element or as an attribute.
   */
  public static final String SEPARATOR_ELEMENT = "separator";

  public static final String GLUE_ELEMENT = "glue";

  public static final String COMMAND_ID_ATTRIBUTE = "command-id";

  public static final String INLINE_ATTRIBUTE = "inline";
  public static final String SEPARATOR_ATTRIBUTE = "separator";

  public static final String ACTION_COMMAND_ELEMENT = "action-command";

  public static final String DESCRIPTION_ELEMENT = "description";
  public static final String LONG_DESCRIPTION_ELEMENT = "long-description";
  public static final String FACE_ELEMENT = "face";
  public static final String NAME_ATTRIBUTE = "name";
  public static final String EXTENDS_ATTRIBUTE = "extends";
  public static final String LOCALE_ATTRIBUTE = "locale";
  public static final String TEXT_ELEMENT = "text";
  /**
   * Attribute names for text placement; the values they may take are the TEXT_POSITION_ constants
   * that follow.
   */
  public static final String HORIZONTAL_TEXT_POSITION_ATTRIBUTE =
    "horizontal-position";
  public static final String VERTICAL_TEXT_POSITION_ATTRIBUTE =
    "vertical-position";
  /**
   * TEXT_POSITION_LEADING and TEXT_ALIGNMENT_LEADING both hold "leading", and the TRAILING pair
   * both hold "trailing", so the same value text serves both the position and the alignment
   * attributes.
   */
  public static final String TEXT_POSITION_LEADING = "leading";
  public static final String TEXT_POSITION_TRAILING = "trailing";
  public static final String TEXT_POSITION_LEFT = "left";
  public static final String TEXT_POSITION_RIGHT = "right";
  public static final String TEXT_POSITION_CENTRE = "centre";
  public static final String TEXT_POSITION_TOP = "top";
  public static final String TEXT_POSITION_BOTTOM = "bottom";
  public static final String MNEMONIC_ATTRIBUTE = "mnemonic";
  public static final String MNEMONIC_INDEX_ATTRIBUTE = "mnemonic-index";
  public static final String TEXT_ALIGNMENT_ATTRIBUTE = "alignment";
  public static final String TEXT_ALIGNMENT_LEADING = "leading";
  public static final String TEXT_ALIGNMENT_TRAILING = "trailing";

  public static final String SMALL_ICON_ELEMENT = "icon";
  public static final String SELECTED_ICON_ELEMENT = "selected-icon";
  public static final String ROLLOVER_ICON_ELEMENT = "rollover-icon";
  public static final String ROLLOVER_SELECTED_ICON_ELEMENT =
    "rollover-selected-icon";
  public static final String PRESSED_ICON_ELEMENT = "pressed-icon";
  public static final String DISABLED_ICON_ELEMENT = "disabled-icon";
  public static final String ICON_TEXT_GAP_ELEMENT = "icon-text-gap";
  /**
   * Attribute naming how an icon or other value is located; its values are the TYPE_ constants
   * that follow, for example "classpath" or "icon-factory".
   */
  public static final String TYPE_ATTRIBUTE = "type";
  public static final String TYPE_FILE = "file";
  public static final String TYPE_CLASSPATH = "classpath";
  public static final String TYPE_URL = "url";
  public static final String TYPE_BEAN = "bean";
  public static final String TYPE_FACTORY = "factory";
  public static final String TYPE_ICON_FACTORY = "icon-factory";

  public static final String ACCELERATOR_ELEMENT = "accelerator";
  public static final String KEY_ATTRIBUTE = "key";
  /**
   * Unlike most names here, which are lower case with hyphens, KEYSTROKE_ATTRIBUTE and
   * USE_DEFAULT_MODIFIER_ATTRIBUTE are camel case, so their exact spelling differs from the
   * others.
   */
  public static final String KEYSTROKE_ATTRIBUTE = "keyStroke";
  public static final String USE_DEFAULT_MODIFIER_ATTRIBUTE =
    "useDefaultModifier";
  public static final String MODIFIER_ELEMENT = "modifier";
  public static final String MODIFIER_VALUE_ATTRIBUTE = "value";
  /**
   * Values of the modifier element's "value" attribute; "default" is listed alongside the named
   * keys shift, meta, control and alt.
   */
  public static final String MODIFIER_SHIFT_VALUE = "shift";
  public static final String MODIFIER_META_VALUE = "meta";
  public static final String MODIFIER_CONTROL_VALUE = "control";
  public static final String MODIFIER_DEFAULT_VALUE = "default";
  public static final String MODIFIER_ALT_VALUE = "alt";

  public static final String ALOW_EMPTY_SELECTION_ATTRIBUTE = "allow-empty";
  public static final String MENU_TOOLTIPS_ATTRIBUTE = "menu-tooltips";

  /**
   * Plain value strings "enabled" and "disabled", kept alongside the attribute names.
   */
  public static final String ENABLED_VALUE = "enabled";
  public static final String DISABLED_VALUE = "disabled";

  public static final String PROPERTY_ELEMENT = "property";

  public static final String CLIENT_PROPERTY_ELEMENT = "client-property";

  public static final String CLASS_ELEMENT = "class";
  public static final String INCLUDE_IF_ATTRIBUTE = "include-if";


  /**
   * Element naming an extension.
   */
  public static final String EXTENSION_ELEMENT = "extension";

  /**
   * Attribute that defines if i18n string lookup is enabled.
   */
  public static final String I18N_ATTRIBUTE = "i18n";

  /**
   * The prefix for attribute or element values that are to be looked up
   * as i18n strings.
   */
  public static final String I18N_ATTRIBUTE_PREFIX = "i18n:";
}
