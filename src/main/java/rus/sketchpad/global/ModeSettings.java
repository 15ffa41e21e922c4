package rus.sketchpad.global;

import rus.sketchpad.model.ICanvasObject;

/**
 * This class holds editor/standalone mode and common function for getting
 * statuses of concrete action for concrete objects.
 * Statuses mean: canSelect, canEdit, canMove, canRemove.
 *
 */
public final class ModeSettings {
  private final boolean editorMode;

  /**
   * The mode is fixed at construction. In editor mode every permission check below returns true.
   */
  public ModeSettings(final boolean isEditorMode) {
    editorMode = isEditorMode;
  }

  public boolean isEditorMode() {
    return editorMode;
  }

  public boolean canSelect(final ICanvasObject obj) {
    // The object's own restriction is checked first, so obj must not be null even in editor mode.
    return obj.getModelRestriction().isSelectable() || editorMode;
  }

  /**
   * Commands are loaded only in standalone mode, which is the reverse of the other permission
   * checks.
   */
  public boolean canLoadCommands() {
    return !editorMode;
  }

  public boolean canEdit(final ICanvasObject obj) {
    return obj.getModelRestriction().isEditable() || editorMode;
  }

  public boolean canMove(final ICanvasObject obj) {
    return obj.getModelRestriction().isMovable() || editorMode;
  }

  public boolean canRemove(final ICanvasObject obj) {
    return obj.getModelRestriction().isRemovable() || editorMode;
  }
}
