/*
 * Turns plain label text into a displayed string, and a mnemonic when the text is a single line.
 */
package rus.sketchpad.gui.components;

import javax.swing.JLabel;

/**
 * Label of the forms: a text with several lines is shown as HTML with line breaks, and an
 * ampersand marks the mnemonic character ("&&" stands for a plain ampersand).
 */
public class SmartLabel extends JLabel {

    public SmartLabel() {
        super();
    }

    public SmartLabel(String text) {
        super();
        setText(text);
    }

    public void setText(String text) {
        // Null and text that already starts with <html> go to JLabel as they are, with no
        // ampersand handling and no mnemonic set.
        if (null == text || text.startsWith("<html>")) {
            super.setText(text);
            return;
        }
        StringBuilder sb = new StringBuilder();
        int mnemonicIndex = -1;
        char mnemonic = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // An ampersand at the very end has no following character, so it is appended
            // literally.
            if (ch == '&' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '&') {
                    sb.append('&');
                    ++i;
                    continue;
                }
                // Only the first ampersand before a non-space character marks the mnemonic, and
                // the ampersand itself is dropped. For example "Save &As" gives "Save As" with
                // mnemonic 'A' at index 5. A later "&x", or "& " before a space, stays as literal
                // text.
                if (mnemonicIndex < 0 && next != ' ') {
                    mnemonicIndex = sb.length();
                    mnemonic = next;
                    continue;
                }
            }
            sb.append(ch);
        }
        String plain = sb.toString();
        // Multi-line text is escaped and rendered as HTML with <br>, and any mnemonic found is not
        // applied.
        if (plain.indexOf('\n') >= 0) {
            String html = plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
            super.setText("<html>" + html + "</html>");
        } else {
            super.setText(plain);
            if (mnemonicIndex >= 0) {
                setDisplayedMnemonic(mnemonic);
                setDisplayedMnemonicIndex(mnemonicIndex);
            }
        }
    }
}
