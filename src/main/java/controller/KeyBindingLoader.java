/*
 * Reads a key-binding XML document from the project context and turns it into a KeyboardDispatcher
 * state machine. The constructor parses the document and keeps its root element. createProcessor
 * then builds a machine from the root's attributes and from each top-level state or terminal-state
 * element, in document order. Transitions either name an already registered target state or nest a
 * new state inline, which createState builds recursively. Malformed elements end the build with
 * IllegalStateException.
 */
package controller;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.valtenix.command.CommandManager;

import rus.sketchpad.helpers.ProjectContext;

/**
 * Загружает привязки клавиш из XML и строит по ним клавиатурный автомат.
 */
public class KeyBindingLoader {

    private static final Log log = LogFactory.getLog(KeyBindingLoader.class);
    private Element root;

    public KeyBindingLoader(ProjectContext projectContext) throws IOException, JDOMException {
        log.info("loading keybinding");
        // The reader is closed in finally, whether or not parsing succeeds.
        final Reader reader = projectContext.getReader();
        try {
            load(reader);
        } finally {
        reader.close();
        }
    }

    private void load(Reader reader) throws IOException, JDOMException {
        final SAXBuilder b = new SAXBuilder();
        root = b.build(reader).getRootElement();
    }

    public KeyboardDispatcher createProcessor(CommandManager commandManager) {
        final KeyboardDispatcher kb = createMachine(root, commandManager);
        //noinspection unchecked
        for (Element element : (List<Element>) root.getChildren()) {
            // Other top-level elements are ignored. Order matters, because a named transition
            // target is looked up when its transition is read.
            if ("state".equals(element.getName()) || "terminal-state".equals(element.getName())) {
                createState(kb, element, commandManager);
            }
        }
        // Reset runs once every state is registered.
        kb.reset();
        log.info("creating keyboard processor:" + kb);
        return kb;
    }

    private KeyboardDispatcher createMachine(Element e, CommandManager commandManager) {
        // переход из
        final String copyTransitionFrom = e.getAttributeValue("copy-transitions-from");
        // временные переходы из
        final String tempCopyTransitionFrom = e.getAttributeValue("copy-temporary-transitions-from");
        // начальное состояние
        final String initialState = e.getAttributeValue("initial-state");
        // клавиша сброса
        final String resetCode = e.getAttributeValue("reset-keypress");
        // Attributes missing from the root arrive as null.
        return new KeyboardDispatcher(copyTransitionFrom, tempCopyTransitionFrom,
                initialState, resetCode, commandManager);
    }

    private KeyboardDispatcher.State createState(KeyboardDispatcher kb, Element element, CommandManager commandManager) {
        KeyboardDispatcher.State s = null;
        final String stateName = element.getAttributeValue("name");
        // A state with a transition-to-state child becomes a TransitionState toward that
        // target-state name; a plain state gets only its own key transitions.
        if ("state".equals(element.getName())) {
            if (element.getChild("transition-to-state") != null) {
                final String to = element.getChild("transition-to-state").getAttributeValue("target-state");
                if (to == null) {
                    throw new IllegalStateException("Malformed transition-to-state-command: " + element.toString());
                }
                s = new KeyboardDispatcher.TransitionState(stateName, to);
                addTransitions(kb, s, element, commandManager);
            } else {
                s = new KeyboardDispatcher.State(stateName);
                addTransitions(kb, s, element, commandManager);
            }
        } else if ("terminal-state".equals(element.getName())) {
            final Element call = element.getChild("call");
            if (call != null) {
                final String commandId = call.getAttributeValue("command-id");
                // always-active is read from the terminal-state element, not from call, and only
                // the exact string true enables it.
                final String alwaysFireString = element.getAttributeValue("always-active");
                final boolean alwaysFire = "true".equals(alwaysFireString);
                if (commandId == null) {
                    throw new IllegalStateException("Malformed <call> tag: " + element.toString());
                }
                s = new KeyboardDispatcher.CommandCallState(stateName, commandId, commandManager, alwaysFire);
                addTransitions(kb, s, element, commandManager);
            }
        }
        // A terminal-state without a call child also ends here.
        if (s == null) {
            throw new IllegalStateException("Illegal input state type: " + element.getName());
        }
        // Unnamed states are not registered, so they can be reached only through the transition
        // that nests them.
        if (stateName != null) {
            kb.registerState(stateName, s);
        }
        return s;

    }

    private KeyboardDispatcher.State addTransitions(KeyboardDispatcher kb, KeyboardDispatcher.State s, Element element, CommandManager commandManager) {
        //noinspection unchecked
        for (Element e : (List<Element>) element.getChildren("transition")) {
            // Press transitions are bound before release (temporary) transitions.
            addTransition(kb, s, e, commandManager);
        }
        //noinspection unchecked
        for (Element e : (List<Element>) element.getChildren("temporary-transition")) {
            addTemporaryTransition(kb, s, e, commandManager);
        }
        return s;
    }

    private void addTransition(KeyboardDispatcher kb, KeyboardDispatcher.State from, Element e, CommandManager commandManager) {
        final String pressCode = e.getAttributeValue("keypress");
        final KeyboardDispatcher.State to = resolveTargetState(e, kb, commandManager);
        // KeyStroke.getKeyStroke parses strings such as ctrl Z and returns null for strings it
        // cannot parse.
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(pressCode);
        if (keyStroke == null) {
            throw new IllegalStateException("Can't parse @keypress='" + pressCode + "'");
        }
        from.bindPress(keyStroke, to);
    }

    private void addTemporaryTransition(KeyboardDispatcher kb, KeyboardDispatcher.State from, Element e, CommandManager commandManager) {
        final String pressCode = e.getAttributeValue("keypress");
        final KeyboardDispatcher.State to = resolveTargetState(e, kb, commandManager);
        from.bindRelease(KeyStroke.getKeyStroke(pressCode), to);
    }

    private KeyboardDispatcher.State resolveTargetState(Element e, KeyboardDispatcher kb, CommandManager commandManager) {
        KeyboardDispatcher.State target;
        final String targetState = e.getAttributeValue("target-state");
        if (targetState != null) {
            // A named target is looked up now, so it must come from an earlier element; a null
            // lookup leads to the exception below.
            target = kb.getState(targetState);
        } else {
            // Without a target-state name, a nested state is preferred over a nested
            // terminal-state.
            Element subState = e.getChild("state");
            if (subState == null) {
                subState = e.getChild("terminal-state");
            }
            if (subState == null) {
                throw new IllegalStateException("Transition has no target state: " + e.toString());
            }
            target = createState(kb, subState, commandManager);
        }
        if (target == null) {
            throw new IllegalStateException("Found to find the target state for the transition: " + e.toString());
        }
        return target;
    }


    public String toString() {
        return root.toString();
    }

}
