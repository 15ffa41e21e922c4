/*
 * Extends TypeSerializer with a registry of canvas-object factories, filled from serializers or
 * object factories and looked up by storage id.
 */
package rus.sketchpad.global;

import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.storage.TypeSerializer;

public interface IGlobalFactory extends TypeSerializer {

    ICanvasObjectFactory getFactory(String storageId);

    void registerFactory(TypeSerializer serializer);

    void registerFactory(ICanvasObjectFactory objectFactory);

}
