/*
 * Holds the fixed set of built-in TeX commands. Each handler either changes the current styles
 * held by the TeXParseStack or turns its arguments into a structure block and pushes that onto the
 * stack. Arguments arrive as lists of already parsed blocks. Handlers that need a name or number
 * flatten their argument with toPlainText first, which rejects anything that is not plain text.
 * The private constructor puts every handler into a CommandTable. The public methods only read
 * that table, and register always throws, so the set cannot grow after construction.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXBlocks.BlockType;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack.PSI_ParagraphTag;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack.PSI_TextBlocksList;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat.Alignment;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.VBox;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.OverUnderDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtDecorator;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.FormatUtils;
import rus.sketchpad.gui.text.format.ScriptStyle;

import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;

public class BuiltinCommands implements TeXCommandHandler
{
	/**
	 * Maps each command name to its handler. The table stores entries with a HashMap put, so
	 * registering the same name twice would keep only the later handler.
	 */
	private final CommandTable commands = new CommandTable();
	
	/**
	 * Set once in the static block at the end of the class. Because the constructor is private,
	 * this is the only instance.
	 */
	public static final TeXCommandHandler INSTANCE;
	
	
	/**
	 * Each style command gets its own StyleCommand object bound to one ScriptStyle. Every other
	 * name is bound to a shared static handler.
	 */
	private BuiltinCommands()
	{
		commands.register("documentclass", preambleIgnored);
		commands.register("usepackage", preambleIgnored);
		
		commands.register("begin", beginEnvironment);
		commands.register("end", endEnvironment);
		
		commands.register("styled", styledBlock);
		
		commands.register("it", italicFont);
		commands.register("bf", boldFont);
		commands.register("fontsize", fontSize);
		
		commands.register("selectfont", selectFont);
		
		commands.register("color", colorCommand);
		
		commands.register("hbox", hbox);
		commands.register("vbox", vbox);
		
		commands.register("displaystyle", new StyleCommand(ScriptStyle.D));
		commands.register("textstyle", new StyleCommand(ScriptStyle.T));
		commands.register("scriptstyle", new StyleCommand(ScriptStyle.S));
		commands.register("scriptscriptstyle", new StyleCommand(ScriptStyle.SS));
		
		commands.register("frac", fraction);
		commands.register("sqrt", squareRoot);
		
		commands.register("overunder", overUnder);
		
		commands.register("ref", reference);
		commands.register("symb", symbol);
		commands.register("usymb", unicodeSymbol);
		
		commands.register("imageref", imageReference);
		commands.register("placeholder", placeholder);
		
		commands.register("mergeable", mergeable);	}
	
	
	/**
	 * The name must be registered. The table calls execute on whatever its lookup returns, so an
	 * unknown name fails with a NullPointerException rather than a parse error.
	 */
	public void handle(TeXParseStack stack, String commandName, Map modifiers, List... arguments) throws TeXParseException
	{ commands.handle(stack, commandName, modifiers, arguments); }
	
	public boolean isDefined(String commandName)
	{ return commands.isDefined(commandName); }
	
	/**
	 * Returns the tokenType of the registered handler, read through the table. An unknown name
	 * fails the same way as in handle.
	 */
	public int getCommandId(String commandName)
	{ return commands.getCommandId(commandName); }
	
	/**
	 * The constructor fills the private table directly, so this refusal only stops callers from
	 * adding commands later.
	 */
	public void register(String commandName, CommandHandlerBase handler)
	{
		throw new IllegalStateException(
			"New commands can not be added to builtin commands list!");
	}
	
	
	/**
	 * Works in two passes. The first sums block lengths to size the buffer and throws a
	 * TeXParseException on the first block that is not a TextBlock. The second concatenates the
	 * strings. For example, the blocks "cen" and "ter" give "center".
	 */
	private static String toPlainText(List argument) throws TeXFormulaParser.TeXParseException
	{
		int len = 0;
		
		for(Block block : (List<Block>)argument)
		{
			len +=block.length();
			
			if(!(block instanceof TextBlock))
				throw new TeXFormulaParser.TeXParseException("from-tex.parameter-must-only-contain-plain-text");
		}
		
		StringBuilder text = new StringBuilder(len);
		
		for(Block block : (List<Block>)argument)
			text.append(((TextBlock)block).getString());
		
		return text.toString();
	}
	
	
	/**
	 * Takes no argument and sets SCRIPT_STYLE on the latin, alphanumeric and numeric styles.
	 * Unlike the colour command, it leaves the BOX style unchanged.
	 */
	private static class StyleCommand extends CommandHandlerBase
	{
		private final ScriptStyle style;
		
		
		StyleCommand(ScriptStyle style)
		{
			super(0);
			this.style = style;
		}
		
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			stack.styleFor(BlockType.LATIN_ALPHA)
				.setValue(FontFormat.SCRIPT_STYLE, style);
			
			stack.styleFor(BlockType.ALPHANUMERIC)
				.setValue(FontFormat.SCRIPT_STYLE, style);
			
			stack.styleFor(BlockType.NUMERIC)
				.setValue(FontFormat.SCRIPT_STYLE, style);
		}
	}
	
	
	/**
	 * Reads one argument and does nothing with it, so the argument is consumed and never reaches
	 * the output.
	 */
	private static final CommandHandlerBase selectFont = new CommandHandlerBase(1)	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException { }
	};
	
	/**
	 * Shared by documentclass and usepackage. The single argument is consumed and discarded.
	 */
	private static final CommandHandlerBase preambleIgnored = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException { }
	};
	
	/**
	 * Only flushleft, flushright and center push an aligned brace. Any other environment name,
	 * such as document, is accepted and pushes nothing. A name containing non-text blocks throws.
	 */
	private static final CommandHandlerBase beginEnvironment = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			final String name = toPlainText(arguments[0]);
			
			if("flushleft".equals(name))
				stack.pushAlignedBrace(Alignment.LEFT);
			
			if("flushright".equals(name))
				stack.pushAlignedBrace(Alignment.RIGHT);
			
			if("center".equals(name))
				stack.pushAlignedBrace(Alignment.CENTER);
		}
	};
	
	/**
	 * Closing any of the three alignment environments pushes a paragraph tag through
	 * pushParagraphTag. Ending document pushes a new PSI_ParagraphTag directly. Other names push
	 * nothing.
	 */
	private static final CommandHandlerBase endEnvironment = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			final String name = toPlainText(arguments[0]);
			
			if("flushleft".equals(name) || "flushright".equals(name))
				stack.pushParagraphTag();
			
			if("center".equals(name)) {
				stack.pushParagraphTag();
			}

			if("document".equals(name)) {
				stack.push(new PSI_ParagraphTag());
			}
		}
	};
	
	/**
	 * Each modifier key and value is applied with FormatUtils.markRanges to the argument's blocks
	 * before the list is pushed. This means the marks are already on the blocks when they enter
	 * the stack.
	 */
	private static final CommandHandlerBase styledBlock =  new CommandHandlerBase(1)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
			{
				FormatUtils.markRanges(arguments[0],
					(String)attr.getKey(), (String)attr.getValue());
			}
			
			stack.push(new PSI_TextBlocksList(arguments[0], true));
		}
	};
	
	/**
	 * Changes the current styles instead of wrapping an argument. Later reads of these styles,
	 * such as the placeholder copy of ALPHANUMERIC, see ITALIC set.
	 */
	private static final CommandHandlerBase italicFont = new CommandHandlerBase(0) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			stack.styleFor(BlockType.LATIN_ALPHA).setValue(FontFormat.ITALIC,  true);
			stack.styleFor(BlockType.ALPHANUMERIC).setValue(FontFormat.ITALIC, true);
			stack.styleFor(BlockType.NUMERIC).setValue(FontFormat.ITALIC,      true);
		}
	};
	
	private static final CommandHandlerBase boldFont = new CommandHandlerBase(0) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			stack.styleFor(BlockType.LATIN_ALPHA).setValue(FontFormat.BOLD,  true);
			stack.styleFor(BlockType.ALPHANUMERIC).setValue(FontFormat.BOLD, true);
			stack.styleFor(BlockType.NUMERIC).setValue(FontFormat.BOLD,      true);
		}
	};
	
	/**
	 * The size is parsed from the first argument, so {12} gives 12 on all three styles. Text that
	 * is not a decimal integer throws a NumberFormatException, not a TeXParseException.
	 */
	private static final CommandHandlerBase fontSize = new CommandHandlerBase(2) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			final int size = Integer.parseInt(toPlainText(arguments[0]));
			
			stack.styleFor(BlockType.LATIN_ALPHA).setValue(FontFormat.FONT_SIZE,  size);
			stack.styleFor(BlockType.ALPHANUMERIC).setValue(FontFormat.FONT_SIZE, size);
			stack.styleFor(BlockType.NUMERIC).setValue(FontFormat.FONT_SIZE,      size);
		}
	};
	
	/**
	 * The same colour text is flattened and parsed for four styles. BOX is included, so box styles
	 * take the colour as well as letters and digits.
	 */
	private static final CommandHandlerBase colorCommand = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments)	throws TeXParseException {
			stack.styleFor(BlockType.LATIN_ALPHA).setValueFromString(ColourFormat.colour, toPlainText(arguments[0]));
			stack.styleFor(BlockType.ALPHANUMERIC).setValueFromString(ColourFormat.colour, toPlainText(arguments[0]));
			stack.styleFor(BlockType.NUMERIC).setValueFromString(ColourFormat.colour, toPlainText(arguments[0]));
			stack.styleFor(BlockType.BOX).setValueFromString(ColourFormat.colour, toPlainText(arguments[0]));
		}
	};
	
	/**
	 * Modifiers are marked on the HorizontalBlock itself with markItem. The pushed entry is the
	 * wrapper, which lets the box sit in the block list. This entry is pushed with flag true,
	 * while vbox, frac, sqrt and overunder push theirs with false.
	 */
	private static final CommandHandlerBase hbox = new CommandHandlerBase(1)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			final HorizontalBlock box  = stack.newBox(arguments[0], true);
			final BoxToBlockWrapper wr = stack.newWrapper(box);
			
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
				FormatUtils.markItem(box, (String)attr.getKey(), (String)attr.getValue(), false);
			
			stack.push(new PSI_TextBlocksList(wr, true));
		}
	};
	
	/**
	 * Same steps as hbox but builds a VBox and pushes its wrapper with flag false.
	 */
	private static final CommandHandlerBase vbox = new CommandHandlerBase(1)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			final VBox box = stack.newVerticalBox(arguments[0], true);
			final BoxToBlockWrapper wr = stack.newWrapper(box);
			
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
				FormatUtils.markItem(box, (String)attr.getKey(), (String)attr.getValue(), false);
			
			stack.push(new PSI_TextBlocksList(wr, false));
		}
	};
	
	/**
	 * Needs two arguments. The first and second block lists go to newPair in that order, and
	 * modifiers are marked on the resulting Fraction.
	 */
	private static final CommandHandlerBase fraction = new CommandHandlerBase(2)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			final Fraction fr = stack.newPair(arguments[0], arguments[1]);
			final BoxToBlockWrapper wr = stack.newWrapper(fr);
			
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
				FormatUtils.markItem(fr, (String)attr.getKey(), (String)attr.getValue(), false);
			
			stack.push(new PSI_TextBlocksList(wr, false));
		}
	};
	
	/**
	 * Wraps the single argument with newDecorated and marks modifiers on the SqrtDecorator, not on
	 * its content.
	 */
	private static final CommandHandlerBase squareRoot = new CommandHandlerBase(1)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			final SqrtDecorator sqrt = stack.newDecorated(arguments[0]);
			final BoxToBlockWrapper wr = stack.newWrapper(sqrt);
			
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
				FormatUtils.markItem(sqrt, (String)attr.getKey(), (String)attr.getValue(), false);
			
			stack.push(new PSI_TextBlocksList(wr, false));
		}
	};
	
	/**
	 * Groups the single argument with newGroup, then marks and pushes the decorator the same way
	 * as sqrt.
	 */
	private static final CommandHandlerBase overUnder = new CommandHandlerBase(1)
	{
		void execute(TeXParseStack stack, Map modifiers, List... arguments)
			throws TeXParseException
		{
			final OverUnderDecorator grp = stack.newGroup(arguments[0]);
			final BoxToBlockWrapper wr = stack.newWrapper(grp);
			
			for(Entry attr : (Set<Entry>)modifiers.entrySet())
				FormatUtils.markItem(grp, (String)attr.getKey(), (String)attr.getValue(), false);
			
			stack.push(new PSI_TextBlocksList(wr, false));
		}
	};

	/**
	 * The argument's plain text becomes a RefBlock through newWord. Modifiers are ignored here.
	 */
	private static final CommandHandlerBase reference = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
		{
			final RefBlock b = stack.newWord(toPlainText(arguments[0]));
			
			stack.push(new PSI_TextBlocksList(b, false));
		}
	};
	
	private static final CommandHandlerBase symbol = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
		{
			final SymbBlock b = stack.newSymbol(toPlainText(arguments[0]));
			
			stack.push(new PSI_TextBlocksList(b, false));
		}
	};
	
	/**
	 * The argument is a decimal code point. For example, 65 gives "A", and a value above 0xFFFF
	 * becomes a two-char surrogate pair. A non-numeric argument throws a NumberFormatException,
	 * and an invalid code point makes appendCodePoint throw an IllegalArgumentException.
	 */
	private static final CommandHandlerBase unicodeSymbol = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
		{
			final int cp = Integer.parseInt(toPlainText(arguments[0]));
			
			final StringBuilder sb = new StringBuilder();
			sb.appendCodePoint(cp);
			
			final TextBlock b = stack.newText(sb.toString());
			
			stack.push(new PSI_TextBlocksList(b, false));
		}
	};
	
	private static final CommandHandlerBase imageReference = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
		{
			final ImageBlock b = stack.newImage(toPlainText(arguments[0]));
			
			stack.push(new PSI_TextBlocksList(b, false));
		}
	};
	
	/**
	 * The Placeholder is built directly rather than through the stack. It therefore copies the
	 * current ALPHANUMERIC style, so it picks up any font, size or colour set before it.
	 */
	private static final CommandHandlerBase placeholder = new CommandHandlerBase(1) {
		void execute(final TeXParseStack stack, final Map modifiers, final List... arguments) throws TeXParseException
		{
			final Placeholder b = new Placeholder(false, toPlainText(arguments[0]));
			
			b.getFormat().copyValuesFrom(stack.styleFor(BlockType.ALPHANUMERIC));
			
			stack.push(new PSI_TextBlocksList(b, false));
		}
	};
	
	/**
	 * Pushes the argument's blocks unchanged with flag true, with no styling or wrapping.
	 */
	private static final CommandHandlerBase mergeable = new CommandHandlerBase(1) {
		void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException {
			stack.push(new PSI_TextBlocksList(arguments[0], true));
		}
	};
	
	// Created after the handler fields above, which the constructor registers.
	static
	{
		INSTANCE = new BuiltinCommands();
	}
}
