package handlers;

import rus.sketchpad.gui.text.flavours.text.input.TeXParser.CommandTable;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXCommandHandler;

/**
 * TeX commands shared by every parse, after the built-in ones: macros given as templates
 * ("#0", "##0" for the arguments) that all formulas of the program may use.
 */
public final class CommandHandlers {
	/**
	 * Shared by every parse; a command defined at any time applies to all later parses.
	 */
	public static final TeXCommandHandler HANDLER = new CommandTable();

	static {
		// The commands that the program's own LaTeX writer and label templates produce, as the
		// built-in \styled / \overunder with the format keys that the writer reads back.
		define("textit", 1, "\\styled[italic=true]{#0}");
		define("textbf", 1, "\\styled[bold=true]{#0}");
		// The writer writes both underlined text and a line under a formula (an under LINE
		// decoration) as the underline command; in math mode it is the line.
		HANDLER.register("underline", CommandTable.createModeTemplate(1, "\\styled[underline=true]{#0}",
				"\\overunder[ou-over=false,ou-decoration=LINE]{#0}"));
		// Two arguments: the colour as ##0 and the text as #1.
		define("textcolor", 2, "\\styled[colour=##0]{#1}");
		define("colorbox", 2, "\\styled[bgcolour=##0]{#1}");
		// The over/under decorations that the LaTeX writer writes as overline, overrightarrow, widehat...
		define("overline", 1, "\\overunder[ou-over=true,ou-decoration=LINE]{#0}");
		define("overleftarrow", 1, "\\overunder[ou-over=true,ou-decoration=LEFTARROW]{#0}");
		define("overrightarrow", 1, "\\overunder[ou-over=true,ou-decoration=RIGHTARROW]{#0}");
		define("underleftarrow", 1, "\\overunder[ou-over=false,ou-decoration=LEFTARROW]{#0}");
		define("underrightarrow", 1, "\\overunder[ou-over=false,ou-decoration=RIGHTARROW]{#0}");
		define("widehat", 1, "\\overunder[ou-over=true,ou-decoration=HAT]{#0}");
		define("widetilde", 1, "\\overunder[ou-over=true,ou-decoration=TILDE]{#0}");
	}

	private CommandHandlers() {
	}

	/**
	 * Defines a command for all later parses; the number of arguments is also its token type.
	 */
	public static void define(String name, int arguments, String template) {
		// Registers on the shared table; no parse state is kept here.
		HANDLER.register(name, CommandTable.createTemplate(arguments, template));
	}
}
