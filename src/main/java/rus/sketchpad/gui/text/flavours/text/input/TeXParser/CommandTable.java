/*
 * Maps command names to handlers and runs the one registered for a name. Its static factories
 * build handlers from template strings. Such a handler first substitutes "##n" markers with each
 * argument's escaped text. It then walks the result, feeding the text between unescaped "#n"
 * markers to a new tokenizer on the same stack and pushing argument n's blocks at each marker.
 * Tokenized text and argument blocks therefore reach the stack in template order.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack.PSI_TextBlocksList;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import app.colors.TexText;
import tex.tree.Block;

public class CommandTable implements TeXCommandHandler
{
	/**
	 * Keys are command names and values are handlers. put replaces any earlier handler under the
	 * same name.
	 */
	private final Map commands = new HashMap();
	
	
	public boolean isDefined(String commandName)
	{ return commands.containsKey(commandName); }
	
	public int getCommandId(String commandName)
	{ return ((CommandHandlerBase)commands.get(commandName)).tokenType; }
	
	public void register(String commandName, CommandHandlerBase handler)
	{ commands.put(commandName, handler); }
	
	/**
	 * There is no check for unknown names. get returns null, and calling execute on it throws a
	 * NullPointerException.
	 */
	public void handle(TeXParseStack stack, String commandName, Map modifiers, List... arguments) throws TeXParseException
	{
		CommandHandlerBase cmd = (CommandHandlerBase)commands.get(commandName);
		
		cmd.execute(stack, modifiers, arguments);
	}

	/**
	 * A command read one way in text and another in math mode, e.g. underline: underlined text,
	 * or a line under a formula.
	 */
	public static CommandHandlerBase createModeTemplate(final int tokenType, final String textTemplate, final String mathTemplate)
	{
		// Both handlers are built once, and the choice between them is made on every call from the
		// current math mode, not at registration.
		final CommandHandlerBase text = createTemplate(tokenType, textTemplate);
		final CommandHandlerBase math = createTemplate(tokenType, mathTemplate);
		return new CommandHandlerBase(tokenType)
		{
			void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
			{
				(stack.isInMathMode() ? math : text).execute(stack, modifiers, arguments);
			}
		};
	}

	// In the template "##n" becomes the escaped text of argument n and "#n" inserts argument n's blocks.
	public static CommandHandlerBase createTemplate(final int tokenType, final String template)
	{
		// The argument count is tokenType. It bounds the "##n" substitution loop, and each "#n"
		// marker indexes the arguments by its digit.
		return new CommandHandlerBase(tokenType)
		{
			void execute(TeXParseStack stack, Map modifiers, List... arguments) throws TeXParseException
			{
				// Substitution runs before splitting, so a "##n" marker can never be read as a
				// "#n" argument marker.
				final String expansion = expandArguments(template, arguments);
				
				int sequenceStart = 0;
				
				while (true)
				{
					final int nextArgStart = findUnescapedHash(expansion, sequenceStart);
					// A new tokenizer parses each text segment, while all segments push onto the
					// same stack.
					final TeXTokenizer subtok = new TeXTokenizer(stack);
					
					if(nextArgStart < 0)
					{
						subtok.parse(expansion.substring(sequenceStart));
						break;
					}
					
					// Only one digit is read. In "#12", argument 1 is inserted and "2" stays as
					// text. For "a#0b", the code parses "a", pushes argument 0, then parses "b".
					final int argNumber = expansion.charAt(nextArgStart + 1) - '0';
					
					subtok.parse(expansion.substring(sequenceStart, nextArgStart));
					stack.push(new PSI_TextBlocksList(arguments[argNumber], false));
					
					sequenceStart = nextArgStart + 2;
				}
			}

			@SuppressWarnings("unchecked")
			private String expandArguments(String template, List[] arguments) throws TeXParseException
			{
				// For each i below tokenType whose "##i" appears, argument i must be exactly one
				// TextBlock, or a TeXParseException is thrown. Every occurrence of the marker is
				// then replaced with that block's text after escapeTex.
				String expansion = template;
				
				for(int i=0; i<tokenType; ++i)
				{
					String argumentMarker = "##" + i;
					
					if(!expansion.contains(argumentMarker)) continue;

					Block b = arguments[i].isEmpty() ? null : (Block)arguments[i].get(0);
					if(1 != arguments[i].size() || !(b instanceof TextBlock))
						throw new TeXParseException();

					expansion = expansion.replace(argumentMarker,
						TexText.escapeTex(((TextBlock)b).getString()));
				}
				
				return expansion;
			}

			// Returns the index of the first '#' not preceded by a backslash, or -1 when none
			// remains. In "\#x#0", the '#' at index 1 is skipped and index 3 is returned.
			private int findUnescapedHash(String expansion, int fromIndex)
			{
				while(true)
				{
					final int pos = expansion.indexOf('#', fromIndex);

					if(pos > 0 && '\\' == expansion.charAt(pos - 1))
					{
						fromIndex = pos + 1;
						continue;
					}

					return pos;
				}
			}
		};
	}
}
