/*
 * Declares one callback per kind of TeX tree element, reached by double dispatch: an element's
 * accept calls the callback for its kind, and that callback may hand the visitor on to the
 * element's children. Adapter supplies a full default walk in which the five leaf kinds do nothing
 * and every container recurses through visitChildren, so a subclass overrides only the kinds it
 * handles. DefaultVisitor adds nothing to Adapter.
 */
package tex;

import java.util.Iterator;

import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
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

/**
 * One callback per kind of element of a TeX document tree; each element calls the one for its kind
 * from accept.
 */
public interface Visitor {
	void text(TextBlock item);

	void reference(RefBlock item);

	void symbol(SymbBlock item);

	void image(ImageBlock item);

	void placeholder(Placeholder item);

	void hbox(HorizontalBlock item);

	void vbox(VBox item);

	void frac(Fraction item);

	void brackets(BracketsDecorator item);

	void sqrt(SqrtDecorator item);

	void overUnder(OverUnderDecorator item);

	void indexedExpression(IndexedExpression item);

	void matrix(MatrixBlock item);

	void mathmode(MathModeBlock item);

	void paragraph(Paragraph item);

	/**
	 * FormulaBox.accept lands here rather than in vbox, although FormulaBox is a VBox, so a walk
	 * of a whole document enters through this callback.
	 */
	void toplevelFrame(FormulaBox item);

	/**
	 * Leaves do nothing; every container hands the visitor on to each of its children in order,
	 * so subclasses pick the kinds of leaves (or containers) they care about.
	 */
	public static class Adapter implements Visitor {
		public void text(TextBlock item) {
		}

		public void reference(RefBlock item) {
		}

		public void symbol(SymbBlock item) {
		}

		public void image(ImageBlock item) {
		}

		public void placeholder(Placeholder item) {
		}

		/**
		 * Each child's accept calls back into this same visitor, so the walk is depth-first in the
		 * container's iterator order and recurses as deep as the tree; every child the iterator
		 * yields must be a TexComponent, or the cast throws ClassCastException.
		 */
		protected void visitChildren(TexComponent container) {
			for (Iterator i = container.iterator(); i.hasNext();) {
				((TexComponent) i.next()).accept(this);
			}
		}

		/**
		 * An override of a container callback that still wants the container's contents must call
		 * visitChildren itself; otherwise the walk stops at that container.
		 */
		public void hbox(HorizontalBlock item) {
			visitChildren(item);
		}

		public void vbox(VBox item) {
			visitChildren(item);
		}

		public void frac(Fraction item) {
			visitChildren(item);
		}

		public void brackets(BracketsDecorator item) {
			visitChildren(item);
		}

		public void sqrt(SqrtDecorator item) {
			visitChildren(item);
		}

		public void overUnder(OverUnderDecorator item) {
			visitChildren(item);
		}

		public void indexedExpression(IndexedExpression item) {
			visitChildren(item);
		}

		public void matrix(MatrixBlock item) {
			visitChildren(item);
		}

		public void mathmode(MathModeBlock item) {
			visitChildren(item);
		}

		public void paragraph(Paragraph item) {
			visitChildren(item);
		}

		public void toplevelFrame(FormulaBox item) {
			visitChildren(item);
		}
	}

	/** The same walk under its other name. */
	public static class DefaultVisitor extends Adapter {
	}
}
