/*
 * Shift-reduce parser stack that turns TeX tokens pushed by a caller into document blocks and
 * paragraphs. Callers feed items through push and the specialised push methods. After each push,
 * unless the method defers it, reduce matches the top of the stack against the static
 * ReductionRule patterns and replaces the matched items with combined ones. Blocks are built
 * through the new* factories, which copy styles from a FormatGroupStack whose state the brace and
 * math methods change. Commands go to commandHandler, which receives this stack and so can push
 * its own output; at the end, resultBlocks or resultParagraphs expects a single remaining item.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import handlers.CommandHandlers;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXBlocks.BlockType;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.OverUnderDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator2;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.VBox;
import rus.sketchpad.gui.text.format.FormatUtils;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.gui.text.format.SimpleFormat;

import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;

/**
 * Keeps three parallel stacks of equal size: itemStack holds items, itemIds their class ids, and
 * reductionStack the candidate rule list for each item. Every push and popItem touches all three.
 * Merging rules pop two items and push one of the lower item's type, so they remove only the upper
 * entry from itemIds and reductionStack; the lower entries then serve the pushed item, because its
 * id and rule list are the same.
 */
public class TeXParseStack {
    /** id of parse item at its position on parse stack */
    private final TIntArrayList itemIds = new TIntArrayList();

    /** rules whose pattern starts with the item at the same stack position */
    private final Stack reductionStack = new Stack();

    /** parse items */
    private final Stack itemStack = new Stack();

    /** group stack for this parse */
    private final FormatGroupStack formatter = new FormatGroupStack(ScriptStyle.D);

    /** when set, $...$ content is kept as is instead of being wrapped into a math block */
    private final boolean inlineMode;

    /**
     * Combines the built-in commands with CommandHandlers.HANDLER. The command rules hand it this
     * stack, the command name, its parameters and its argument blocks, and defineCommand registers
     * new templates here.
     */
    public final TeXCommandHandler commandHandler =
            new CompositeCommands(Arrays.asList(new TeXCommandHandler[] {BuiltinCommands.INSTANCE, CommandHandlers.HANDLER}));

