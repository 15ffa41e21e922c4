/*
 * Adds the commit-trigger ValueModel that subclasses hand to each buffered value model they create
 * and pass unchanged to their nested models.
 */
package rus.sketchpad.helpers.binding;

public abstract class AbstractCommitTriggeredModel extends AbstractBeanModel {

    protected final com.jgoodies.binding.value.ValueModel commitTrigger;

    protected AbstractCommitTriggeredModel(com.jgoodies.binding.value.ValueModel commitTrigger, BeanTarget objectResolver) {
        super(objectResolver);
        this.commitTrigger = commitTrigger;
    }
}
