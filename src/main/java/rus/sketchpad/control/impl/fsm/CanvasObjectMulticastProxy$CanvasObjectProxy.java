/*
 * Package-private contract whose single method returns the list of objects an implementation
 * proxies.
 */
package rus.sketchpad.control.impl.fsm;

import java.util.List;

interface CanvasObjectMulticastProxy$CanvasObjectProxy
    {
    public List getProxiedObjects();
    }