    /** TextBlocksList TextBlocksList -> TextBlocksList, closed = TextBlocksList[0].closed */
    public static final ReductionRule groupRule = new ReductionRule(new int[] {PSI_TextBlocksList.id, PSI_TextBlocksList.id}) {
        // Besides the two-id pattern, the upper list must be closed. An unclosed list, such as one
        // produced by braceBlocksRule, stays separate, so a following index can still take it as a
        // whole.
        @Override
        boolean matches(TeXParseStack stack) {
            if (!super.matches(stack)) {
                return false;
            }

            // the right list must be closed:
            return ((PSI_TextBlocksList)stack.itemStack.peek()).closed;
        }

        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            PSI_TextBlocksList right = (PSI_TextBlocksList)stack.itemStack.pop();
            PSI_TextBlocksList left = (PSI_TextBlocksList)stack.itemStack.pop();

            // Pops directly instead of through popItem. After the two pops, itemStack.size() + 1
            // is the index of the upper item's id, which is removed together with one
            // reductionStack entry; the lower entries stay for the merged list, whose id is the
            // same.
            stack.reductionStack.pop();
            stack.itemIds.remove(stack.itemStack.size() + 1);

            // Pushed on itemStack only, without reduce; reduce calls itself after apply returns,
            // so further reductions still happen.
            stack.itemStack.push(new PSI_TextBlocksList(left, right));
        }
    };

    /** ParametersList ParametersList -> ParametersList */
    public static final ReductionRule parametersMergeRule = new ReductionRule(new int[] {PSI_ParametersList.id, PSI_ParametersList.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // Here left is the upper item and right the lower one. The new list copies the lower
            // one's entries first, so on a duplicate name the upper, later value wins.
            PSI_ParametersList left = (PSI_ParametersList)stack.itemStack.pop();
            PSI_ParametersList right = (PSI_ParametersList)stack.itemStack.pop();

            // Same bookkeeping as groupRule: the lower ParametersList keeps its id and rule
            // entries for the merged item.
            stack.reductionStack.pop();
            stack.itemIds.remove(stack.itemStack.size() + 1);

            stack.itemStack.push(new PSI_ParametersList(right, left));
        }
    };

    /** ParameterName ParameterValue -> ParametersList */
    public static final ReductionRule parameterRule = new ReductionRule(new int[] {PSI_ParameterName.id, PSI_ParameterValue.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // The value is popped before the name because it is on top. push then starts a new
            // reduction, so the one-entry list can merge with a ParametersList directly below it.
            PSI_ParameterValue value = (PSI_ParameterValue)popItem(stack);
            PSI_ParameterName name = (PSI_ParameterName)popItem(stack);
            stack.push(new PSI_ParametersList(name.name, value.value));
        }
    };

    /** ParametrizedCommand0 -> NONE */
    public static final ReductionRule simpleCommandRule = new ReductionRule(new int[] {PSI_ParametrizedCommand0.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // The handler gets this stack, so whatever it produces is pushed by the handler
            // itself; this rule only removes the command item.
            PSI_ParametrizedCommand0 command = (PSI_ParametrizedCommand0)popItem(stack);
            stack.commandHandler.handle(stack, command.command, Collections.EMPTY_MAP, Collections.EMPTY_LIST); // no parameters and no arguments
        }
    };

    /** ParametrizedCommand1 OpeningBracket ParametersList ClosingBracket -> ParametrizedCommand1 */
    public static final ReductionRule commandWithParamsRule = new ReductionRule(new int[] {PSI_ParametrizedCommand1.id, PSI_OpeningBracket.id, PSI_ParametersList.id, PSI_ClosingBracket.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // Pops ], the parameters and [ with popItem, then replaces the command item by raw
            // itemStack operations, so its id and rule entries, which are identical for the new
            // item, stay in place.
            popItem(stack);
            PSI_ParametersList params = (PSI_ParametersList)popItem(stack);
            popItem(stack);
            PSI_ParametrizedCommand1 command1 = (PSI_ParametrizedCommand1)stack.itemStack.pop();
            // Bracket parameters are added after the command's existing ones and override equal
            // names. The rebuilt command then waits for its argument under commandBlockRule.
            stack.itemStack.push(new PSI_ParametrizedCommand1(command1, params));
        }
    };

    /** ParametrizedCommand2 OpeningBracket ParametersList ClosingBracket -> ParametrizedCommand2 */
    public static final ReductionRule commandWithParams2Rule = new ReductionRule(new int[] {PSI_ParametrizedCommand2.id, PSI_OpeningBracket.id, PSI_ParametersList.id, PSI_ClosingBracket.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // Same steps as commandWithParamsRule; the rebuilt item then waits for two
            // TextBlocksList arguments under command2BlockRule.
            popItem(stack);
            PSI_ParametersList params = (PSI_ParametersList)popItem(stack);
            popItem(stack);
            PSI_ParametrizedCommand2 command = (PSI_ParametrizedCommand2)stack.itemStack.pop();
            stack.itemStack.push(new PSI_ParametrizedCommand2(command, params));
        }
    };

    
    /** $ TextBlocksList $ -> TextBlocksList */
    public static final ReductionRule mathRule = new ReductionRule(new int[] {PSI_MathModeTag.id, PSI_TextBlocksList.id, PSI_MathModeTag.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            popItem(stack);
            PSI_TextBlocksList list = (PSI_TextBlocksList)popItem(stack);
            popItem(stack);

            PSI_TextBlocksList value;

            // In inline mode the formula's blocks go back unchanged. Otherwise they are gathered
            // into one MathModeBlock wrapped as a single block, giving a one-block closed list
            // that merges with its neighbours as one unit.
            if (stack.inlineMode) {
                value = list;
            } else {
                // newArray and newWrapper read the BOX style after pushMathModeTagAndReduce has
                // already called endLatin.
                MathModeBlock mathBlock = stack.newArray(list.blocks);
                BoxToBlockWrapper wrapper = stack.newWrapper(mathBlock);
                value = new PSI_TextBlocksList(wrapper, false);
            }

            stack.push(value);
        }
    };

    /** TextBlocksList \\ -> ParagraphsList */
    public static final ReductionRule paragraphRule = new ReductionRule(new int[] {PSI_TextBlocksList.id, PSI_ParagraphTag.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            popItem(stack);
            PSI_TextBlocksList list = (PSI_TextBlocksList)popItem(stack);

            // Each \\ that follows text closes one paragraph styled with the current PARAGRAPH
            // format; paragraphsMergeRule later joins the one-paragraph lists.
            Paragraph paragraph = new Paragraph(list.blocks);
            paragraph.applyFormat(stack.styleFor(BlockType.PARAGRAPH), false);

            stack.push(new PSI_ParagraphsList(paragraph));
        }
    };

    /** \\ \\ -> \\ */
    public static final ReductionRule doubleParagraphTagRule = new ReductionRule(new int[] {PSI_ParagraphTag.id, PSI_ParagraphTag.id}) { 
        // Collapses a run of \\ tags: the upper tag is popped and the lower one stays, so three
        // tags in a row end as one.
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // drop one \\
            popItem(stack);
        }
    };

    /** { \\ } -> NONE */
    public static final ReductionRule braceParagraphRule = new ReductionRule(new int[] {PSI_OpeningBrace.id, PSI_ParagraphTag.id, PSI_ClosingBrace.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // Matches a paragraph tag whose group held no text, for example pushAlignedBrace
            // followed directly by pushParagraphTag. All three items are dropped and no paragraph
            // is made.
            popItem(stack);
            popItem(stack);
            popItem(stack);
        }
    };

    /** ParagraphsList ParagraphsList -> ParagraphsList */
    public static final ReductionRule paragraphsMergeRule = new ReductionRule(new int[] {PSI_ParagraphsList.id, PSI_ParagraphsList.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // left is the upper item, so constructing with (right, left) keeps paragraphs in input
            // order, lower list first. The bookkeeping is the same as in groupRule.
            PSI_ParagraphsList left = (PSI_ParagraphsList)stack.itemStack.pop();
            PSI_ParagraphsList right = (PSI_ParagraphsList)stack.itemStack.pop();

            stack.reductionStack.pop();
            stack.itemIds.remove(stack.itemStack.size() + 1);

            stack.itemStack.push(new PSI_ParagraphsList(right, left));
        }
    };

    /** ParagraphsList \\ -> ParagraphsList */
    public static final ReductionRule paragraphsAppendRule = new ReductionRule(new int[] {PSI_ParagraphsList.id, PSI_ParagraphTag.id}) { 
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // A \\ after finished paragraphs adds nothing; only the tag is removed.
            popItem(stack);
        }
    };

    /** { TextBlocksList } -> TextBlocksList, closed = false */
    public static final ReductionRule braceBlocksRule = new ReductionRule(new int[] {PSI_OpeningBrace.id, PSI_TextBlocksList.id, PSI_ClosingBrace.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            popItem(stack);
            PSI_TextBlocksList list = (PSI_TextBlocksList)popItem(stack);
            popItem(stack);
            // The rebuilt list is marked not closed. groupRule therefore will not append it to the
            // list below it, and applyIndex treats all its blocks as the base instead of only the
            // last one.
            stack.push(new PSI_TextBlocksList(list.blocks, false));
        }
    };

    /** { ParagraphsList } -> ParagraphsList */
    public static final ReductionRule braceParagraphsRule = new ReductionRule(new int[] {PSI_OpeningBrace.id, PSI_ParagraphsList.id, PSI_ClosingBrace.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            popItem(stack);
            // The paragraphs list itself is pushed back unchanged, so it may merge with a
            // ParagraphsList below.
            ParseStackItem item = popItem(stack);
            popItem(stack);
            stack.push(item);
        }
    };

    /** { } -> empty TextBlocksList, closed = true */
    public static final ReductionRule emptyBracesRule = new ReductionRule(new int[] {PSI_OpeningBrace.id, PSI_ClosingBrace.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            popItem(stack);
            popItem(stack);

            // {} becomes one empty, implicit TextBlock rather than an empty list; the merge
            // constructor reads the first and last blocks of both lists, so lists are kept
            // non-empty. applyIndex treats this single empty text as no index, so x^{} leaves x
            // alone. The style is read after pushClosingBrace has popped the group, so it is the
            // surrounding group's style.
            TextBlock block = new TextBlock("");
            block.applyFormat(stack.styleFor(BlockType.ALPHANUMERIC), 0, block.length());
            stack.push(new PSI_TextBlocksList(block, true));
        }
    };

    /** ParametrizedCommand1 TextBlocksList -> handled by commandHandler */
    public static final ReductionRule commandBlockRule = new ReductionRule(new int[] {PSI_ParametrizedCommand1.id, PSI_TextBlocksList.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // Pops the argument and then the command. The handler receives the command's merged
            // parameters and the argument's blocks, plus this stack for its output.
            PSI_TextBlocksList list = (PSI_TextBlocksList)popItem(stack);
            PSI_ParametrizedCommand commandDescriptor = (PSI_ParametrizedCommand)popItem(stack);
            stack.commandHandler.handle(stack, commandDescriptor.command, commandDescriptor.parameters, list.blocks);
        }
    };

    /** ParametrizedCommand2 TextBlocksList TextBlocksList -> handled by commandHandler */
    public static final ReductionRule command2BlockRule = new ReductionRule(new int[] {PSI_ParametrizedCommand2.id, PSI_TextBlocksList.id, PSI_TextBlocksList.id}) {
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // right is the upper, second argument and left the first; the handler gets them in
            // source order.
            PSI_TextBlocksList right = (PSI_TextBlocksList)popItem(stack);
            PSI_TextBlocksList left = (PSI_TextBlocksList)popItem(stack);
            PSI_ParametrizedCommand commandDescriptor = (PSI_ParametrizedCommand)popItem(stack);
            stack.commandHandler.handle(stack, commandDescriptor.command, commandDescriptor.parameters, left.blocks, right.blocks);
        }
    };

    /** LeftBracket TextBlocksList RightBracket -> bracketed TextBlocksList */
    public static final ReductionRule bracketRule = new ReductionRule(new int[] {PSI_LeftBracket.id, PSI_TextBlocksList.id, PSI_RightBracket.id}) { 
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            PSI_RightBracket right = (PSI_RightBracket)popItem(stack);
            PSI_TextBlocksList list = (PSI_TextBlocksList)popItem(stack);
            PSI_LeftBracket left = (PSI_LeftBracket)popItem(stack);

            // The bracket symbols travel as a BracketsDecorator2 format applied on top of the
            // ALPHANUMERIC style. The decorated group is then wrapped into one block of a closed
            // list.
            BracketsDecorator2 decorator2 = new BracketsDecorator2();
            decorator2.setLeftSymbol(left.symbol);
            decorator2.setRightSymbol(right.symbol);

            BracketsDecorator decorator = new BracketsDecorator(list.blocks);
            decorator.applyFormat(stack.styleFor(BlockType.ALPHANUMERIC), false);
            decorator.applyFormat(decorator2, false);

            stack.push(new PSI_TextBlocksList(stack.newWrapper(decorator), false));
        }
    };

    /** Script _^ Script -> script */
    public static final ReductionRule indexRule = new ReductionRule(new int[] {PSI_TextBlocksList.id, PSI_Index.id, PSI_TextBlocksList.id}) { 
        @Override
        void apply(TeXParseStack stack) throws TeXParseException {
            // The upper list is the index and the lower one the base; applyIndex takes (index,
            // body), hence right is passed before left.
            PSI_TextBlocksList right = (PSI_TextBlocksList)popItem(stack);
            PSI_Index index  = (PSI_Index)popItem(stack);
            PSI_TextBlocksList left  = (PSI_TextBlocksList)popItem(stack);

            applyIndex(stack, index.location, right, left);
        }
    };


    /**
     * inlineMode only affects mathRule.
     */
    public TeXParseStack(boolean inlineMode) {
        this.inlineMode = inlineMode;
    }

    /** 
     * Pushes parse item on stack.
     * Applies all suitable reductions if possible.
     */
    public void push(ParseStackItem item) throws TeXParseException {
        pushItem(item, true);
    }

    /**
     * Looks up the item's class id, then appends to all three stacks; rulesByFirstId gives an
     * empty list for ids that start no rule. With reduce false, the caller decides when to reduce,
     * for example after changing formatter state.
     */
    private void pushItem(ParseStackItem item, boolean reduce) throws TeXParseException {
        int cls = ParseStackItem.idOf(item.getClass());
        itemIds.add(cls);

        itemStack.push(item);

        reductionStack.push(ReductionRule.rulesByFirstId.get(cls));

        if (reduce) {
            reduce();
        }
    }

    /**
     * No rule ends with {, so reducing here would find nothing. A new formatter group starts for
     * the content that follows.
     */
    public void pushOpeningBrace() throws TeXParseException {
        pushItem(new PSI_OpeningBrace(), false);
        formatter.pushGroup();
    }

    /**
     * The group is popped before reduce, so blocks built by the reductions, such as
     * emptyBracesRule's empty text, use the enclosing group's style.
     */
    public void pushClosingBrace() throws TeXParseException {
        pushItem(new PSI_ClosingBrace(), false);
        formatter.popGroup();

        reduce();
    }

    /**
     * Opens a brace item like pushOpeningBrace but starts an alignment instead of a format group;
     * pushParagraphTag later supplies the matching }.
     */
    public void pushAlignedBrace(AlignmentFormat.Alignment alignment) throws TeXParseException {
        pushItem(new PSI_OpeningBrace(), false);
        formatter.pushAlignment(alignment);
    }

    /**
     * The tag is pushed and reduced first, so TextBlocksList \\ becomes a paragraph while the
     * brace is still open. Then a } is added without reduction, the alignment ends, and reduce can
     * fold { ParagraphsList } or { \\ }. Example: { text \\ becomes { ParagraphsList }, then
     * ParagraphsList.
     */
    public void pushParagraphTag() throws TeXParseException {
        push(new PSI_ParagraphTag());

        pushItem(new PSI_ClosingBrace(), false);
        formatter.endAlignment();

        reduce();
    }

    /**
     * Used for an opening $. No reduction runs, so this tag cannot complete mathRule together with
     * items below it, and beginLatin is called before the formula's content arrives.
     */
    public void pushMathModeTag() throws TeXParseException {
        pushItem(new PSI_MathModeTag(), false);
        formatter.beginLatin();
    }

    /**
     * Used for a closing $. endLatin runs before reduce, so mathRule builds its blocks from the
     * formatter state after endLatin.
     */
    public void pushMathModeTagAndReduce() throws TeXParseException {
        pushItem(new PSI_MathModeTag(), false);
        formatter.endLatin();

        reduce();
    }

    /**
     * True while a $ read before is not closed yet: the commands being reduced stand in a formula.
     */
    public boolean isInMathMode() {
        // Example: with items $ x there is one tag, which is odd, so the result is true. Once
        // mathRule has reduced $ x $, no tags remain.
        int tags = 0;
        for (Object item : itemStack) {
            if (item instanceof PSI_MathModeTag) {
                tags++;
            }
        }
        return 1 == tags % 2;
    }

    public void defineCommand(String name, int numParams, String definition) {
        // Registers a template built from the parameter count and definition under name in
        // commandHandler, for later command lookups.
        commandHandler.register(name, CommandTable.createTemplate(numParams, definition));
    }

    public SimpleFormat styleFor(BlockType blockType) {
        // The new* factories copy this format's values, so a block's style is fixed at the moment
        // it is built, not when it is reduced later.
        return formatter.getCurrent(blockType);
    }

    public List resultBlocks() throws TeXParseException {
        // Succeeds only when the input reduced to one TextBlocksList. Leftovers such as an
        // unmatched { leave several items, and a lone non-list item such as an unused command also
        // throws.
        if (1 != itemStack.size()) {
            throw UnreduceableInputException.forStack(itemStack);
        }

        final ParseStackItem item = (ParseStackItem)itemStack.get(0);
        if (!(item instanceof PSI_TextBlocksList)) {
            throw UnreduceableInputException.forStack(itemStack);
        }

        return ((PSI_TextBlocksList)item).blocks;
    }

    public List resultParagraphs() throws TeXParseException {
        // Needs exactly one item left, which must be a ParagraphsList or a lone \\ tag.
        if (1 != itemStack.size()) {
            throw UnreduceableInputException.forStack(itemStack);
        }

        final ParseStackItem item = (ParseStackItem)itemStack.get(0);
        if (item instanceof PSI_ParagraphTag) { // '\\' means empty paragraphs list
            return Collections.EMPTY_LIST;
        }
        
        if (!(item instanceof PSI_ParagraphsList)) {
            throw UnreduceableInputException.forStack(itemStack);
        }

        return ((PSI_ParagraphsList)item).paragraphs;
    }

    public TextBlock newText(String s) {
        // The block type comes from TeXBlocks.blockTypeFor(s), so the string itself decides which
        // of the formatter's formats is copied.
        TextBlock tb = new TextBlock(s);
        tb.getFormat().copyValuesFrom(styleFor(TeXBlocks.blockTypeFor(s)));
        return tb;
    }

    /**
     * Words, symbols and images copy the ALPHANUMERIC style; boxes, fractions, decorators, arrays
     * and wrappers copy the BOX style.
     */
    public RefBlock newWord(String ref) {
        RefBlock rb = new RefBlock(ref);
        rb.getFormat().copyValuesFrom(styleFor(BlockType.ALPHANUMERIC));
        return rb;
    }

    public SymbBlock newSymbol(String ref) {
        SymbBlock sb = new SymbBlock(ref);
        sb.getFormat().copyValuesFrom(styleFor(BlockType.ALPHANUMERIC));
        return sb;
    }

    public ImageBlock newImage(String ref) {
        ImageBlock ib = new ImageBlock(ref);
        ib.getFormat().copyValuesFrom(styleFor(BlockType.ALPHANUMERIC));
        return ib;
    }

    public HorizontalBlock newBox(List blocks, boolean resizable) {
        HorizontalBlock b = new HorizontalBlock(blocks, resizable);
        b.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return b;
    }

    /**
     * Wraps one block into a one-element list; applyIndex uses it for a lone base block or a lone
     * index block.
     */
    public HorizontalBlock newSingleBox(Block block, boolean resizable) {
        return newBox(Collections.singletonList(block), resizable);
    }

    public VBox newVerticalBox(List blocks, boolean resizable) {
        VBox vb = new VBox(blocks, resizable);
        vb.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return vb;
    }

    public Fraction newPair(List leftBlocks, List rightBlocks) {
        Fraction p = new Fraction(leftBlocks, rightBlocks);
        p.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return p;
    }

    public SqrtDecorator newDecorated(List blocks) {
        SqrtDecorator d = new SqrtDecorator(blocks);
        d.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return d;
    }

    public OverUnderDecorator newGroup(List blocks) {
        OverUnderDecorator d = new OverUnderDecorator(blocks);
        d.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return d;
    }

    public MathModeBlock newArray(List blocks) {
        MathModeBlock array = new MathModeBlock(blocks);
        array.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return array;
    }

    /**
     * Turns a container into a single Block so it can sit inside a TextBlocksList; the math,
     * bracket and index rules all go through it.
     */
    public BoxToBlockWrapper newWrapper(BlockContainer container) {
        BoxToBlockWrapper bw = new BoxToBlockWrapper(container);
        bw.getFormat().copyValuesFrom(styleFor(BlockType.BOX));
        return bw;
    }


    /**
     * Tries rule lengths from 1 up to the longest pattern, each time checking only the rules
     * listed for the item ruleLength places below the top, so a shorter rule at the top wins over
     * a longer one. Example: with a ^ b on top, lengths 1 and 2 find nothing, and length 3 finds
     * indexRule in a's list. After a rule applies, reduce starts over recursively and returns, so
     * it stops once no rule matches.
     */
    private void reduce() throws TeXParseException {
        int size = itemStack.size();

        for (int ruleLength = 1; ruleLength <= ReductionRule.maxRuleLength && ruleLength <= size; ruleLength++) {

            // only rules with the same first item are applicable
            List reductionBag = (List)reductionStack.get(size - ruleLength);

            for (Iterator i = reductionBag.iterator(); i.hasNext(); ) {
                ReductionRule rule = (ReductionRule)i.next();

                // The length check ties each rule to the one position where its first item lines
                // up; matches then compares all of its ids.
                if (ruleLength == rule.pattern.length && rule.matches(this)) {
                    rule.apply(this);
                    reduce();
                    return;
                }
            }
        }
    }

    /** builds an indexed expression from the body and the index lists */
    private static void applyIndex(TeXParseStack stack, IndexLocation loc, PSI_TextBlocksList index, PSI_TextBlocksList body) throws TeXParseException {
        // An index that is a single empty TextBlock, as produced by {}, attaches nothing. The body
        // comes back as a closed list and no IndexedExpression is built.
        if (1 == index.blocks.size()) {
            Block firstBlock = (Block)index.blocks.get(0);
            if (firstBlock instanceof TextBlock && 0 == ((TextBlock)firstBlock).getString().length()) {
                stack.push(new PSI_TextBlocksList(body.blocks, true));
                return;
            }
        }

        // a base that is already an indexed expression gets the new index added to it

        HorizontalBlock low;
        Block highBlock;

        if (body.closed) { // only the last block of the body gets the index
            // The last block is removed from body.blocks itself, and the shortened body is pushed
            // back before the indexed block so that groupRule can rejoin them. Example: body [A,
            // B] with index 2 ends as [A] followed by [B indexed by 2].
            highBlock = (Block)body.blocks.remove(body.blocks.size() - 1);

            if (!body.blocks.isEmpty()) {
                // blocks before the base go back on the stack
                stack.push(body);
            }

            low = stack.newSingleBox(highBlock, true);
        } else {
            // An unclosed body, for example one from braces, becomes the base as a whole.
            low = stack.newBox(body.blocks, true);
            highBlock = null;
        }

        HorizontalBlock box;
        // Several index blocks get a new resizable box. A single block that wraps a
        // HorizontalBlock is unwrapped and its box reused after clearContainer rather than being
        // nested in another box; any other single block gets a new box.
        if (1 != index.blocks.size()) {
            box = stack.newBox(index.blocks, true);
        } else {
            Block block = (Block)index.blocks.get(0);
            if (block instanceof BoxToBlockWrapper && ((BoxToBlockWrapper)block).getStructure() instanceof HorizontalBlock) {
                box = (HorizontalBlock)((BoxToBlockWrapper)block).getStructure();
                box.clearContainer();
            } else {
                box = stack.newSingleBox(block, true);
            }
        }

        // Applied to every index box, new or reused, before it joins the expression.
        FormatUtils.shrinkScriptStyle(box);

        IndexedExpression block;
        // Only a closed body's last block can extend an existing IndexedExpression, for example
        // x_1 followed by ^2. For an unclosed body highBlock is null and the instanceof test
        // fails.
        if (highBlock instanceof BoxToBlockWrapper &&
                ((BoxToBlockWrapper)highBlock).getStructure() instanceof IndexedExpression) {
            IndexedExpression oldExp = (IndexedExpression)((BoxToBlockWrapper)highBlock).getStructure();
            block = new IndexedExpression(oldExp, loc, box);
        } else {
            block = new IndexedExpression(low, loc, box);
        }

        // The result is a one-block closed list with implicit false, so it can merge with its
        // neighbours or be indexed again.
        stack.push(new PSI_TextBlocksList(stack.newWrapper(block), false));
    }

    /**
     * Each rule registers itself under its first id in its constructor, so all rules exist once
     * TeXParseStack's static fields are initialized. apply must leave the three stacks in step,
     * usually through popItem and push.
     */
    private static abstract class ReductionRule {
        // rules by id of their first pattern item; unknown ids give an empty list
        private static final Map rulesByFirstId = new HashMap() {
            @Override
            public List get(Object key) {
                if (containsKey(key)) {
                    return (List)super.get(key);
                }
                return Collections.EMPTY_LIST;
            }
        };

        // i-th pattern item id
        final int pattern[];

        /**
         * Longest pattern registered so far; reduce never looks deeper than this. With the rules
         * here it reaches 4, from the two command-with-parameters rules.
         */
        static int maxRuleLength = 0;

        /**
         * Appends the rule to the list for its first id. Rules sharing a first id are tried in
         * registration order, which is the textual order of the static fields.
         */
        ReductionRule(int[] pattern) {
            this.pattern = pattern;

            if (!rulesByFirstId.containsKey(pattern[0])) {
                rulesByFirstId.put(pattern[0], new ArrayList());
            }

            ((List)rulesByFirstId.get(pattern[0])).add(this);

            if (pattern.length > maxRuleLength) {
                maxRuleLength = pattern.length;
            }
        }

        boolean matches(TeXParseStack stack) {
            // Compares the last pattern.length ids, so the stack must hold at least that many
            // items; reduce ensures this through ruleLength <= size.
            int itemStackSize  = stack.itemStack.size();

            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i] != stack.itemIds.get(itemStackSize - pattern.length + i)) {
                    return false;
                }
            }

            return true;
        }

        abstract void apply(TeXParseStack stack) throws TeXParseException;

        protected ParseStackItem popItem(TeXParseStack stack) {
            // Pops all three stacks in step: after reductionStack.pop, its size equals the index
            // of the top id in itemIds.
            stack.reductionStack.pop();
            stack.itemIds.remove(stack.reductionStack.size());
            return (ParseStackItem)stack.itemStack.pop();
        }
    }

    /**
     * Gives each subclass a distinct int id when its static id field is initialized. Ids follow
     * the order in which the classes are first initialized, not declaration order, and only need
     * to differ.
     */
    public static abstract class ParseStackItem {
        private static int nextId = 0;
        private static final Map idsByClass = new HashMap();

        ParseStackItem() {}

        static int registerId(Class cls) {
            int id = nextId++;
            idsByClass.put(cls, id);
            return id;
        }

        static int idOf(Class cls) {
            // Unboxes the registered id; for a class that never called registerId the map yields
            // null, which throws a NullPointerException. Each concrete item class here registers
            // through its id field, which creating an instance initializes.
            return (Integer)idsByClass.get(cls);
        }
    }


    public static class PSI_OpeningBrace extends ParseStackItem {
        static final int id = registerId(PSI_OpeningBrace.class);
    }

    public static class PSI_ClosingBrace extends ParseStackItem {
        static final int id = registerId(PSI_ClosingBrace.class);
    }

    public static class PSI_OpeningBracket extends ParseStackItem {
        static final int id = registerId(PSI_OpeningBracket.class);
    }

    public static class PSI_ClosingBracket extends ParseStackItem {
        static final int id = registerId(PSI_ClosingBracket.class);
    }

    public static class PSI_MathModeTag extends ParseStackItem {
        static final int id = registerId(PSI_MathModeTag.class);
    }

    public static class PSI_ParagraphTag extends ParseStackItem {
        static final int id = registerId(PSI_ParagraphTag.class);
    }


    public static class PSI_ParameterValue extends ParseStackItem {
        static final int id = registerId(PSI_ParameterValue.class);
        final String value;
        public PSI_ParameterValue(String value) { this.value = value; }
    }

    public static class PSI_ParameterName extends ParseStackItem {
        static final int id = registerId(PSI_ParameterName.class);
        final String name;
        public PSI_ParameterName(String name) { this.name = name; }
    }

    public static class PSI_ParametersList extends ParseStackItem {
        static final int id = registerId(PSI_ParametersList.class);
        final Map parameters;

        public PSI_ParametersList() { parameters = new HashMap(); }

        public PSI_ParametersList(String name, String value) {
            parameters = new HashMap();
            parameters.put(name, value);
        }

        /**
         * Copies left, then right, so right's value wins for a name present in both.
         */
        PSI_ParametersList(PSI_ParametersList left, PSI_ParametersList right) {
            parameters = new HashMap(left.parameters.size() + right.parameters.size());
            parameters.putAll(left.parameters);
            parameters.putAll(right.parameters);
        }
    }


    public static class PSI_ParagraphsList extends ParseStackItem {
        final static int id = registerId(PSI_ParagraphsList.class);
        final List paragraphs;

        public PSI_ParagraphsList(Paragraph paragraph) {
            paragraphs = new ArrayList(1);
            paragraphs.add(paragraph);
        }

        /**
         * Keeps left's paragraphs before right's.
         */
        public PSI_ParagraphsList(PSI_ParagraphsList left, PSI_ParagraphsList right) {
            paragraphs = new ArrayList(left.paragraphs.size() + right.paragraphs.size());
            paragraphs.addAll(left.paragraphs);
            paragraphs.addAll(right.paragraphs);
        }
    }


    /** list of block elements what appear between {...} */
    public static class PSI_TextBlocksList extends ParseStackItem {
        final static int id = registerId(PSI_TextBlocksList.class);

        final List blocks;
        /**
         * When true, an index attaches to the last block only, and groupRule may append this list
         * to the one below it; braceBlocksRule produces false.
         */
        final boolean closed;
        /**
         * Set only through the single-block constructor; canMerge requires it on the right list
         * before joining text.
         */
        final boolean implicit;

        /**
         * Single-block lists are always closed; the caller chooses implicit, for example true for
         * emptyBracesRule's empty text.
         */
        public PSI_TextBlocksList(Block block, boolean implicit) {
            blocks = new ArrayList(1);
            blocks.add(block);

            this.closed = true;
            this.implicit = implicit;
        }

        /**
         * Copies the given list, so later changes to the source list do not reach this item.
         */
        public PSI_TextBlocksList(List blocks, boolean closed) {
            this.blocks = new ArrayList(blocks);
            this.closed = closed;
            this.implicit = false;
        }

        /**
         * Joins two lists, each needing at least one block, since left's last and right's first
         * blocks are read. Adjacent text may fuse into one TextBlock, and two adjacent non-text
         * blocks get a Placeholder between them styled like the left block, for example wrapper
         * and wrapper give [wrapper, placeholder, wrapper].
         */
        PSI_TextBlocksList(PSI_TextBlocksList left, PSI_TextBlocksList right) {
            blocks = new ArrayList(left.blocks.size() + right.blocks.size());
            Block leftBlock = (Block)left.blocks.get(left.blocks.size() - 1);
            Block rightBlock = (Block)right.blocks.get(0);

            if (canMerge(right, leftBlock, rightBlock)) {
                TextBlock leftText = (TextBlock)leftBlock;
                TextBlock rightText = (TextBlock)rightBlock;

                TextBlock merged = new TextBlock(leftText.getString() + rightText.getString());
                merged.applyFormat(leftText.getFormat(), 0, merged.length());

                // Removes the block from left's own list; groupRule discards left afterwards.
                left.blocks.remove(left.blocks.size() - 1);
                blocks.addAll(left.blocks);

                blocks.add(merged);
            } else {
                blocks.addAll(left.blocks);

                if (!(rightBlock instanceof TextBlock) && !(leftBlock instanceof TextBlock)) {
                    Placeholder ph = new Placeholder();
                    ph.getFormat().copyValuesFrom(leftBlock.getFormat());
                    blocks.add(ph);
                }

                blocks.addAll(right.blocks);
            }
            
            // The joined list keeps the lower list's closed flag, so a braced group followed by
            // text stays unclosed.
            closed = left.closed;
            implicit = false;
        }

        private boolean canMerge(PSI_TextBlocksList right, Block leftBlock, Block rightBlock) {
            // Merges only an implicit one-block right list. Both blocks must be exactly TextBlock
            // or Placeholder, since the getClass comparison excludes subclasses, and their formats
            // must be equal.
            if (right.implicit && 1 == right.blocks.size() &&
                    (rightBlock.getClass() == TextBlock.class || rightBlock.getClass() == Placeholder.class) &&
                    (leftBlock .getClass() == TextBlock.class || leftBlock .getClass() == Placeholder.class))
            {
                return rightBlock.getFormat().equals(leftBlock.getFormat());
            }

            return false;
        }
    }

    public static class PSI_Index extends ParseStackItem {
        final static int id = registerId(PSI_Index.class);
        final IndexLocation location;

        public PSI_Index(IndexLocation location) {
            this.location = location;
        }
    }

    public static class PSI_Limits extends ParseStackItem {
        final static int id = registerId(PSI_Limits.class);
    }

    public static class PSI_Nolimits extends ParseStackItem {
        final static int id = registerId(PSI_Nolimits.class);
    }

    /**
     * Base of the command items, holding the name and parameters. The subclasses differ only in
     * id, which selects the consuming rule: none, one or two argument lists.
     */
    private static abstract class PSI_ParametrizedCommand extends ParseStackItem {
        final String command;
        final Map parameters;

        public PSI_ParametrizedCommand(String s) {
            command = s;
            parameters = Collections.EMPTY_MAP;
        }

        /**
         * Builds a new map rather than adding to base.parameters, which may be the shared
         * immutable empty map; the additional entries override base ones.
         */
        PSI_ParametrizedCommand(PSI_ParametrizedCommand base, PSI_ParametersList additional) {
            command = base.command;
            parameters = new HashMap(base.parameters.size() + additional.parameters.size());
            parameters.putAll(base.parameters);
            parameters.putAll(additional.parameters);
        }
    }

    public static class PSI_ParametrizedCommand0 extends PSI_ParametrizedCommand {
        static final int id = registerId(PSI_ParametrizedCommand0.class);
        public PSI_ParametrizedCommand0(String s) { super(s); }
    }

    public static class PSI_ParametrizedCommand1 extends PSI_ParametrizedCommand {
        static final int id = registerId(PSI_ParametrizedCommand1.class);
        public PSI_ParametrizedCommand1(String s) { super(s); }
        PSI_ParametrizedCommand1(PSI_ParametrizedCommand1 base, PSI_ParametersList additional) { super(base, additional); }
    }

    public static class PSI_ParametrizedCommand2 extends PSI_ParametrizedCommand {
        static final int id = registerId(PSI_ParametrizedCommand2.class);
        public PSI_ParametrizedCommand2(String s) { super(s); }
        PSI_ParametrizedCommand2(PSI_ParametrizedCommand2 base, PSI_ParametersList additional) { super(base, additional); }
    }

    public static class PSI_LeftBracket extends ParseStackItem {
        static final int id = registerId(PSI_LeftBracket.class);
        final String symbol;
        /**
         * bracketRule passes this symbol to BracketsDecorator2 as the left symbol.
         */
        public PSI_LeftBracket(String symbol) { this.symbol = symbol; }
    }

    public static class PSI_RightBracket extends ParseStackItem {
        static final int id = registerId(PSI_RightBracket.class);
        final String symbol;
        public PSI_RightBracket(String symbol) { this.symbol = symbol; }
    }
}
