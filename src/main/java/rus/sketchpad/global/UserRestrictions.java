/*
 * Answers whether a canvas object may be selected, edited, moved or removed. Each check passes
 * when the object's own restriction flag allows it, or whenever editor mode is on; the mode can be
 * switched at any time.
 */
package rus.sketchpad.global;

import rus.sketchpad.model.ICanvasObject;

public final class UserRestrictions {
	private boolean editorMode;

	public UserRestrictions(boolean editorMode) {
		this.editorMode = editorMode;
	}

	public void setEditorMode(boolean editorMode) {
		this.editorMode = editorMode;
	}

	public boolean isEditorMode() {
		return editorMode;
	}


	/**
	 * The restriction is read before the mode is checked, so a null model throws even in editor
	 * mode.
	 */
	public boolean canSelect(ICanvasObject model) {
		return model.getModelRestriction().isSelectable() || editorMode;
	}

	public boolean isUserMode() {
		return !editorMode;
	}

	public boolean canEdit(ICanvasObject model) {
		return model.getModelRestriction().isEditable() || editorMode;
	}

	public boolean canMove(ICanvasObject model) {
		return model.getModelRestriction().isMovable() || editorMode;
	}

	public boolean canRemove(ICanvasObject model) {
		return model.getModelRestriction().isRemovable() || editorMode;
	}

}
