/*
 * Drives a drawing tool through a finite state machine whose states wrap interactive steps, plus a
 * start and a final state. Mouse and key input goes to the current step. Events posted through
 * postEvent are queued and drained after each input, which moves the machine. Each entered step
 * pushes an argument frame that arguments are appended to, and objects they create go into one
 * undo transaction that the final state commits. handleAction first tries to build from the
 * current selection by feeding tuples of selected objects through the same machine (trySelection),
 * and otherwise leaves the tool in interactive mode. Subclasses call setSteps and add transitions,
 * and implement enterState and getTransactionName.
 */
package rus.sketchpad.control.impl.fsm;

import controller.AbstractTool;

import gnu.trove.THashSet;

import app.undo.Deactivatable;
import app.undo.CreateObjectsAction;
import app.undo.ObjectListAction;
import app.undo.RemoveObjectsAction;
import app.undo.ReplaceParentChange;
import app.undo.Transaction2;
import app.undo.TransactionManager;
import app.undo.TransactionWrapper;

import action.SelectableAction;

import labels.LabelComponentFactory.LabelTemplate;

import filter.Filter;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.ActionCommand;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.Releasable;
import rus.sketchpad.control.UserActionListener;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

/**
 * Базовый класс всех контроллеров, основанных на конечном автомате.
 * <p/>
 * Контроллер имеет два режима работы -- режим распознавания селекшена и
 * интерактивный, когда пользователь выбирает команду и указывает драгой аргументы.
 */
