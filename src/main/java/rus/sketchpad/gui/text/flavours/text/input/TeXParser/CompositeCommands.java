/*
 * Looks up commands across several handler sets in the order given, followed by one CommandTable
 * of its own. The first set that defines a name answers isDefined, getCommandId and handle for it.
 * Names no set defines cause an IllegalArgumentException. New registrations go only into the
 * trailing table.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;

public class CompositeCommands implements TeXCommandHandler
{
	private final List commandSets;
	
	/**
	 * Added after the given sets, so a command registered here never overrides a name an earlier
	 * set already defines.
	 */
	private TeXCommandHandler defaultCommands = new CommandTable();
	
	
	@SuppressWarnings("unchecked")
	public CompositeCommands(Collection commandSets)
	{
		this.commandSets = new ArrayList(1 + commandSets.size());
		this.commandSets.addAll(commandSets);
		this.commandSets.add(defaultCommands);
	}
	
	
	public boolean isDefined(String commandName)
	{
		for(TeXCommandHandler commands : (List<TeXCommandHandler>)commandSets)
			if(commands.isDefined(commandName))
				return true;
		
		return false;
	}
	
	/**
	 * Asks only the first set that defines the name, so a later set's id for the same name is
	 * never read.
	 */
	public int getCommandId(String commandName)
	{
		for(TeXCommandHandler commands : (List<TeXCommandHandler>)commandSets)
		{
			if(commands.isDefined(commandName))
				return commands.getCommandId(commandName);
		}
		
		throw new IllegalArgumentException(
			"Parametrized command "+commandName+" is not known!");
	}
	
	public void register(String commandName, CommandHandlerBase handler)
	{ defaultCommands.register(commandName, handler); }

	/**
	 * Stops at the first matching set, so the handler in that set runs exactly once.
	 */
	public void handle(TeXParseStack stack, String commandName, Map modifiers, List... arguments) throws TeXParseException
	{
		for(TeXCommandHandler commands : (List<TeXCommandHandler>)commandSets)
		{
			if(commands.isDefined(commandName))
			{
				commands.handle(stack, commandName, modifiers, arguments);
				
				return;
			}
		}

		throw new IllegalArgumentException(
			"Parametrized command "+commandName+" is not known!");
	}
}
