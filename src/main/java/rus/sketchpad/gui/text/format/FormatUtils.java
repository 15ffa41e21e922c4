/*
 * Static helpers that work on the formula tree. The mark methods set one named parameter on
 * containers or block ranges. shrinkScriptStyle moves elements one script level down.
 * computeFormats walks the tree and gives each element a format holding only what its parent and
 * the current TeX group do not already imply. A FormatGroupStack tracks that group state while the
 * walk descends. fireChanged notifies each element's view for a given render target.
 */
package rus.sketchpad.gui.text.format;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.FormatGroupStack;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.FormatGroupStack.GroupsStackUnderflow;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXBlocks;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXBlocks.BlockType;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.MatrixBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.VBox;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.OverUnderDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtDecorator;

import tex.Element2;
import tex.FormulaBox;
import tex.Visitor;

import tex.tree.Block;
import tex.tree.Container2;

public class FormatUtils {
  
  public static void markItem(
          Container2 item, String feature, String value, boolean recursively) {
    // Wraps the single item in a one-element list and reuses markItems.
    markItems(Collections.singletonList(item), feature, value, recursively);
  }

  public static void markRanges(List rangesList, String feature, String value) {
    // One SimpleFormat with only the named parameter set is shared by every range in the list.
    SimpleFormat f = new SimpleFormat();
    f.setParameterByName(feature, value);
    for (Iterator iter = rangesList.iterator(); iter.hasNext(); ) {
      Block range = (Block)iter.next();
      // Applies the format across the whole range, from 0 to its length.
      range.applyFormat(f, 0, range.length());
    }
  }
  
  public static void markItems(
          List itemsList, String feature, String value, boolean recursively) {
    SimpleFormat f = new SimpleFormat();
    f.setParameterByName(feature, value);
    for (Iterator iter = itemsList.iterator(); iter.hasNext(); ) {
      Container2 item = (Container2)iter.next();
      // The recursively flag is passed straight to each container.
      item.applyFormat(f, recursively);
    }
  }
  
  public static void shrinkScriptStyleTimes(Element2 item, int times) {
    // A times of zero or less does nothing. For example, times 2 takes a D element to S.
    for (int n = 0; n < times; n++) {
      shrinkScriptStyle(item);
    }
  }
  
  public static void shrinkScriptStyle(Element2 item) {
    // Text, reference, symbol and placeholder leaves change their own script style. Fraction,
    // brackets, sqrt and over/under nodes change their own and then call super to carry on into
    // their children. ImageBlock has no override here, and every other node kind is left to
    // DefaultVisitor.
    item.accept(new Visitor.DefaultVisitor() {
      public void text(TextBlock item) {
        FontFormat f = item.getFormat();
        // next() stops at SS, so going D, T, S, SS, SS shows that repeated shrinking is safe.
        f.setScriptStyle(f.getScriptStyle().next());
      }
      public void reference(RefBlock item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
      }
      public void symbol(SymbBlock item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
      }
      public void placeholder(Placeholder item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
      }
      public void frac(Fraction item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
        super.frac(item);
      }
      public void brackets(BracketsDecorator item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
        super.brackets(item);
      }
      public void sqrt(SqrtDecorator item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
        super.sqrt(item);
      }
      public void overUnder(OverUnderDecorator item) {
        FontFormat f = item.getFormat();
        f.setScriptStyle(f.getScriptStyle().next());
        super.overUnder(item);
      }
    });
  }
  
