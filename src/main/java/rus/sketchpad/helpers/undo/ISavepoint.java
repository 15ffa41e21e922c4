package rus.sketchpad.helpers.undo;

/**
 * A position marked inside an open transaction; rolling back to it takes back the commands done
 * after the mark and leaves the transaction open.
 */
public interface ISavepoint {
    /**
     * After rollback, the transaction still has to be finished.
     */
    public void rollback();
}
