/*
 * Supplies common state for canvas object factories: a name, a factory type ID, one shared
 * renderer and a label generator from createUidGenerator. New uids come from that generator,
 * skipping any label the given checker reports as occupied, and resetUidsGenerator restarts it.
 */
package rus.sketchpad.model.impl;

import java.util.Set;

import org.mozilla.javascript.Scriptable;

import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.helpers.idgen.ILabelGenerator;
import rus.sketchpad.helpers.idgen.UIDGenerator;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.storage.impl.AbstractObjectFactory;
import rus.sketchpad.view.IObjectRenderer;

public abstract class AbstractCanvasObjectFactory extends AbstractObjectFactory implements ICanvasObjectFactory {

    protected final String name;
    protected final String factoryTypeID;
    protected final ILabelGenerator uidGen;
    protected final IObjectRenderer renderer;


    protected AbstractCanvasObjectFactory(Set temps, String aname, String factoryTypeID,
                                          IObjectRenderer renderer) {
        super(temps);
        name = aname;
        this.factoryTypeID = factoryTypeID;
        // createUidGenerator is called here, after name and factoryTypeID are set but before
        // renderer and any subclass fields, so an override must not rely on those.
        uidGen = createUidGenerator();
        this.renderer = renderer;
    }

    /**
     * Draws labels until the checker reports one free; each rejected label is still used up from
     * the generator.
     */
    public String createNextObjectUid(IUIDChecker checker) {
        String uid;
        do {
            uid = uidGen.nextLabel();
        } while (checker.isUidOccuped(uid));
        return uid;
    }

    public void resetUidsGenerator() {
        uidGen.reset();
    }

    public String getFactoryID() {
        return factoryTypeID;
    }

    protected ILabelGenerator createUidGenerator() {
        return new UIDGenerator(name);
    }

    /**
     * Returns the same renderer for every object and ignores ico.
     */
    public IObjectRenderer getRenderer(ICanvasObject ico) {
        return renderer;
    }

    public boolean isCustomizeScriptableWrapper(ICanvasObject o) {
        return false;
    }

    /**
     * This base answers false in isCustomizeScriptableWrapper and throws here, so a subclass that
     * answers true must also override this method.
     */
    public Scriptable createScriptableWrapper(ICanvasObject o, Scriptable scope) {
        throw new IllegalArgumentException("Customized wrappers supported for " + o);
    }
}
