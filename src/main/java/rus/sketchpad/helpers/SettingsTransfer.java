/*
 * Copies highlight colours, the selection spot, the per-kind templates, the palette and the sheet
 * template into fresh ConstructionDefaults and ApplicationSettings bound to a StorageSession over
 * the given XML storage. The order is: build both targets on one session, copy the values, clear
 * the session, commit both targets, then flush once.
 */
package rus.sketchpad.helpers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageSession;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.impl.XmlStorageFormat;
import rus.sketchpad.view.CanvasView;

public class SettingsTransfer {
    private final static Log log = LogFactory.getLog( SettingsTransfer.class );

    public static void copySettings( final ConstructionDefaults defaultsFrom, final ApplicationSettings settingsFrom,
                                     final XmlStorageFormat plainStorage, final TypeSerializer serializer ) throws StorageException {

        final StorageSession session = new StorageSession( plainStorage, serializer );

        // Both targets share one session, so the single flush at the end writes them together.
        final ConstructionDefaults defaultsTo = new ConstructionDefaults( session, false );
        final ApplicationSettings settingsTo = new ApplicationSettings( session );

        settingsTo.setHiddenColor( settingsFrom.getHiddenColor() );
        // The rollover colour is set from the rollover getter.
        settingsTo.setRolloverColor( settingsFrom.getRolloverColor() );
        settingsTo.setHighlightColor( settingsFrom.getHighlightColor() );

        defaultsTo.setSelectionSpot( defaultsFrom.getSelectionSpot() );

        // A null source template clears that kind in the target and logs a warning. A BaseTemplate
        // replaces the target's template and gets edit, move, remove and select permissions. Any
        // other Template subtype is not copied.
        for( ConstructionDefaults.TemplateKind kind : ConstructionDefaults.TemplateKind.values() ) {
            final ConstructionDefaults.Template tpl = defaultsFrom.getTemplate( kind );
            if( tpl == null ) {
                defaultsTo.setTemplate( kind, null );
                log.warn( kind + " is missing in application settings" );
            } else if( tpl instanceof ConstructionDefaults.BaseTemplate ) {
                final ConstructionDefaults.BaseTemplate bt = (ConstructionDefaults.BaseTemplate)tpl;
                // The target's current template is read before setTemplate replaces it, so its
                // permissions can be carried over.
                final ConstructionDefaults.BaseTemplate oldT = (ConstructionDefaults.BaseTemplate)defaultsTo.getTemplate( kind );
                defaultsTo.setTemplate( kind, tpl );
                final CanvasView mr = bt.getMR();
                if( oldT != null ) {
                    final CanvasView oldMR = oldT.getMR();
                    // Permissions come from the target's earlier template of the same kind when
                    // there is one; otherwise all four are set to true.
                    mr.setEditable( oldMR.isEditable() );
                    mr.setMovable( oldMR.isMovable() );
                    mr.setRemovable( oldMR.isRemovable() );
                    mr.setSelectable( oldMR.isSelectable() );
                } else {
                    mr.setEditable( true );
                    mr.setMovable( true );
                    mr.setRemovable( true );
                    mr.setSelectable( true );
                }
            }
        }
        // After the loop, the line template's smart flag is always turned off.
        defaultsTo.getLineTemplate().setSmart( false );
        defaultsTo.setPalette( defaultsFrom.getPalette() );
        // SHEETS is set again from getSheetTemplate after the loop, overriding whatever the loop
        // wrote for that kind.
        defaultsTo.setTemplate( ConstructionDefaults.TemplateKind.SHEETS, defaultsFrom.getSheetTemplate() );
        session.clear();
        defaultsTo.commit();
        settingsTo.commit();
        session.flush();
    }

    /**
     * Same as copySettings: writes the settings into the plain storage (e.g. for an exported
     * applet).
     */
    public static void exportSettings( final ConstructionDefaults defaultsFrom, final ApplicationSettings settingsFrom,
                                       final XmlStorageFormat plainStorage, final TypeSerializer serializer ) throws StorageException {
        copySettings( defaultsFrom, settingsFrom, plainStorage, serializer );
    }
}
