package rus.sketchpad.gui.text.format;

import java.util.EnumMap;
import java.util.Map;

public enum ScriptStyle {
    
  D, T, S, SS;
  
  // Style used one script level further down; SS is the smallest.
  private static final Map nextStyles = new EnumMap(ScriptStyle.class);
  
  static {
    nextStyles.put(D, T);
    nextStyles.put(T, S);
    nextStyles.put(S, SS);
    nextStyles.put(SS, SS);
  }
  
  public ScriptStyle next() {
    return (ScriptStyle)nextStyles.get(this);
  }
  
}
