/*
 * Single-target counterpart of BufferedUndoableBeanModel: value models are UBUValueModel instances
 * over a PropertyValueModel with the commit trigger and tx, and nested models reuse both. The
 * target must not be a BeanResolver, or PropertyValueModel.create throws.
 */
package rus.sketchpad.helpers.binding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.undo.Transaction2;

public final class BufferedUndoableObjectModel extends AbstractCommitTriggeredModel {
    private static final Log log = LogFactory.getLog(BufferedUndoableObjectModel.class);
    protected final Transaction2 tx;

    public BufferedUndoableObjectModel(Transaction2 tx, com.jgoodies.binding.value.ValueModel commitTrigger, BeanTarget objectResolver) {
        super(commitTrigger, objectResolver);
        this.tx = tx;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        return new UBUValueModel(PropertyValueModel.create(objectResolver, propertyName), commitTrigger, tx);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new BufferedUndoableObjectModel(tx, commitTrigger, objectResolver.nested(propertyName));
    }
}
