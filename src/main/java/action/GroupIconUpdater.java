package action;

import javax.swing.Icon;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.GroupEvent;
import org.valtenix.command.Command;
import org.valtenix.command.Face;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.GroupVisitor;
import org.valtenix.command.GroupListener;

public final class GroupIconUpdater implements GroupVisitor, GroupListener {
    

    private final CommandGroup group;

    private Icon savedIcon;

    /**
     * True until the first child is visited in a pass; only that first child's icon is copied to
     * the group.
     */
    private boolean pending = true;

    /**
     * Initializes a newly created <code>GroupIconUpdater</code> object so that it
     * will listen to the given command <code>group</code>.
     * 
     * @param group The group that to listen.
     */
    public GroupIconUpdater( CommandGroup group ) {
        this.group = group;
    }

    /**
     * Starts to listen the <code>group</code> and updates its default icon
     * initially.
     */
    public void install() {
        group.addGroupListener( this );
        // Refresh right away so the group icon is correct before the first group event.
        refresh();
    }


    // Called when the group changes
    public void membersChanged(GroupEvent event) {
        refresh();
    }

    /**
     * Makes the default icon of the <code>group</code> correspond to the icon
     * of its first visited command.
     */
    private void refresh() {
        // Visiting starts by re-arming the pending flag, so each refresh takes the icon of the
        // group's current first child.
        reset();
        group.visitChildren( this );
    }
    
    /**
     * Replace default icon of the <code>group</code> owner with icon from the
     * <code>source</code>
     * @param source Icon source
     */
    private void swapIcon( Command source ) {
        Face sourceFace = source.getDefaultFace();
        Face groupFace = group.getDefaultFace();
        // The previous group icon is kept in savedIcon, which holds only the most recent icon
        // replaced.
        savedIcon = groupFace.getIcon();
        groupFace.setIcon( sourceFace.getIcon() );
    }

    /**
     * @see org.valtenix.command.GroupVisitor#reset()
     */
    public void reset() {
        pending = true;
    }

    /**
     * Copies the default icon of the first visited command to the
     * <code>group</code>.
     * 
     * @see org.valtenix.command.GroupVisitor#visit(org.valtenix.command.ActionCommand)
     */
    public void visit( ActionCommand action ) {
        if ( pending ) {
            swapIcon( action );
            pending = false;
        }
    }

    /**
     * Do nothing
     * 
     * @see org.valtenix.command.GroupVisitor#visit(org.valtenix.command.CommandGroup)
     */
    public void visit( CommandGroup group ) {
        // nothing
    }

}
