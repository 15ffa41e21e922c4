package handlers;

import rus.sketchpad.gui.text.flavours.text.input.TeXParser.CommandTable;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXCommandHandler;

/**
 * TeX commands shared by every parse, after the built-in ones: macros given as templates
 * ("#0", "##0" for the arguments) that all formulas of the program may use.
 */
public final class CommandHandlers {
	public static final TeXCommandHandler HANDLER = new CommandTable();

	static {
		// The text commands that the program's own LaTeX writer and label templates produce, in
		// terms of the built-in font switches.
		define("textit", 1, "{\\it #0}");
		define("textbf", 1, "{\\bf #0}");
		define("textcolor", 2, "{\\color{#0}{#1}}");
	}

	private CommandHandlers() {
	}

	/**
	 * Defines a command for all later parses; the number of arguments is also its token type.
	 */
	public static void define(String name, int arguments, String template) {
		HANDLER.register(name, CommandTable.createTemplate(arguments, template));
	}
}