public abstract class AbstractFsmController
        extends AbstractTool
        implements UserActionListener, Releasable, IStepOwner {
    private static final Log log = LogFactory.getLog(AbstractFsmController.class);
    /**
     * When false, trySelection stops at the first completed construction. It is also the initial
     * value of commandAtomic.
     */
    private final boolean repeatable;
    /**
     * Used only together with repeatable: trySelection then runs all tuples inside a
     * TransactionWrapper and commits the whole group once on the outer transaction.
     */
    private boolean commandAtomic;
    /**
     * Сколько аргументов требуется.
     */
    private int arity;
    /**
     * When false, getTuples passes noOrder = true to generateCombinations.
     */
    private boolean orderMakesSense = false;
    /**
     * Можно ли распознавать селекшен и продолжать интерактивно указывать аргументы
     */
    private boolean mixedMode = false;
    /**
     * Очищать ли селекшен.
     */
    private boolean clearSelection = true;
    /**
     * Выделять ли аргументы.
     */
    private boolean selectArguments = true;
    /**
     * When true, selecting an argument in interactive mode also calls checkActive on the
     * transaction.
     */
    private boolean groupTransactionArguments = true;
    /**
     * The action shown as selected while the tool is interactive; created in register and replaced
     * by selectCommand.
     */
    protected SelectableAction selectedCommand;
    protected final String undoDescription;
    protected final String undoGroupDescription;

    /**
     * Uses fixed resource keys for the single and group undo descriptions, and is not repeatable.
     */
    protected AbstractFsmController(String typeID) {
        this(typeID, "undo.add.description.single", "undo.add.description.group", false);
    }

    protected AbstractFsmController(String typeID, String undoDescription) {
        this(typeID, undoDescription, false);
    }

    /**
     * Field initializers run before this body, so stateMachine and stateChangeListener are already
     * set here. A repeatable controller starts out atomic because commandAtomic copies repeatable.
     */
    protected AbstractFsmController(String typeID, String undoDescription, boolean repeatable) {
        super(typeID);
        this.undoDescription = undoDescription;
        // The group key is derived by suffix, e.g. "undo.x" gives "undo.x.group".
        undoGroupDescription = undoDescription + ".group";
        stateMachine.addChangeListener(stateChangeListener);
        this.repeatable = repeatable;
        commandAtomic = repeatable;
    }

    protected AbstractFsmController(String typeID, String undoDescription, String undoGroupDescription, boolean repeatable) {
        super(typeID);
        this.undoDescription = undoDescription;
        this.undoGroupDescription = undoGroupDescription;
        stateMachine.addChangeListener(stateChangeListener);
        this.repeatable = repeatable;
        commandAtomic = repeatable;
    }

    /**
     * Holds one StateWrapper per step plus startState and finalState, all registered by setSteps.
     */
    private final StateMachine stateMachine = new StateMachine();
    /**
     * Стек списков аргументов объекта. Сбрасывается в начальное
     * состояние с очисткой и достижением конечного состояния.
     */
    private final ArrayStack argumentStack = new ArrayStack();
    /**
     * The step that receives input events; set by StateWrapper.start and cleared on entering
     * finalState, so input goes nowhere between those points.
     */
    private IInteractiveStep currentStep = null;
    /**
     * Текущий объект, к которому добавляются все объекты, выделенные пользователем.
     */
    private IFrame targetFrame = null;
    /**
     * Если true, то нельзя указывать драгом аргументы, лежащие за пределами
     * рамки фиксации.
     */
    private boolean targetFrameFixed = false;
    /**
     * Milliseconds of the last mousePressed handled while events were unlocked.
     */
    private long lastTimePressed = 0;
    /**
     * Очередь событий.
     */
    private final List eventQueue = new LinkedList();
    /**
     * Forwards every machine state change to onStateChanged. reset detaches it while the machine
     * is restarted.
     */
    private final ChangeListener stateChangeListener = new ChangeListener() {
        public final void stateChanged(ChangeEvent e) {
            onStateChanged();
        }
    };
    /**
     * True while the user points arguments with the mouse; false while trySelection feeds the
     * selection, which disables argument selection and the completion notice.
     */
    private boolean interactiveMode = false;
    /**
     * The undo transaction that collects everything the current construction does; opened lazily
     * by getTransaction and dropped by release and detach.
     */
    private Transaction2 transaction;
    /**
     * The only event leaving startState; it leads to the first step's wrapper.
     */
    private final static FsmEvent goEvent = new FsmEvent("go-go");
    /**
     * Together with wrapperToStep this forms a two-way mapping between steps and their wrappers,
     * rebuilt by setSteps.
     */
    private final Map stepToWrapper = new HashMap();
    private final Map wrapperToStep = new HashMap();

    private IInteractiveStep[] steps2;
    /**
     * While true, most input handlers do nothing; Escape still cancels.
     */
    private boolean eventsLocked = false;
    /**
     * When true, trySelection gives up at once on an empty selection.
     */
    private boolean ignoreEmptySelection = true;

    /**
     * Machine state for one step. Starting it makes the step current and pushes a fresh argument
     * frame before step.start, so anything the step pushes during start lands in its own frame.
     */
    public final class StateWrapper implements IState {
        private final IInteractiveStep step;

        public StateWrapper(IInteractiveStep step) {
            this.step = step;
        }

        public void start() {
            currentStep = step;
            // Only frames above the first get a transaction handle. startState.end clears the
            // stack, so the first step after a restart gets null.
            final Deactivatable parentTransaction = argumentStack.isEmpty()
                    ? null : getTransaction().createHandle();
            final ArgumentFrame frame = new ArgumentFrame(parentTransaction, currentStep);
            argumentStack.push(frame);
            step.start();
            log.info(this + ":" + "start -> push");
        }

        public void end() {
            step.end();
            log.info(this + ":" + "end");
        }

        public IInteractiveStep getStep() {
            return step;
        }

        @Override
        public String toString() {
            return "wrapper[" + step + "]";
        }
    }

    /**
     * Arguments gathered while one step was active; getItems exposes them read-only.
     */
    private static final class ArgumentFrame {
        private final Deactivatable parentTransaction;
        private final IState state;
        private final List items = new ArrayList(5);

        public ArgumentFrame(Deactivatable parentTransaction, IState state) {
            this.parentTransaction = parentTransaction;
            this.state = state;
        }

        public void push(Object item) {
            items.add(item);
        }

        public List getItems() {
            return Collections.unmodifiableList(items);
        }
    }

    /**
     * Returns null for a step that setSteps did not register.
     */
    private final StateWrapper wrapState(IState state) {
        return (StateWrapper) stepToWrapper.get(state);
    }

    private final IState unwrapState(StateWrapper wrapper) {
        return (IState) wrapperToStep.get(wrapper);
    }

    /**
     * Replaces the machine's states with one wrapper per step and links startState to the first
     * step by goEvent; other transitions are added with addTransition and addFinalTransition
     * afterwards. An empty array throws, but only after the machine has been cleared.
     */
    protected final void setSteps(IInteractiveStep... steps) {
        stateMachine.clear();
        steps2 = steps;
        // Tuple size used by trySelection, defaulting to the number of steps; setArity can change
        // it until the next setSteps.
        arity = steps.length;
        if (steps.length == 0)
            throw new IllegalArgumentException("Can't be 0 steps in controller!");
        stepToWrapper.clear();
        wrapperToStep.clear();
        for (IInteractiveStep step : steps) {
            step.setOwner(this);
            final StateWrapper wrapper = new StateWrapper(step);
            stateMachine.addState(wrapper);
            stepToWrapper.put(step, wrapper);
            wrapperToStep.put(wrapper, step);
        }
        stateMachine.addState(finalState);
        stateMachine.addState(startState);
        stateMachine.setStartState(startState);
        stateMachine.setEndState(finalState);
        stateMachine.addTransition(new Transition(startState, wrapState(steps[0]), goEvent));
    }

    /**
     * Both steps must already be registered by setSteps, since the wrappers are looked up there.
     */
    protected final void addTransition(IInteractiveStep from, FsmEvent event, IInteractiveStep to) {
        stateMachine.addTransition(new Transition(wrapState(from), wrapState(to), event));
    }

    /**
     * Entering finalState commits the transaction, or rolls it back when a reset is queued.
     */
    protected final void addFinalTransition(IInteractiveStep from, FsmEvent event) {
        stateMachine.addTransition(new Transition(wrapState(from), finalState, event));
    }

    protected final boolean isFinished() {
        return stateMachine.isFinished();
    }

    protected final boolean isAtStart() {
        return stateMachine.getCurrentState() == startState;
    }

    /**
     * Gives the step for a wrapper state, and startState or finalState unchanged.
     */
    protected final IState getCurrentState() {
        final IState currentState = stateMachine.getCurrentState();
        return currentState instanceof StateWrapper
                ? ((StateWrapper) currentState).getStep()
                : currentState;
    }

    /**
     * Passes the step itself, not its wrapper, to enterState. Any throwable is logged and its root
     * cause message is shown to the user instead of reaching the state machine.
     */
    private void onStateChanged() {
        try {
            final IState currentState = stateMachine.getCurrentState();
            if (currentState instanceof StateWrapper) {
                enterState(unwrapState((StateWrapper) currentState));
            } else {
                enterState(currentState);
            }
        } catch (Throwable e) {
            log.error("Error in stateChanged", e);
            ErrorReporter.showError(StackTraces.getRootCause(e).getMessage());
        }
    }

    protected abstract void enterState(Object state);

    /**
     * Set only around processEvent, so a reset requested from inside a transition can be deferred.
     */
    private boolean transitionInProgress = false;

    /**
     * The event is only queued; it takes effect when processQueuedEvents runs.
     */
    public final void postEvent(FsmEvent event) {
        eventQueue.add(event);
    }

    private void dispatchEvent2(FsmEvent event) {
        // Nested dispatch is forbidden; code running inside a transition must use postEvent.
        assert !transitionInProgress : "Can't send event then transition already in process";
        transitionInProgress = true;
        try {
            stateMachine.processEvent(event);
        } finally {
            transitionInProgress = false;
        }
    }

    /**
     * Inside a transition the reset is deferred as a null queue entry. Otherwise the machine is
     * reset with the listener detached, so that restart does not reach enterState; pending events
     * are dropped and goEvent moves the machine to the first step.
     */
    protected void reset() {
        if (transitionInProgress) {
            eventQueue.add(null);
        } else {
            log.info("reset: in");
            try {
                stateMachine.removeChangeListener(stateChangeListener);
                stateMachine.reset();
            } finally {
                stateMachine.addChangeListener(stateChangeListener);
            }
            eventQueue.clear();
            stateMachine.processEvent(goEvent);
            log.info("reset: out");
        }
    }

    /**
     * Drains the queue first in, first out, including events posted while draining. A null entry
     * means reset. When an event finishes the machine, reset restarts it, which also drops the
     * remaining queue, and in interactive mode the dispatcher is told the construction is
     * complete.
     */
    public void processQueuedEvents() {
        assert !transitionInProgress : "Can't process queued then transition already in process";
        while (!eventQueue.isEmpty()) {
            final FsmEvent event = (FsmEvent) eventQueue.remove(0);
            if (event == null) {
                reset();
            } else {
                dispatchEvent2(event);
            }
            if (stateMachine.isFinished()) {
                reset();
                assert eventQueue.isEmpty();
                if (isInteractiveMode()) {
                    getActionDispatcher().constructionCompleted(null);
                }
            }
        }
    }

    public void lockEvents() {
        eventsLocked = true;
    }

    /**
     * An unlock without a matching lock is only logged.
     */
    public void unlockEvents() {
        if (eventsLocked) {
            eventsLocked = false;
        } else {
            log.info("events was not locked");
        }
    }

    public boolean isEventsLocked() {
        return eventsLocked;
    }

    /**
     * A detached canvas object is added to the target frame through the transaction. An attached
     * one makes its owner the target frame. The argument is then selected and appended to the top
     * frame, so a step must have started first.
     */
    public final void pushArgument(Object arg) {
        if (arg instanceof ICanvasObject) {
            final ICanvasObject item = (ICanvasObject) arg;
            if (!item.isAttached()) {
                addObject(item, getTargetFrame());
            } else {
                setTargetFrame(item.getOwner());
            }
        }
        selectArgument(arg);
        ((ArgumentFrame) argumentStack.peek()).push(arg);
    }

    /**
     * Выделить аргумент в интерактивном режиме, если включено выделение аргументов.
     *
     * @param arg оюъект
     */
    protected void selectArgument(Object arg) {
        // In non-interactive mode (trySelection) arguments are never added to the selection.
        if (arg instanceof ICanvasObject) {
            final ICanvasObject item = (ICanvasObject) arg;
            if (isInteractiveMode() && selectArguments) {
                getSheet().getSelection().add(item);
                if (groupTransactionArguments) {
                    getTransaction().checkActive();
                }
            }
        }
    }

    /**
     * frameNo counts from the bottom of the stack, so frame 0 belongs to the first step entered. A
     * missing frame or item throws IndexOutOfBoundsException; hasArgument checks first.
     */
    public Object getArgument(int frameNo, int argNo) {
        return ((ArgumentFrame) argumentStack.get(frameNo)).getItems().get(argNo);
    }

    public List getArguments(int frameNo) {
        return ((ArgumentFrame) argumentStack.get(frameNo)).getItems();
    }

    /**
     * True only when the frame exists and holds more than argNo items; e.g. argNo 1 needs two
     * items.
     */
    public boolean hasArgument(int frameNo, int argNo) {
        if (argumentStack.size() <= frameNo) {
            return false;
        }
        return ((ArgumentFrame) argumentStack.get(frameNo)).getItems().size() > argNo;
    }

    /**
     * Searches every frame with List.contains, which uses equals.
     */
    public boolean containsArgument(Object argument) {
        for (Iterator iterator = argumentStack.iterator(); iterator.hasNext();) {
            final ArgumentFrame frame = (ArgumentFrame) iterator.next();
            if (frame.getItems().contains(argument)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of steps entered since the machine last left startState.
     */
    public int getArgumentsDepth() {
        return argumentStack.size();
    }

    /**
     * Вся собраннаяя информация о всех аргументах -- все уровни
     *
     * @param destination куда
     */
    public void collectArguments(Collection destination) {
        // Frames are visited from the bottom, so arguments come in the order their steps were
        // entered.
        for (Iterator iterator = argumentStack.iterator(); iterator.hasNext();) {
            destination.addAll(((ArgumentFrame)iterator.next()).getItems());
        }
    }

    /**
     * Собрать все аргументы указанного типа (или его наследников)
     *
     * @param type   тип аргументов
     * @param result куда надо складывать
     */
    public void collectArgumentsOfType(Class type, Collection result) {
        for (Iterator iterator = argumentStack.iterator(); iterator.hasNext();) {
            final ArgumentFrame frame = (ArgumentFrame) iterator.next();
            for (Iterator iterator1 = frame.getItems().iterator(); iterator1.hasNext();) {
                Object o = iterator1.next();
                if (type.isInstance(o)) {
                    result.add(o);
                }
            }
        }
    }

    /**
     * Entry point when the command is invoked. It aims at the root frame, rolls back any
     * unfinished construction, reactivates the transaction on the sheet's undo manager and
     * restarts the machine. Then it either builds from the selection or switches to interactive
     * pointing.
     */
    public void handleAction(ActionControllerEvent event) {
        final ISheet sheet = getActiveSheet();
        setTargetFrame(sheet.getRootFrame());

        if (hasPendingTransaction()) {
            release();
        }
        final TransactionManager undoManager = getActiveSheet().getUndoManager();
        undoManager.releaseTransaction(transaction);
        // getTransaction may open a new transaction, so activation uses the refreshed field.
        getTransaction();
        undoManager.activateTransaction(transaction);
        reset();
        final ViewCanvas viewCanvas = getViewCanvas();
        if (trySelection(event)) {
            // In mixed mode, a construction built from the selection still leaves the tool
            // interactive for more pointing.
            if (mixedMode) {
                sheet.getSelection().clear();
                // The cursor showing before edit mode is switched on is put back afterwards.
                final Cursor cursor = viewCanvas.getCursor();
                getActionDispatcher().setUserActionListener(this);
                selectCommand(event.getActionCommand());
                setInteractiveMode(true);
                viewCanvas.setEditMode(true);
                if (cursor != null)
                    viewCanvas.setCursor(cursor);
            } else {
                // операция завершается здесь!!
                getActionDispatcher().constructionCompleted(null);
            }
        } else {
            sheet.getSelection().clear();
            getActionDispatcher().setUserActionListener(this);
            selectCommand(event.getActionCommand());
            setInteractiveMode(true);
            // Restarts again now that interactive mode is on, so the first step starts with
            // isInteractiveMode true.
            reset();
            viewCanvas.setEditMode(true);
        }
    }

    /**
     * Операция завершается здесь!!!
     *
     * @param event комманд-событие
     * @return результат успешности выполнения
     */
    protected boolean trySelection(ActionControllerEvent event) {
        log.debug("trySelection");
        final List items = getActiveSheet().getSelection().list();
        if (items.isEmpty() && ignoreEmptySelection) {
            return false;
        }
        // Counts how many times the machine reaches the final state while tuples are fed.
        final FinishedCounter counter = new FinishedCounter();
        stateMachine.addChangeListener(counter);
        setInteractiveMode(false);
        final Transaction2 old = getTransaction();
        // With atomicity the per-construction commits in finalState go into a wrapper, and the
        // outer transaction old is committed once at the end.
        final boolean atomicy = commandAtomic && repeatable;
        if (atomicy) {
            transaction = new TransactionWrapper(transaction);
        }
        try {
            for (Iterator tupleIterator = getTuples(items).iterator(); tupleIterator.hasNext();) {
                final Object[] tuple = (Object[]) tupleIterator.next();
                // Each tuple must complete exactly one construction. If the count before is 2, an
                // after of 3 continues, 2 returns false and 4 throws.
                final int before = counter.getCount();
                beforeTuple(tuple);
                processQueuedEvents();
                for (int i = 0; i < tuple.length; i++) {
                    final ICanvasObject item = (ICanvasObject) tuple[i];
                    if (!feedObject(item)) {
                        return false;
                    }
                    processQueuedEvents();
                    // hasMore is true for all but the last item of the tuple.
                    postArgumentEvent(i < tuple.length - 1, item);
                    processQueuedEvents();
                    // A non-repeatable command returns true as soon as anything completes, even in
                    // the middle of a tuple.
                    if (!repeatable && counter.getCount() > 0) {
                        return true;
                    }
                }
                afterTuple(tuple);
                processQueuedEvents();
                final int after = counter.getCount();
                if (after == before) {
                    return false;
                }
                if (after != before + 1) {
                    throw new AssertionError("Unexpected: after:" + counter.getCount() + " , before:" + before);
                }
            }
            // A total of 3 commits with the group description formatted with 3, a total of 1 uses
            // a plain commit, and 0 commits nothing.
            if (atomicy) {
                final int total = counter.getCount();
                if (total > 0) {
                    if (total > 1) {
                        old.commitWithDescription(formatGroupDescription(total));
                    } else {
                        old.commit();
                    }
                }
            }
        } finally {
            // Also runs on the early returns: it detaches the counter, restarts the machine,
            // restores the outer transaction and rolls it back.
            stateMachine.removeChangeListener(counter);
            reset();
            transaction = old;
            transaction.rollback();
        }
        return counter.getCount() > 0;
    }

    protected void beforeTuple(Object[] tuple) {
        // пусто
    }

    protected void afterTuple(Object[] tuple) {
        // пусто
    }

    protected String formatGroupDescription(int count) {
        return ResourceHelper.formatMessage(undoGroupDescription, count);
    }

    /**
     * A false result makes trySelection give up.
     */
    protected boolean feedObject(ICanvasObject item) {
        // если зафиксирован фрейм и элемент не принадлежим ему
        if (targetFrameFixed && targetFrame != item.getOwner()) {
            return false;
        }
        // The step sees the object as if it had been pointed at, and events it posts are processed
        // before the next item.
        currentStep.acceptPoint(item);
        processQueuedEvents();
        return true;
    }

    protected Collection getTuples(List items) {
        // Builds tuples of arity selected objects, with addDuplicated true and noOrder set when
        // order does not matter.
        return generateCombinations(items, arity, true, !orderMakesSense);
    }

    /**
     * ArrangementIterator fills an index array for each arrangement, and the indices are mapped to
     * items; e.g. items [a, b, c] with indices [0, 2] give [a, c]. Arrays compare by identity, so
     * every arrangement stays a separate element, and the set's iteration order is not index
     * order.
     */
    protected static Collection generateCombinations(Collection items, int arity, boolean addDuplicated, boolean noOrder) {
        final Set result = new THashSet();
        final Object[] dest = items.toArray(new Object[items.size()]);
        final rus.sketchpad.helpers.ArrangementIterator iterator = new rus.sketchpad.helpers.ArrangementIterator(arity, dest.length, noOrder, addDuplicated);
        final int[] numbers = new int[arity];
        while (iterator.next(numbers)) {
            final Object[] objects = new Object[arity];
            for (int i = 0; i < numbers.length; i++) {
                objects[i] = dest[numbers[i]];
            }
            result.add(objects);
        }
        return result;
    }

    /**
     * After the last item of a tuple with more than two frames stacked, posts BREAK_EVENT. A depth
     * of 3 posts it and a depth of 2 does not.
     */
    protected void postArgumentEvent(boolean hasMore, ICanvasObject item) {
        if (!hasMore && getArgumentsDepth() > 2) {
            postEvent(BreakWrapperStep.BREAK_EVENT);
        }
    }

    public void mousePressed(MouseEvent event) {
        if (!eventsLocked) {
            // The target frame is updated from the mouse point before the step sees the event, so
            // the step works with the frame under the pointer.
            updateTargetFrame(event);
            if (currentStep != null) {
                currentStep.mousePressed(event);
            }
            lastTimePressed = System.currentTimeMillis();
            processQueuedEvents();
        }
    }

    public void mouseMoved(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            if (currentStep != null) {
                currentStep.mouseMoved(event);
            }
            processQueuedEvents();
        }
    }

    public void mouseDragged(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            if (currentStep != null) {
                currentStep.mouseDragged(event);
            }
            processQueuedEvents();
        }
    }

    public void mouseReleased(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            // A right click restarts the machine and cancels instead of reaching the step.
            if (MouseEventUtils.isRightClick(event)) {
                reset();
                cancel();
            } else {
                if (currentStep != null) {
                    currentStep.mouseReleased(event);
                }
            }
            processQueuedEvents();
        }
    }

    public void mouseClicked(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            if (currentStep != null) {
                currentStep.mouseClicked(event);
            }
            processQueuedEvents();
        }
    }

    public void mouseEntered(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            if (currentStep != null) {
                currentStep.mouseEntered(event);
            }
            processQueuedEvents();
        }
    }

    public void mouseExited(MouseEvent event) {
        if (!eventsLocked) {
            updateTargetFrame(event);
            // Clears any highlight left on the canvas when the pointer leaves.
            getViewCanvas().clearHighlight();
            if (currentStep != null) {
                currentStep.mouseExited(event);
            }
            processQueuedEvents();
        }
    }

    public void keyTyped(KeyEvent event) {
        if (!eventsLocked) {
            if (currentStep != null) {
                currentStep.keyTyped(event);
            }
            processQueuedEvents();
        }
    }

    public void keyPressed(KeyEvent event) {
        // Escape cancels even while events are locked, and the queue is drained in both branches.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel();
        } else {
            if (!eventsLocked && (currentStep != null)) {
                currentStep.keyPressed(event);
            }
        }
        processQueuedEvents();
    }

    public void keyReleased(KeyEvent event) {
        if (!eventsLocked) {
            if (currentStep != null) {
                currentStep.keyReleased(event);
            }
            processQueuedEvents();
        }
    }

    public void mouseWheelMoved(MouseWheelEvent event) {
        if (!eventsLocked) {
            if (currentStep != null) {
                currentStep.mouseWheelMoved(event);
            }
            processQueuedEvents();
        }
    }

    public void onFocusGained(FocusEvent event) {
        if (!eventsLocked) {
        }
    }

    public void onFocusLost(FocusEvent event) {
        if (!eventsLocked) {
        }
    }

    @Override
    public final ViewCanvas getViewCanvas() {
        return super.getViewCanvas();
    }

    public final ISheet getSheet() {
        return getActiveSheet();
    }

    /**
     * Отменить текущее состояние. Переход в стартовое состояние.
     */
    public void cancel() {
        // Read before reset, since reset rebuilds the stack. With at most one frame, nothing
        // beyond the first step was started, so the dispatcher is told the construction was
        // canceled; otherwise only the current construction is dropped.
        boolean emptyStack = argumentStack.size() <= 1;
        // Only a transaction with content causes a restart and, if clearSelection is set, an
        // emptied selection.
        if (hasPendingTransaction()) {
            reset();
            if (clearSelection) {
                getSheet().getSelection().clear();
            }
        }
        if (emptyStack) {
            getActionDispatcher().constructionCanceled();
        }
    }

    private boolean hasPendingTransaction() {
        return transaction != null && !transaction.isEmpty();
    }

    /**
     * Отменить текущее состояние и снять выбор команды.
     */
    public void reset2() {
        cancel();
        deselectCommand();
        getViewCanvas().setEditMode(false);
    }

    /**
     * Добавить неприсоединённый объект в текущий фрейм.
     *
     * @param object объект
     */
    public void addObject(ICanvasObject object) {
        if (!object.isAttached()) {
            addObject(object, getTargetFrame());
        }
    }

    /**
     * Переместить объект вместе с его лейблом.
     *
     * @param object объект
     * @param frame  фрейм
     */
    public void moveObject(ICanvasObject object, IFrame frame) {
        // The object's label, if there is one, moves with it in a single ObjectListAction. Nothing
        // happens when the object already belongs to the frame, or when frame.contains(object,
        // false) is true.
        if (frame == null) {
            throw new IllegalArgumentException("Frame can't be null");
        }
        final IFrame owner = object.getOwner();
        if (owner == null) {
            throw new IllegalArgumentException("Owner can't be null -- move is not add!");
        }
        if (owner == frame) {
            return;
        }
        final List objects = new ArrayList(2);
        objects.add(object);
        if (object instanceof ILabelable) {
            // может быть только один лейбел, может быть null
            final ILabelObject label = ModelHelpers.findLabel((ILabelable) object);
            if (null != label) {
                objects.add(label);
            }
        }
        final Transaction2 transaction = getTransaction();
        if (frame.contains(object, false)) {
            return;
        }
        transaction.execute(new ObjectListAction(objects, frame));
    }

    /**
     * Добавить объект во фрейм; точке при необходимости создаётся лейбл.
     *
     * @param object объект
     * @param frame  фрейм
     */
    public void addObject(ICanvasObject object, IFrame frame) {
        insertObject(object, frame, /*user*/true);
    }

    /**
     * With user true, auto-labelling on and a point object, a new label is stuck to the point at
     * zero offset and the template distance, and both are created in one CreateObjectsAction. An
     * object the frame already contains is skipped.
     */
    public void insertObject(ICanvasObject object, IFrame frame, boolean user) {
        if (frame == null) {
            throw new IllegalArgumentException("Frame can't be null");
        }
        if (frame.contains(object, false)) {
            return;
        }
        final List objects = new ArrayList(2);
        objects.add(object);
        final LabelTemplate labelTemplate = getApplication().getConstructionDefaults().getLabelTemplate();
        if (user && labelTemplate.isAutoLabelPoint() && object instanceof IPointObject) {
            final ILabelObject label = SheetObjects.createLabel(getSheet());
            ((IPointObject) object).stickLabel(label, Vector2D.ZERO, labelTemplate.getDistance());
            objects.add(label);
        }
        getTransaction().execute(new CreateObjectsAction(frame, objects));
    }

    /**
     * The point's label is removed with it, in the same action, only when auto-labelling is on.
     * Objects without an owner frame, or not in it, are ignored.
     */
    public void removeObject(ICanvasObject object) {
        final IFrame frame = object.getOwner();
        if (frame == null || !frame.contains(object, false)) {
            return;
        }
        final List objects = new ArrayList(2);
        if (getApplication().getConstructionDefaults().getLabelTemplate().isAutoLabelPoint()
                && object instanceof IPointObject) {
            final ILabelObject label = ModelHelpers.findLabel((IPointObject) object);
            if (null != label) {
                objects.add(label);
            }
        }
        objects.add(object);
        getTransaction().execute(new RemoveObjectsAction(objects));
    }

    @Override
    public String toString() {
        return getClass().getName();
    }

    @Override
    public void detach() {
        // Drops the references to the transaction and target frame without rolling back.
        super.detach();
        transaction = null;
        targetFrame = null;
    }

    @Override
    protected void register() {
        // Creates the default selectable action for this tool's type ID.
        selectedCommand = SelectableAction.create(getActionDispatcher(), getTypeID());
    }

    protected void selectCommand(ActionCommand command) {
        // Only a SelectableAction replaces the current one, after the old one is deselected. Any
        // other command, or null, just reselects the current action.
        if (command != null && command instanceof SelectableAction) {
            if (selectedCommand != null && selectedCommand.isSelected()) {
                selectedCommand.setSelected(false);
            }
            selectedCommand = (SelectableAction) command;
        }
        if (selectedCommand != null) {
            selectedCommand.setSelected(true);
        }
    }

    protected void deselectCommand() {
        if (selectedCommand != null) {
            selectedCommand.setSelected(false);
        }
    }

    protected abstract String getTransactionName();

    /**
     * Opens a transaction when there is none. An active or lazy transaction is kept while the
     * sheet's undo manager owns it; if not, an empty one is replaced and a non-empty one throws
     * IllegalStateException. An inactive, non-lazy transaction is always replaced.
     */
    public Transaction2 getTransaction() {
        final ISheet activeSheet = getActiveSheet();
        if (transaction == null) {
            transaction = openSheetView(activeSheet);
        } else {
            if (transaction.isActive() || lazyTransaction) {
                final TransactionManager undoManager = activeSheet.getUndoManager();
                if (!undoManager.ownsTransaction(transaction)) {
                    if (!transaction.isEmpty()) {
                        throw new IllegalStateException("Parents are different:" + undoManager + " <> " + transaction);
                    }
                    transaction = openSheetView(activeSheet);
                }
            } else {
                transaction = openSheetView(activeSheet);
            }
        }
        return transaction;
    }

    @Override
    public boolean release() {
        log.debug("release:" + getTypeID());
        if (transaction != null) {
            getActiveSheet().getUndoManager().activateTransaction(transaction);
            cancel();
            transaction.rollback();
            transaction = null;
        }
        return true;
    }

    public IFrame getTargetFrame() {
        return targetFrame;
    }

    protected void updateTargetFrame(MouseEvent event) {
        // While the frame is fixed, the pointer no longer changes it.
        if (!targetFrameFixed) {
            final Point p = event.getPoint();
            setTargetFrame(ModelHelpers.findTopFrame(getActiveSheet(), p));
        }
    }

    /**
     * Only a real change repaints and notifies the step.
     */
    public void setTargetFrame(IFrame targetFrame) {
        if (this.targetFrame != targetFrame) {
            onTargetFrameChanged2(targetFrame);
        }
    }

    protected void onTargetFrameChanged2(IFrame targetFrame) {
        this.targetFrame = targetFrame;
        getViewCanvas().repaintTargetFrame();
        if (currentStep != null) {
            currentStep.onTargetFrameChanged(this.targetFrame);
        }
    }

    /**
     * Stays fixed until startState.end clears it when the next construction begins.
     */
    public void fixTargetFrame() {
        targetFrameFixed = true;
    }

    public boolean isTargetFrameFixed() {
        return targetFrameFixed;
    }

    public boolean isInteractiveMode() {
        return interactiveMode;
    }

    public void setInteractiveMode(boolean interactiveMode) {
        this.interactiveMode = interactiveMode;
    }

    public TypeSerializer getGlobalFactory() {
        return getApplication().getGlobalFactory();
    }

    public ICanvasObjectFactory getFactory(String name) {
        return getApplication().getGlobalFactory().getFactory(name);
    }

    public ICanvasObjectFactory getFactory() {
        return getApplication().getGlobalFactory().getFactory(typeID);
    }

    public long getLastTimePressed() {
        return lastTimePressed;
    }

    public boolean isCommandAtomicy() {
        return commandAtomic;
    }

    public void setCommandAtomicy(boolean atomicy) {
        this.commandAtomic = atomicy;
    }

    public int getArity() {
        return arity;
    }

    /**
     * Changes the tuple size used by trySelection; setSteps sets it back to the number of steps.
     */
    public void setArity(int arity) {
        this.arity = arity;
    }

    public boolean isIgnoreEmptySelection() {
        return ignoreEmptySelection;
    }

    public void setIgnoreEmptySelection(boolean ignoreEmptySelection) {
        this.ignoreEmptySelection = ignoreEmptySelection;
    }

    public boolean isSelectArguments() {
        return selectArguments;
    }

    public void setSelectArguments(boolean selectArguments) {
        this.selectArguments = selectArguments;
    }

    public boolean isClearSelection() {
        return clearSelection;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public boolean isOrderMakesSense() {
        return orderMakesSense;
    }

    public void setOrderMakesSense(boolean orderMakesSense) {
        this.orderMakesSense = orderMakesSense;
    }

    public boolean isMixedMode() {
        return mixedMode;
    }

    public void setCommandModeMixed(boolean combined) {
        mixedMode = combined;
    }

    /**
     * Every index whose parent is oldParent by identity gets its own change. With parents [A, B,
     * A] and old parent A, indices 0 and 2 are replaced.
     */
    protected void replaceParent(ICanvasObject point, ICanvasObject oldParent, ICanvasObject newParent) {
        // заменяем все вхождения старого родителя
        final Transaction2 transaction = getTransaction();
        final List parents = point.getParents();
        for (int index = 0; index < parents.size(); ++index) {
            final Object o = parents.get(index);
            if (o == oldParent) {
                transaction.execute(new ReplaceParentChange(point, index, newParent));
            }
        }
    }

    /**
     * Counts the state changes after which the machine is finished, i.e. completed constructions.
     */
    protected class FinishedCounter implements ChangeListener {
        private int count = 0;

        public void stateChanged(ChangeEvent e) {
            if (stateMachine.isFinished()) {
                count++;
            }
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * On entry a null at the head of the queue means a reset was requested during the transition
     * here, so the work is rolled back instead of committed under getTransactionName. The
     * selection is cleared if clearSelection is set.
     */
    public final IState finalState = new IState() {
        public void start() {
            if (!eventQueue.isEmpty() && eventQueue.get(0) == null) {
                log.info("FINAL_STATE:end -> rollback (reset queued)");
                currentStep = null;
                transaction.rollback();
            } else {
                log.info("FINAL_STATE:end -> commit");
                currentStep = null;
                transaction.commitWithDescription(getTransactionName());
            }
            if (clearSelection)
                getSheet().getSelection().clear();

            log.info("FINAL_STATE:start");
        }

        public void end() {
            // пусто
        }

        @Override
        public String toString() {
            return "FINAL_STATE";
        }
    };
    /**
     * Entering it rolls back any unfinished work. Leaving it empties the argument stack and
     * unfixes the target frame, so each construction starts clean.
     */
    public final IState startState = new IState() {
        public void start() {
            if (transaction != null) {
                transaction.rollback();
            }
            log.info("START_STATE:start -> rollback");
        }

        public void end() {
            argumentStack.clear();
            targetFrameFixed = false;
            log.info("START_STATE:end -> stepsMarks.clear");
        }

        @Override
        public String toString() {
            return "BEFORE_START_STATE";
        }
    };

    /**
     * Accepts only objects not contained in argument stack
     */
    public final Filter notInArguments = new Filter() {
        public boolean evaluate(ICanvasObject object) {
            return !containsArgument(object);
        }
    };
    /**
     * Не включено в транзакцию
     */
    public final Filter notInTransaction = new Filter() {
        // Calls getTransaction, which can open or replace the transaction.
        public boolean evaluate(ICanvasObject object) {
            return !getTransaction().contains(object);
        }
    };
}
