/*
 * Keeps SpaceListeners in a growable array and calls each one, in registration order, when a fire
 * method is invoked. addListener refuses null and ignores a listener already present by identity,
 * removeListener shifts later entries down, and getListeners returns a copy of the live part.
 */
package rus.sketchpad.helpers;

import rus.sketchpad.view.SpaceListener;

public final class SpaceListeners {
	
	private SpaceListener[] listeners; 
	private int count;
	
	public SpaceListeners() {
		this(5);
	}
	
	public SpaceListeners(int size) {
		if (size<=0) throw new IllegalArgumentException("size should be >0");
		listeners=new SpaceListener[size];
		count=0;
	}


	public void fireTransformationChanged(){
		for (int i=0;i<count;i++){
			SpaceListener l=listeners[i];
			l.transformationChanged();
		}
	}

	public void fireSpaceResized(){
		for (int i=0;i<count;i++){
			SpaceListener l=listeners[i];
			l.spaceResized();
		}
	}

	public void fireSpaceMoved(){
		for (int i=0;i<count;i++){
			SpaceListener l=listeners[i];
			l.spaceMoved();
		}
	}

	public void addListener(SpaceListener listener){
		if (listener==null){
			throw new IllegalArgumentException("Listener can't be null!");
		}
		for (int i=0;i<count;i++){
			SpaceListener l=listeners[i];
			if (l==listener){
				return;
			}
		}
		ensureCapacity(count+1);
		listeners[count++]=listener;
	}


	public boolean removeListener(SpaceListener listener){
		for (int i=0;i<count;i++){
			SpaceListener l=listeners[i];
			if (l==listener){
				remove(i);
				return true;
			}
		}
		return false;
	}


	public SpaceListener[] getListeners(){
		SpaceListener[] res=new SpaceListener[count];
		System.arraycopy(listeners, 0, res, 0, res.length);
		return res;
	}


	private void remove(int pos) {
		final int numMoved = count - pos - 1;
		// Shifting keeps registration order and leaves no gap below count.
		if (numMoved>0) System.arraycopy(listeners, pos+1, listeners, pos,
						 numMoved);
		listeners[--count] = null; // Let gc do its work
	}

	private void ensureCapacity(int minCapacity) {
	    if (minCapacity > listeners.length) {
			// Grows to twice the needed size: adding a sixth listener to the default array of 5
			// allocates 12 slots.
			SpaceListener[] newListeners = new SpaceListener[minCapacity*2];
			System.arraycopy(listeners, 0, newListeners, 0, count);
			listeners=newListeners;
		}
	}
}
