/*
 * Builds a KeyboardDispatcher, a state machine that routes key strokes to commands, from an XML
 * tree. Root attributes configure the dispatcher. Each top-level state or terminal-state child
 * becomes an InputState, registered by name when it has one. A transition names its target either
 * through a target-state attribute, looked up in the dispatcher while building, or through a
 * nested state element built recursively. The XML is either passed in as an element or parsed with
 * SAXBuilder from a Reader or resource.
 */
package rus.sketchpad.control.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.swing.KeyStroke;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.impl.KeyboardDispatcher.InputState;
import rus.sketchpad.helpers.IResource;

public class KIPBuilder {
	private Element root;

	public KIPBuilder(Element aRoot) {
		this.root = aRoot;
	}

    public KIPBuilder(IResource resource) throws IOException, JDOMException {
		// The reader is closed in finally even if parsing fails; the Reader constructor leaves
		// closing to the caller.
		Reader rdr = resource.getReader();
		try {
			init(rdr);
		}
		finally {
			rdr.close();
		}
	}

	public KIPBuilder(Reader reader) throws IOException, JDOMException {
		init(reader);
	}

	private void init(Reader reader) throws IOException, JDOMException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// do not resolve external entities
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Only the root element is kept; the parsed document itself is not stored.
		root = saxBuilder.build(reader).getRootElement();
	}

	public KeyboardDispatcher build(CommandManager theCommandManager) {
		KeyboardDispatcher res = create(root, theCommandManager);
		List children = root.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Element ce = (Element) children.get(i);
			// Root children with any other element name are skipped.
			if (!"state".equals(ce.getName()) && !"terminal-state".equals(ce.getName()))
				continue;
			buildState(res, ce, theCommandManager);
		}
		res.reset();
		return res;
	}

	private KeyboardDispatcher create(Element theRoot, CommandManager theCommandManager) {
		// Absent attributes come back as null and are passed to the dispatcher as they are.
		String copyTr = theRoot.getAttributeValue("copy-transitions-from");
		String copyTemporaryTr = theRoot.getAttributeValue("copy-temporary-transitions-from");
		String validState = theRoot.getAttributeValue("initial-state");
		String resetKeyStroke = theRoot.getAttributeValue("reset-keypress");
		return new KeyboardDispatcher(copyTr,copyTemporaryTr, validState, resetKeyStroke, theCommandManager);
	}

	private InputState buildState(KeyboardDispatcher localRoot, Element theRoot, CommandManager theCommandManager) {
		InputState ret = null;
		String name = theRoot.getAttributeValue("name");
		if ("state".equals(theRoot.getName())) {
			// A state carrying a transition-to-state child becomes a TransitionToStateInputState,
			// which requires its target-state attribute.
			if (theRoot.getChild("transition-to-state") != null) {
				String targetState = theRoot.getChild("transition-to-state").getAttributeValue(
						"target-state");
				if (targetState == null) {
					throw new IllegalStateException("Malformed transition-to-state-command: "
                            + theRoot.toString());
				}
				ret = new KeyboardDispatcher.TransitionToStateInputState(name, targetState);
				ret = setupStateTransitions(localRoot, ret, theRoot, theCommandManager);
			}
			else {
				ret = new InputState(name);
				ret = setupStateTransitions(localRoot, ret, theRoot, theCommandManager);
			}
		}
		else if ("terminal-state".equals(theRoot.getName())) {
			// A terminal-state without a call child leaves ret null and ends in the exception
			// below, as does any other element name.
			Element e = theRoot.getChild("call");
			if (e != null) {
    			String commandId = e.getAttributeValue("command-id");
    			if (commandId == null) {
    				throw new IllegalStateException("Malformed <call> tag: " + theRoot.toString());
    			}
                ret = new KeyboardDispatcher.CallCommandTerminalState(name, commandId,
    					theCommandManager);
    			ret = setupStateTransitions(localRoot, ret, theRoot, theCommandManager);
	
			}
		}
		if (ret == null) {
			throw new IllegalStateException("Illegal input state type: " + theRoot.getName());
		}
		// Unnamed states, typically nested inline targets, are not registered, so no target-state
		// attribute can refer to them.
		if (name != null) {
			localRoot.putState(name, ret);
		}
		return ret;
	}

	private InputState setupStateTransitions(KeyboardDispatcher localRoot, InputState ret,
			Element theRoot, CommandManager theCommandManager) {
		// Plain transitions are added before temporary ones; both may recursively build nested
		// target states.
		List transitions = theRoot.getChildren("transition");
		for (int i = 0; i < transitions.size(); i++) {
			Element ce = (Element) transitions.get(i);
			buildTransition(localRoot, ret, ce, theCommandManager);
		}

		List temporaryTransitions = theRoot.getChildren("temporary-transition");
		for (int i = 0; i < temporaryTransitions.size(); i++) {
		    Element ce = (Element) temporaryTransitions.get(i);
			buildTemporaryTransition(localRoot, ret, ce, theCommandManager);
		}

		return ret;
	}

	private void buildTransition(KeyboardDispatcher localRoot, InputState theState, Element theRoot,
			CommandManager theCommandManager) {
		String keyStroke = theRoot.getAttributeValue("keypress");
		InputState target = buildTargetState(theRoot, localRoot, theCommandManager);
		KeyStroke ks = KeyStroke.getKeyStroke(keyStroke);
		// KeyStroke.getKeyStroke returns null for text it cannot parse, which is turned into an
		// exception here.
		if (ks == null) {
			throw new IllegalStateException("Can't parse @keypress='"+keyStroke+"'");
		}
		theState.addTransition(ks, target);
	}

	private void buildTemporaryTransition(KeyboardDispatcher localRoot, InputState theState, Element theRoot,
			CommandManager theCommandManager) {
		String keyStroke = theRoot.getAttributeValue("keypress");
		InputState target = buildTargetState(theRoot, localRoot, theCommandManager);
		theState.addTemporaryTransition(KeyStroke.getKeyStroke(keyStroke), target);
	}

	private InputState buildTargetState(Element theRoot, KeyboardDispatcher localRoot,
			CommandManager theCommandManager) {
		InputState target;
		String targetState = theRoot.getAttributeValue("target-state");
		// A target-state attribute takes precedence over nested elements, and a nested state is
		// preferred over a nested terminal-state.
		if (targetState != null) {
			target = localRoot.getStateByID(targetState);
		}
		else {
			Element ce = theRoot.getChild("state");
			if (ce == null) {
				ce = theRoot.getChild("terminal-state");
			}
			if (ce == null) {
				throw new IllegalStateException("Transition has no target state: " + theRoot.toString());
			}
			target = buildState(localRoot, ce, theCommandManager);
		}
		// A name that the dispatcher cannot resolve ends up here as a null target.
		if (target == null) {
			throw new IllegalStateException("Found to find the target state for the transition: "
					+ theRoot.toString());
		}
		return target;
	}

	/**
	 * Describes only the root element, using JDOM's Element.toString.
	 */
	public String toString() {
		return root.toString();
	}

}
