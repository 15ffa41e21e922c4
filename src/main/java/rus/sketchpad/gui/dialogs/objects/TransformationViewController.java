/*
 * Controller for transformation object pages. The static block registers the same class and layout
 * document four times, once per glue type (translation, rotation, reflection line, homothety).
 * Each registration has its own group key and localized title, so edited objects are grouped by
 * transformation kind. Each instance binds font family, font size and text alignment controls to
 * the model. When several objects are edited at once, it takes the "glue" page out of the tab
 * pane.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import com.jgoodies.binding.value.ValueModel;

import app.transform3.TransformationObject;
import app.transform3.ReflectionLineGlue;
import app.transform3.RotateGlue;
import app.transform3.TranslateGlue;
import app.transform3.HomothetyGlue;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;

import filter.TypeFilter;

public class TransformationViewController extends BaseComponentViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;
    static {
        try {
            final Document document;
	        document = ObjectViewLoader.loadDocument(TransformationObject.class);
            final PageGrouper pageGrouper = new PageGrouper();

            // TypeFilter selects the objects of one glue class; the group key and title are the
            // only things that distinguish the four otherwise identical registrations.
            pageGrouper.register(new TypeFilter(TranslateGlue.class), TransformationViewController.class,
		            document, null, "translations", ResourceHelper.getString("multiediting.translations")
            );

            pageGrouper.register(new TypeFilter(RotateGlue.class), TransformationViewController.class,
		            document, null, "rotations", ResourceHelper.getString("multiediting.rotations")
            );

            pageGrouper.register(new TypeFilter(ReflectionLineGlue.class), TransformationViewController.class,
		            document, null, "reflections", ResourceHelper.getString("multiediting.reflections")
            );

            pageGrouper.register(new TypeFilter(HomothetyGlue.class), TransformationViewController.class,
		            document, null, "homotheties", ResourceHelper.getString("multiediting.homotheties")
            );

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pageGrouper);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the AffineTransformationObject?!", e);
        }
    }

    public TransformationViewController(JComponent component) {
        super(component);
	    setupStyleTab();

	    // In multi-object editing the glue tab is removed from the pane, but the component is
	    // kept, hidden, with the shared controls attached as its information-provider client
	    // property.
	    if (!isSingleObjectBeingEdited()) {
		    final JTabbedPane pane = (JTabbedPane) engine.find("$tabbedPane");
		    final JComponent glueComponent = (JComponent) engine.find("glue");

		    pane.remove(glueComponent);

		    glueComponent.setVisible(false);
		    glueComponent.putClientProperty("information-provider", getControls());
	    }
    }

	private void setupStyleTab() {
		final FontsListBox cmbFontFamily = (FontsListBox) engine.find("$font-family");
		final JComboBox cmbFontSize = (JComboBox) engine.find("$font-size");

		for (int fontSize : FontsUtils.FONT_SIZES) {
			cmbFontSize.addItem(fontSize);
		}

		// Here the font lives under "style.font"; each change writes a plain font of the chosen
		// family and size, so bold and italic are dropped.
		final ValueModel fontModel = model.getValueModel("style.font");
		final Font value = (Font) fontModel.getValue();
		cmbFontFamily.setSelectedFont(value);
		cmbFontSize.setSelectedItem(value.getSize());

		final ActionListener fontListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final Font selectedFont = cmbFontFamily.getSelectedFont();
				fontModel.setValue(selectedFont.deriveFont(Font.PLAIN, (Integer) cmbFontSize.getSelectedItem()));
			}
		};

		cmbFontFamily.addActionListener(fontListener);
		cmbFontSize.addActionListener(fontListener);

		final JRadioButton chkAlignLeft = (JRadioButton) engine.find("$align.left");
		final JRadioButton chkAlignRight = (JRadioButton) engine.find("$align.right");
		final JRadioButton chkAlignCenter = (JRadioButton) engine.find("$align.center");
		final JRadioButton chkAlignJustify = (JRadioButton) engine.find("$align.justify");

		final ValueModel alignModel = model.getValueModel("alignment");

		// The alignment controls are optional: when the left button is absent, the whole alignment
		// setup is skipped and alignModel is never written.
		if (chkAlignLeft != null) {
			// 0 - left, 1 - right, 2 - center, 3 - justify
			switch ((Integer) alignModel.getValue()) {
				case 0:
					chkAlignLeft.setSelected(true);
					break;
				case 1:
					chkAlignRight.setSelected(true);
					break;
				case 2:
					chkAlignCenter.setSelected(true);
					break;
				case 3:
					chkAlignJustify.setSelected(true);
					break;
				default:
					chkAlignLeft.setSelected(true);
					break;
			}

			final ActionListener alignListener = new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// The first selected button wins in left, right, center, justify order; with
					// none selected, the code falls back to 0 (left).
					if (chkAlignLeft.isSelected()) {
						alignModel.setValue(0);
					} else if (chkAlignRight.isSelected()) {
						alignModel.setValue(1);
					} else if (chkAlignCenter.isSelected()) {
						alignModel.setValue(2);
					} else if (chkAlignJustify.isSelected()) {
						alignModel.setValue(3);
					} else {
						alignModel.setValue(0);
					}
				}
			};

			chkAlignLeft.addActionListener(alignListener);
			chkAlignRight.addActionListener(alignListener);
			chkAlignCenter.addActionListener(alignListener);
			chkAlignJustify.addActionListener(alignListener);
		}
	}

	/**
	 * Returns 1 when a single object is edited and 0 otherwise, so multi-object editing opens on
	 * the first tab.
	 */
	@Override
	protected int getDefaultTabIndex() {
        return isSingleObjectBeingEdited() ? 1 : 0;
    }
}
