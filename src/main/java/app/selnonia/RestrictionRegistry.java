package app.selnonia;

import rus.sketchpad.view.CanvasView;

public class RestrictionRegistry {
    
    /**
     * Shared template instance; callers that need to change restrictions should take a copy from
     * cloneDefault.
     */
    private static final CanvasView DEFAULT_MR = new CommonModelRestriction(
            false, true, true, true, false);

    private static final CanvasView READ_ONLY_MR = new CommonModelRestriction(
            false, false, false, true, false);

    private static final RestrictionRegistry INSTANCE = new RestrictionRegistry();

    
    
    private RestrictionRegistry(){        
    }
    
    public static RestrictionRegistry getInstance (){
        return INSTANCE;
    }
    
    /**
     * Compares the flags with those of the shared default instance, so unchanged copies count too.
     */
    public boolean isDefault(CanvasView p){
        return p != null && p.isEditable() == DEFAULT_MR.isEditable() && p.isMovable() == DEFAULT_MR.isMovable()
                && p.isSelectable() == DEFAULT_MR.isSelectable() && p.isRemovable() == DEFAULT_MR.isRemovable();
    }
    
    /**
     * Returns a copy so changes made by the caller never alter the shared default.
     */
    public CanvasView cloneDefault(){
        return DEFAULT_MR.clone();
    }

    /**
     * The restriction of an object that stored none: a copy of the default.
     */
    public CanvasView getDefault(){
        return cloneDefault();
    }

    /**
     * The restriction of a new root frame: a copy of the default.
     */
    public CanvasView getCanvasView(){
        return cloneDefault();
    }
}