  public static Map computeFormats(Element2 formulaBox) {
    final Map formats = new HashMap();
    // The stack starts at the root's script style, so leaves are compared against what that level
    // already implies.
    final FormatGroupStack stack = 
        new FormatGroupStack((ScriptStyle)
            formulaBox.getFormat().getValue(FontFormat.SCRIPT_STYLE));
    formulaBox.accept(new Visitor() {
      // The format shared by all children moves up to the container;
      // each child keeps only what differs from it.
      private void formatContainer(Element2 container, boolean consumeSelf) {
        Format2 f = new SimpleFormat();
        Iterator iter = container.iterator();
        // A container must have at least one child; if it has none, next() throws
        // NoSuchElementException.
        Element2 first = (Element2)iter.next();
        first.accept(this);
        f.copyValuesFrom((Format2)formats.get(first));
        while (iter.hasNext()) {
          Element2 item = (Element2)iter.next();
          item.accept(this);
          f.keepMatching((Format2)formats.get(item));
        }
        if (consumeSelf) {
          // Nodes that consume their own format also narrow f to the values the node itself
          // carries.
          f.keepMatching(container.getFormat());
        }
        // This runs before the children are stripped, so any value cleared here stays on each
        // child rather than being removed as shared.
        prepareFormat(container, f);
        formats.put(container, f);
        // Stripping has to wait until every child has been visited, because f depends on all of
        // them.
        for (Iterator iter2 = container.iterator(); iter2.hasNext(); ) {
          Element2 item = (Element2)iter2.next();
          ((Format2)formats.get(item)).removeMatching(f);
        }
      }
      private void prepareFormat(Element2 item, Format2 f) {
        // For the top frame, font name, font size, background colour and underline are never
        // lifted up; by the step order above they stay on the children.
        if (item instanceof FormulaBox) {
          f.clearValue(FontFormat.FONT_NAME);
          f.clearValue(FontFormat.FONT_SIZE);
          f.clearValue(FontFormat.bgColour);
          f.clearValue(FontFormat.UNDERLINE);
        }
      }
      public void text(TextBlock item) {
        // The format is copied, and values equal to what the current group gives for this string's
        // block type are dropped.
        Format2 f = new SimpleFormat(item.getFormat());
        BlockType blockType = TeXBlocks.getBlockType(item.getString());
        Format2 currentGroup = 
            stack.getCurrent(blockType);
        f.removeMatching(currentGroup);
        formats.put(item, f);
      }
      public void reference(RefBlock item) {
        Format2 f = new SimpleFormat(item.getFormat());
        // Leaves that are not text are always compared against the ALPHANUMERIC group.
        f.removeMatching(stack.getCurrent(TeXBlocks.BlockType.ALPHANUMERIC));
        formats.put(item, f);
      }
      public void symbol(SymbBlock item) {
        Format2 f = new SimpleFormat(item.getFormat());
        f.removeMatching(stack.getCurrent(TeXBlocks.BlockType.ALPHANUMERIC));
        formats.put(item, f);
      }
      public void image(ImageBlock item) {
        Format2 f = new SimpleFormat(item.getFormat());
        f.removeMatching(stack.getCurrent(TeXBlocks.BlockType.ALPHANUMERIC));
        formats.put(item, f);
      }
      public void placeholder(Placeholder item) {
        Format2 f = new SimpleFormat(item.getFormat());
        f.removeMatching(stack.getCurrent(TeXBlocks.BlockType.ALPHANUMERIC));
        formats.put(item, f);
      }
      // Plain boxes, matrices, math mode, paragraphs and the top frame pass false, so they do not
      // narrow f by their own format. Fractions and the three decorators pass true.
      public void hbox(HorizontalBlock item) {
        formatContainer(item, false);
      }
      public void vbox(VBox item) {
        formatContainer(item, false);
      }
      public void frac(Fraction item) {
        formatContainer(item, true);
      }
      public void brackets(BracketsDecorator item) {
        formatContainer(item, true);
      }
      public void sqrt(SqrtDecorator item) {
        formatContainer(item, true);
      }
      public void overUnder(OverUnderDecorator item) {
        formatContainer(item, true);
      }
      public void indexedExpression(IndexedExpression item) {
        BlockContainer baseBlock = item.getBaseBlock();
        // The base is visited before the group is pushed, so it is measured at the outer script
        // level. f starts as a copy of the base's result.
        baseBlock.accept(this);
        Format2 f = new SimpleFormat((Format2)formats.get(baseBlock));
        // Indices are formatted one script level down.
        stack.pushGroup();
        // The pushed group's script style is advanced by next(), so corner leaves are compared
        // against the smaller style.
        stack.visitCurrent(new FormatGroupStack.FormatVisitor() {
          public void accept(Format2 format) {
            ScriptStyle current = 
                (ScriptStyle)format.getValue(FontFormat.SCRIPT_STYLE);
            format.setValue(FontFormat.SCRIPT_STYLE, current.next());
          }
        });
        IndexLocation[] locs = IndexLocation.values();
        for (int i = 0; i < locs.length; i++) {
          IndexLocation loc = locs[i];
          BlockContainer cornerBlock = item.getCornerBlock(loc);
          // Absent corners are skipped, so with no corners f is simply the base's format.
          if (null != cornerBlock) {
            cornerBlock.accept(this);
            f.keepMatching((Format2)formats.get(cornerBlock));
          }
        }
        try {
          // This pop matches the push above. An underflow would mean a push and pop mismatch in
          // the walk, so it is rethrown unchecked.
          stack.popGroup();
        } catch (GroupsStackUnderflow ex) {
          throw new RuntimeException(ex);
        }
        prepareFormat(item, f);
        formats.put(item, f);
        // Whatever f now holds is removed from every child the iterator yields, just as
        // formatContainer does.
        for (Iterator iter = item.iterator(); iter.hasNext(); ) {
          Element2 elem = (Element2)iter.next();
          ((Format2)formats.get(elem)).removeMatching(f);
        }
      }
      public void matrix(MatrixBlock item) {
        formatContainer(item, false);
      }
      public void mathmode(MathModeBlock item) {
        // Everything inside math mode is visited between beginLatin and endLatin, so its leaves
        // are compared against that group.
        stack.beginLatin();
        formatContainer(item, false);
        try {
          stack.endLatin();
        } catch (GroupsStackUnderflow ex) {
          throw new RuntimeException(ex);
        }
      }
      public void paragraph(Paragraph item) {
        // The paragraph's alignment stays pushed for exactly the time its children are visited.
        stack.pushAlignment(item.getFormat().getAlignment());
        formatContainer(item, false);
        try {
          stack.endAlignment();
        } catch (GroupsStackUnderflow ex) {
          throw new RuntimeException(ex);
        }
      }
      public void toplevelFrame(FormulaBox item) {
        formatContainer(item, false);
      }
    });
    return formats;
  }
  
