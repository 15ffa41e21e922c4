/*
 * Contract for a registry of TeX commands. Handlers are registered by name, names can be checked
 * for being defined or mapped to a numeric id, and handle dispatches a command with the parse
 * stack, an options map and argument lists.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.List;
import java.util.Map;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;

public interface TeXCommandHandler {
	/** Return true if this command is known. */
	public boolean isDefined(String command);

	/** Numeric id of the given command. */
	public int getCommandId(String command);

	public void register(String command, CommandHandlerBase handler);

	public void handle(TeXParseStack stack, String command,
		Map options, List... args) throws TeXParseException;

	abstract class CommandHandlerBase {
		/**
		 * The token type is fixed when the handler is built.
		 */
		final int tokenType;

		protected CommandHandlerBase(int tokenType) {
			this.tokenType = tokenType;
		}

		/**
		 * Package-private and abstract, so a concrete handler has to be declared in this package.
		 */
		abstract void execute(TeXParseStack stack, Map options,
			List... args) throws TeXParseException;
	}
}
