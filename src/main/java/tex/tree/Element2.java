/*
 * Common contract of tree nodes: length, container link, root, format, start and end cursors, a
 * view per render target and change listeners. It also holds two mutable value types for points
 * and sizes.
 */
package tex.tree;

import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.Format2;

public interface Element2 {
	public static class Point2 {
		public float x, y;

		public Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public String toString() {
			return "("+x+", "+y+")";
		}
	}

	/**
	 * Plain mutable size record; toString shows width, height and ascent but leaves out descent.
	 */
	public static class Metrics {
		public float width;
		public float height;
		public float ascent;
		public float descent;

		public Metrics(float width, float height, float ascent, float descent) {
			this.width = width;
			this.height = height;
			this.ascent = ascent;
			this.descent = descent;
		}

		@Override
		public String toString() {
			return "("+width+", "+height+"/"+ascent+")";
		}
	}

	int length();

	void setContainer(Container2 container);

	void clearContainer();

	Container2 getContainer();

	TextDocument getRoot();

	Format2 getFormat();

	TextCursor getStartPosition();

	TextCursor getEndPosition();

	View2 getView(RenderTarget target);

	void addChangeListener(ChangeListener listener);
}