  public static void fireChanged(Element2 tree, 
          final RenderTarget renderTarget) {
    // Each visited node fires before its children, so parent views hear of a change before their
    // descendants.
    tree.accept(new Visitor.DefaultVisitor() {
      private void fire(tex.tree.Element2 item) {
        // The view returned for this render target must implement ChangeListener, or this cast
        // throws ClassCastException.
        ChangeListener listener = (ChangeListener)item.getView(renderTarget);
        // A null event is passed, so listeners must not depend on the event argument.
        listener.stateChanged(null);
      }
      public void text(TextBlock item) {
        fire(item);
      }
      public void reference(RefBlock item) {
        fire(item);
      }
      public void symbol(SymbBlock item) {
        fire(item);
      }
      public void image(ImageBlock item) {
        fire(item);
      }
      public void placeholder(Placeholder item) {
        fire(item);
      }
      public void hbox(HorizontalBlock item) {
        fire(item);
        super.hbox(item);
      }
      public void vbox(VBox item) {
        fire(item);
        super.vbox(item);
      }
      public void frac(Fraction item) {
        fire(item);
        super.frac(item);
      }
      public void brackets(BracketsDecorator item) {
        fire(item);
        super.brackets(item);
      }
      public void sqrt(SqrtDecorator item) {
        fire(item);
        super.sqrt(item);
      }
      public void overUnder(OverUnderDecorator item) {
        fire(item);
        super.overUnder(item);
      }
      public void indexedExpression(IndexedExpression item) {
        fire(item);
        super.indexedExpression(item);
      }
      public void matrix(MatrixBlock item) {
        fire(item);
        super.matrix(item);
      }
      public void mathmode(MathModeBlock item) {
        fire(item);
        super.mathmode(item);
      }
      public void paragraph(Paragraph item) {
        fire(item);
        super.paragraph(item);
      }
      public void toplevelFrame(FormulaBox item) {
        fire(item);
        super.toplevelFrame(item);
      }
    });
  }

}
