/*
 * Pairs a value with a display name. Equality and hash code use only the value, so two instances
 * with the same value but different names are equal. Instances are stored under type ID
 * "i18n-value" with "name" and "value" children. toString falls back to the value's string when
 * the name is null or empty.
 */
package rus.sketchpad.gui.components;

import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Value with a display name shown by toString().
 * Equality and hash code depend on the value only.
 */
public final class LocalizedValue implements Storable {
  private final String name;
  private final Object value;

  public LocalizedValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public LocalizedValue(StorageReadNode node) throws StorageException {
    // Passes an empty-string default when reading the name, so toString then falls back to the
    // value.
    this.name = node.getChild("name").getString("");
    this.value = node.getChild("value").getObject();
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    if (null != name && name.length() > 0)
      return name;
    else
      return String.valueOf(value);
  }

  @Override
  public int hashCode() {
    return null == value ? 0 : value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof LocalizedValue)) return false;

    LocalizedValue rhs = (LocalizedValue) obj;
    return IoUtils.nullSafeEquals(this.value, rhs.value);
  }

  public String getTypeID() {
    return "i18n-value";
  }

  public void save(StorageWriteNode node) throws StorageException {
    node.createChild("name").setString(name);
    node.createChild("value").put(value);
  }

}
