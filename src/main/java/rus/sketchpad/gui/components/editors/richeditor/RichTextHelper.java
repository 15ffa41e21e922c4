/*
 * Per-pane controller for an HTML rich-text editor built on AbstractTextHelper, created at most
 * once per pane through getHelper. setupEditor switches the pane to HTML, bindAdditionalActions
 * registers shared Swing text actions by name, and createCommand turns action names into toggle or
 * plain commands whose updateUI reads the caret's attributes. createToolbar adds font family and
 * size boxes whose listeners call invokeAction, while the updaters from createCommand push the
 * current family and size back into them; the listeners ignore selections while the inherited
 * updateInProcess flag is set and raise it while applying one.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.Command;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;
import org.valtenix.command.SpecialCommandGroup;

import rus.sketchpad.gui.commands.ToolbarFactoryEx;
import rus.sketchpad.gui.components.colorchooser.ColorBarIcon;
import rus.sketchpad.gui.components.colorchooser.SolidColorIcon;
import rus.sketchpad.gui.components.editors.AbstractTextHelper;
import rus.sketchpad.gui.components.editors.AbstractTextHelper.DelegatingCommand;
import rus.sketchpad.gui.components.editors.IUpdatable;

public class RichTextHelper extends AbstractTextHelper
{
    /**
     * Package-visible so the command classes can log through it.
     */
    final static Log log = LogFactory.getLog(RichTextHelper.class);
    /**
     * Offered in the size box after a blank first entry; sizes outside this list can still be
     * typed.
     */
    private static final int[] FONT_SIZES = {7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};
    /**
     * These actions are static, so one instance of each is shared by the action maps of all
     * helpers; Swing's StyledTextAction finds its target editor from the event source or focus on
     * each call.
     */
    private static final StyledEditorKit.ForegroundAction FOREGROUND_COLOR_ACTION;
    private static final StyledEditorKit.AlignmentAction ALIGN_JUSTIFY_ACTION;
    private static final SubscriptAction SUBSCRIPT_ACTION;
    private static final SuperscriptAction SUPERSCRIPT_ACTION;
    final RichTextPane pane;
    /**
     * Both boxes are filled in createToolbar and updated by the objects createCommand returns for
     * font-family and font-size.
     */
    final JComboBox fontFamilyBox = new JComboBox();
    final JComboBox fontSizeBox = new JComboBox();
    /**
     * Palette for the color drop-down; initCommands makes one ForegroundCommand per entry, nine in
     * all.
     */
    private static final Color[] COLORS;
    private static final StyledEditorKit.FontFamilyAction FONT_FAMILY_ACTION;
    private static final StyledEditorKit.FontSizeAction FONT_SIZE_ACTION;
    private static final AbstractAction BEAUTIFY_ACTION;

    /**
     * Private, so callers go through getHelper and each pane gets one helper.
     */
    private RichTextHelper(RichTextPane pane)
    {
        super(pane);
        // Set only after super(pane) returns, so code running inside the superclass constructor
        // cannot rely on this field.
        this.pane = pane;
        updateCommandsState();
    }

    @Override
    protected void setupEditor(JTextComponent editor)
    {
        // The content type is set before the listeners are attached: switching it installs an HTML
        // kit with a new document, which is the one the listeners must reach.
        editor.setEditable(true);

        ((JTextPane) editor).setContentType("text/html");
        editor.validate();
        editor.getDocument().addUndoableEditListener(undoManager);
        editor.getDocument().addDocumentListener(docListener);

        // Keeps undo and change tracking on whatever document the pane currently holds; when the
        // document property changes, both listeners move from the old document to the new one, and
        // a null on either side is skipped.
        editor.addPropertyChangeListener("document", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                Document oldDoc = (Document) event.getOldValue();
                Document newDoc = (Document) event.getNewValue();
                if (oldDoc != null)
                {
                    oldDoc.removeUndoableEditListener(undoManager);
                    oldDoc.removeDocumentListener(docListener);
                }

                if (newDoc != null)
                {
                    newDoc.addUndoableEditListener(undoManager);
                    newDoc.addDocumentListener(docListener);
                }
            }
        });

    }

    public JTextPane getTextPane()
    {
        return pane;
    }

    @Override
    protected void bindAdditionalActions(JTextComponent editor)
    {
        super.bindAdditionalActions(editor);
        Action action;

        // Each shared action is stored under its own NAME (font-family, font-size, align-justify,
        // text-subscript, text-superscript, foreground-color, beautify), matching the names the
        // commands and combo listeners pass to invokeAction.
        ActionMap am = editor.getActionMap();
        action = FONT_FAMILY_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = FONT_SIZE_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = ALIGN_JUSTIFY_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = SUBSCRIPT_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = SUPERSCRIPT_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = FOREGROUND_COLOR_ACTION;
        am.put(action.getValue(Action.NAME), action);

        action = BEAUTIFY_ACTION;
        am.put(action.getValue(Action.NAME), action);
    }

    @Override
    protected String[] getActionNames()
    {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
        // reject add.
        Collection<String> actions = new ArrayList<String>(Arrays.asList(super.getActionNames()));
        // createCommand handles these two names by returning updaters for the font combo boxes.
        actions.add("font-family");
        actions.add("font-size");
        return actions.toArray(new String[actions.size()]);
    }

    @Override
    protected JToolBar createToolbar(CommandManager cman)
    {
        try
        {
            // The base toolbar comes from the "toolbar" command group; the boxes and buttons below
            // are appended after its contents.
            CommandGroup group = cman.getGroup("toolbar");
            ToolbarFactoryEx factory = new ToolbarFactoryEx(new Insets(0, 0, 0, 0), false, true);
            JToolBar bar = group.createToolBar(factory);

            String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            DefaultComboBoxModel cbm = new DefaultComboBoxModel(fontNames);
            // A blank entry goes first so the box can show no family when the selection mixes
            // families.
            cbm.insertElementAt("", 0);
            fontFamilyBox.setModel(cbm);
            // Not focusable, so picking a family does not pull keyboard focus away from the text.
            fontFamilyBox.setFocusable(false);
            bar.add(fontFamilyBox);

            fontFamilyBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    // Reacts only to the newly selected item, and not while updateInProcess is
                    // set.
                    if ((ie.getStateChange() == ItemEvent.SELECTED) && !updateInProcess)
                    {
                        try
                        {
                            // Raised during the call so selection changes it causes are not
                            // applied again; the finally block always lowers it.
                            updateInProcess = true;
                            String family = (String) ie.getItem();
                            if ((family != null) && (family.length() > 0))
                            {
                                invokeAction("font-family",
                                        family);
                            }

                        }
                        catch (Throwable e)
                        {
                            // Any failure while applying is reported only by a beep.
                            Toolkit.getDefaultToolkit().beep();
                        }
                        finally
                        {
                            updateInProcess = false;
                        }
                    }
                }
            });

            fontSizeBox.setFocusable(false);
            // Editable, so a size not in FONT_SIZES can be typed; typed text arrives as a String
            // while listed sizes are Integers, hence toString below.
            fontSizeBox.setEditable(true);
            // The blank first item stands for a mixed or unknown size.
            fontSizeBox.addItem("");
            for (int size : FONT_SIZES)
            {
                fontSizeBox.addItem(size);
            }
            bar.add(fontSizeBox);

            fontSizeBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        Object item = ie.getItem();
                        if (!updateInProcess)
                        {
                            try
                            {
                                updateInProcess = true;
                                // Works for both Integer items and typed strings; for example,
                                // typing 13 gives "13", which passes parseInt and is applied,
                                // while "abc" throws and beeps.
                                String size = item.toString();
                                if (size != null && size.length() > 0)
                                {
                                    // rejects non-numeric input typed into the editable box
                                    Integer.parseInt(size);
                                    invokeAction("font-size",
                                            size);
                                }
                            }
                            catch (Exception e)
                            {
                                Toolkit.getDefaultToolkit().beep();
                            }
                            finally
                            {
                                updateInProcess = false;
                            }
                        }
                    }
                }
            });


            bar.addSeparator();
            // These buttons use the same ids that createCommand maps to AlignmentCommand,
            // SubscriptCommand and SuperscriptCommand.
            Command command = cman.getCommand("left-justify");
            bar.add(command.createButton(factory, "toolbar"));
            command = cman.getCommand("center-justify");
            bar.add(command.createButton(factory, "toolbar"));
            command = cman.getCommand("right-justify");
            bar.add(command.createButton(factory, "toolbar"));
            command = cman.getCommand("align-justify");
            bar.add(command.createButton(factory, "toolbar"));

            bar.addSeparator();

            command = cman.getCommand("text-subscript");
            bar.add(command.createButton(factory, "toolbar"));

            command = cman.getCommand("text-superscript");
            bar.add(command.createButton(factory, "toolbar"));

            command = cman.getCommand("beautify");
            bar.add(command.createButton(factory, "toolbar"));
            bar.addSeparator();

            // The cast assumes the "foreground-colors" group is a SpecialCommandGroup, as
            // initCommands also does; its drop-down offers the color commands.
            SpecialCommandGroup colors = (SpecialCommandGroup)cman.getGroup("foreground-colors");
            colors.createDropDownButton(factory).addToContainer(bar);
            // Called again now that the boxes and buttons exist.
            updateCommandsState();

            return bar;
        }
        catch (Exception e)
        {
            // Any failure while building is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void initCommands()
    {
        super.initCommands();
        // Looked up after the base initCommands; each color command below is added to this group.
        SpecialCommandGroup group = (SpecialCommandGroup) cman.getGroup("foreground-colors");
        // The group's default icon sets the swatch size, so every color icon matches the
        // drop-down's size.
        Face defaultDropDownFace = group.getDefaultFace();
        Icon icon = defaultDropDownFace.getIcon();
        for (Color color : COLORS)
        {
            Command command = new ForegroundCommand(this, cman, color);
            Face defaultFace = command.getDefaultFace(true);
            // Faces form a chain through setExtendsId: menu extends default, popup extends menu,
            // and both dropdown faces extend default, each overriding only what differs, such as
            // the wider 70 by 15 swatch for menus.
            defaultFace.setIcon(new SolidColorIcon(color, icon.getIconWidth(), icon.getIconHeight()));
            Face face = command.getFace("menu", true);
            face.setExtendsId(defaultFace.getId());
            face.setIcon(new SolidColorIcon(color, 70, 15));
            command.getFace("popup", true).setExtendsId(face.getId());

            //set up drop downs, with the default icon of the command providing an extension
            //point for the individual actions.
            command.getFace("dropdown", true).setExtendsId(defaultFace.getId());
            face = command.getFace("dropdown-front", true);
            face.setExtendsId(defaultFace.getId());
            face.setIcon(ColorBarIcon.createFrontColorIcon(icon, color, 14, 4, 5));
            group.add(command);
        }

    }

    @Override
    protected IUpdatable createCommand(String name)
    {
        Command c;
        if (name.equals("font-family"))
        {
            return new IUpdatable()
            {
                public void updateUI()
                {
                    // null means no single family, shown as the blank first entry.
                    String family = getCurrentFontFamily();
                    if (family != null)
                    {
                        fontFamilyBox.setSelectedItem(family);
                    }
                    else
                    {
                        fontFamilyBox.setSelectedItem("");
                    }
                }
            };
        }
        else if (name.equals("font-size"))
        {
            return new IUpdatable()
            {
                public void updateUI()
                {
                    // getCurrentFontSize returns 0 for a mixed selection, shown as blank; any
                    // other size is selected as an Integer, and the editable box shows it even if
                    // it is not listed.
                    int size = getCurrentFontSize();
                    if (size > 0)
                    {
                        fontSizeBox.setSelectedItem(size);
                    }
                    else
                    {
                        fontSizeBox.setSelectedItem("");
                    }
                }
            };
        }
        else if (name.equals("font-bold"))
        {
            c = new BoldCommand(this, cman, name);
            ((BoldCommand) c).export();
            return (BoldCommand)c;
        }
        else if (name.equals("font-italic"))
        {
            c = new ItalicCommand(this, cman, name);
            ((ItalicCommand) c).export();
            return (ItalicCommand)c;
        }
        else if (name.equals("font-underline"))
        {
            c = new UnderlineCommand(this, cman, name);
            ((UnderlineCommand) c).export();
            return (UnderlineCommand)c;
        }
        else if (name.equals("left-justify"))
        {
            // Each alignment id is tied to its StyleConstants value, which AlignmentCommand
            // compares against the paragraph.
            c = new AlignmentCommand(this, cman, name, StyleConstants.ALIGN_LEFT);
            ((AlignmentCommand) c).export();
            return (AlignmentCommand) c;
        }
        else if (name.equals("right-justify"))
        {
            c = new AlignmentCommand(this, cman, name, StyleConstants.ALIGN_RIGHT);
            ((AlignmentCommand) c).export();
            return (AlignmentCommand) c;
        }
        else if (name.equals("center-justify"))
        {
            c = new AlignmentCommand(this, cman, name, StyleConstants.ALIGN_CENTER);
            ((AlignmentCommand) c).export();
            return (AlignmentCommand) c;
        }
        else if (name.equals("align-justify"))
        {
            c = new AlignmentCommand(this, cman, name, StyleConstants.ALIGN_JUSTIFIED);
            ((AlignmentCommand) c).export();
            return (AlignmentCommand) c;
        }
        else if (name.equals("text-subscript"))
        {
            c = new SubscriptCommand(this, cman, "text-subscript");
            ((SubscriptCommand) c).export();
            return (SubscriptCommand) c;
        }
        else if (name.equals("text-superscript"))
        {
            c = new SuperscriptCommand(this, cman, "text-superscript");
            ((SuperscriptCommand) c).export();
            return (SuperscriptCommand) c;
        }
        else
        {
            // Any other name gets a plain, exported command with no toggle state.
            DelegatingCommand cmd = new DelegatingCommand(cman, name);
            cmd.export();
            return cmd;
        }
    }


    /**
     * The cast holds while the pane's kit is a StyledEditorKit; the HTML kit installed by
     * setupEditor is one.
     */
    final StyledEditorKit getStyledKit()
    {
        return (StyledEditorKit) pane.getEditorKit();
    }

    /**
     * With no selection, returns the family of the caret's input attributes; with a selection,
     * returns the family shared by every character run read, or null when they differ.
     */
    final String getCurrentFontFamily()
    {
        StyledEditorKit kit = getStyledKit();
        Caret caret = pane.getCaret();
        int dot = caret.getDot();
        int mark = caret.getMark();
        if (dot == mark)
        {
            return StyleConstants.getFontFamily(kit.getInputAttributes());
        }

        StyledDocument doc = pane.getStyledDocument();
        int from = Math.min(dot, mark);
        int to = Math.max(dot, mark);
        String family = null;
        Element run;
        // walk the selection run by run; differing families yield ""
        for (int i = from; i <= to; i = Math.max(run.getEndOffset(), i), i++)
        {
            run = doc.getCharacterElement(i);
            String ff = StyleConstants.getFontFamily(run.getAttributes());
            if (family == null)
            {
                family = ff;
            }
            else if (!family.equals(ff))
            {
                family = "";
            }
        }

        if ((family == null) || (family.length() == 0))
        {
            return null;
        }
        else
        {
            return family;
        }

    }

    /**
     * Same scan as getCurrentFontFamily but for sizes, using -1 for nothing read yet and -2 for
     * mixed; both map to 0, which the size updater shows as blank.
     */
    final int getCurrentFontSize()
    {
        StyledEditorKit kit = getStyledKit();
        Caret caret = pane.getCaret();
        int dot = caret.getDot();
        int mark = caret.getMark();
        if (dot == mark)
        {
            return StyleConstants.getFontSize(kit.getInputAttributes());
        }

        StyledDocument doc = pane.getStyledDocument();
        int from = Math.min(dot, mark);
        int to = Math.max(dot, mark);
        int fontSize = -1;
        Element run;
        // walk the selection run by run; differing sizes yield -2
        for (int i = from; i <= to; i = Math.max(run.getEndOffset(), i), i++)
        {
            run = doc.getCharacterElement(i);
            int ff = StyleConstants.getFontSize(run.getAttributes());
            if (fontSize == -1)
            {
                fontSize = ff;
            }
            else if (fontSize != ff)
            {
                fontSize = -2;
            }
        }

        // For example, sizes 12 and 14 in one selection give -2 and so 0.
        if (fontSize < 0)
        {
            return 0;
        }
        else
        {
            return fontSize;
        }

    }


    static
    {
        // The null family, -1 size and null color make Swing take the value from the event's
        // action command when the event comes from the editor, decoding it as a family name, an
        // integer size or a color.
        FOREGROUND_COLOR_ACTION = new StyledEditorKit.ForegroundAction("foreground-color",
                null);

        ALIGN_JUSTIFY_ACTION = new StyledEditorKit.AlignmentAction(
                "align-justify", StyleConstants.ALIGN_JUSTIFIED);

        SUBSCRIPT_ACTION = new SubscriptAction();
        SUPERSCRIPT_ACTION = new SuperscriptAction();

        COLORS = new Color[]{
                Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN,
                Color.PINK, Color.CYAN, Color.WHITE, Color.ORANGE};

        FONT_FAMILY_ACTION = new StyledEditorKit.FontFamilyAction("font-family", null);

        FONT_SIZE_ACTION = new StyledEditorKit.FontSizeAction("font-size", -1);

        BEAUTIFY_ACTION = new BeautifyAction();
    }


    /**
     * Returns the helper cached under the pane's RICH_TEXT_HELPER client property, creating and
     * storing it on the first call, so later calls for the same pane get the same instance.
     */
    public static RichTextHelper getHelper(RichTextPane pane)
    {
        RichTextHelper helper = (RichTextHelper) pane.getClientProperty("RICH_TEXT_HELPER");
        if (helper == null)
        {
            helper = new RichTextHelper(pane);
            pane.putClientProperty("RICH_TEXT_HELPER", helper);
        }
        return helper;
    }

    /**
     * Underline toggle kept as a static nested class; rth.super supplies the enclosing instance
     * that the inner ToggleDelegatingCommand needs.
     */
    public static class UnderlineCommand extends ToggleDelegatingCommand
    {
        private final RichTextHelper rth;

        public UnderlineCommand(RichTextHelper rth, CommandManager commandManager, String text)
        {
            rth.super(commandManager, text);
            this.rth = rth;
        }

        @Override
        public void updateUI()
        {
            super.updateUI();
            // Selected when the caret's typing attributes carry underline.
            boolean isUnderline = StyleConstants.isUnderline(rth.getStyledKit().getInputAttributes());
            setSelected(isUnderline);
        }
    }
}
