/*
 * Keeps one stack of formats per block type to model TeX grouping. Pushing a group adds a new
 * format, built from the current top, to every stack, and popping removes one level from every
 * stack, so all stacks keep the same depth. Each stack starts with one base format holding the
 * given script style, and the paragraph base also gets left alignment. The alignment and Latin
 * helpers open a group and then change one key in it, and their end methods just pop.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;

public class FormatGroupStack
{
	/**
	 * Raw map from each BlockType to its Stack of SimpleFormat. The base level at the bottom of
	 * each stack is never popped.
	 */
	private final Map blockStacks = new HashMap();

	/** Sets the default script style and the default alignment */
	public FormatGroupStack(ScriptStyle scriptStyle) {
		// setup an initial Format and an initial stack for each kind of block
		for (TeXBlocks.BlockType bt: TeXBlocks.BlockType.values()) {
			SimpleFormat fmt = new SimpleFormat();
			fmt.setValue(FontFormat.SCRIPT_STYLE, scriptStyle);
			Stack<SimpleFormat> s = new Stack<SimpleFormat>();
			s.push(fmt);
			blockStacks.put(bt, s);
		}

		// set the default alignment
		getCurrent(TeXBlocks.BlockType.PARAGRAPH).setValue(
			AlignmentFormat.ALIGNMENT_KEY,
			AlignmentFormat.Alignment.LEFT);
	}

	public SimpleFormat getCurrent(TeXBlocks.BlockType bt) {
		return ((Stack<SimpleFormat>) blockStacks.get(bt)).peek();
	}

	/** Visit the current Format of every kind of block. */
	public void visitCurrent(FormatVisitor fv) {
		for (Map.Entry<TeXBlocks.BlockType, Stack<SimpleFormat>> me:
			 (Set<Map.Entry<TeXBlocks.BlockType, Stack<SimpleFormat>>>)
					blockStacks.entrySet())
		{
			Format2 fmt = me.getValue().peek();
			fv.accept(fmt);
		}
	}

	public void pushGroup() {
		for (Stack<SimpleFormat> s: (Collection<Stack<SimpleFormat>>)
				blockStacks.values()) {
			// Each group level is a new SimpleFormat object, so setValue on the inner level does
			// not act on the object the outer level holds.
			s.push(new SimpleFormat(s.peek()));
		}
	}

	public void popGroup() throws GroupsStackUnderflow {
		for (Stack<SimpleFormat> s: (Collection<Stack<SimpleFormat>>)
				blockStacks.values()) {
			// A size of 1 means only the base is left. Because all stacks have equal depth, the
			// first stack checked already throws before any pop, so no stack ends up shorter. For
			// example, beginLatin takes sizes from 1 to 2, endLatin brings them back to 1, and a
			// second endLatin throws.
			if (1 == s.size()) {
				throw new GroupsStackUnderflow();
			}
			s.pop();
		}
	}

	public void pushAlignment(AlignmentFormat.Alignment alignment) {
		pushGroup();
		// A paragraph without an alignment of its own keeps the enclosing one.
		if (null == alignment) return;
		((Stack<Format2>) blockStacks.get(TeXBlocks.BlockType.PARAGRAPH)).peek().setValue(
			AlignmentFormat.ALIGNMENT_KEY,
			alignment);
	}

	public void endAlignment() throws GroupsStackUnderflow {
		popGroup();
	}

	public void beginLatin() {
		pushGroup();
		// Only the Latin-alphabet top is set to italic, and endLatin's pop restores the enclosing
		// value.
		getCurrent(TeXBlocks.BlockType.LATIN_ALPHA).setValue(
			FontFormat.ITALIC,
			true);
	}

	public void endLatin() throws GroupsStackUnderflow {
		popGroup();
	}

	public static class GroupsStackUnderflow extends TeXParseException {}

	public interface FormatVisitor {
		public void accept(Format2 f);
	}
}
