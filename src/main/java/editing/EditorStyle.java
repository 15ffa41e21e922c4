package editing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.border.Border;

import rus.sketchpad.view.TextMode;

/**
 * How an inline text editor looks: the text mode it edits and the font, colours, border and
 * margin of the object it edits.
 */
public interface EditorStyle {
	/**
	 * Text mode of the edited object; the other getters give its look.
	 */
	TextMode getTextMode();

	Font getFont();

	Color getColor();

	Color getBackgroundColor();

	Border getBorder();

	Insets getMargin();
}
