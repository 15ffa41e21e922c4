/*
 * Wires the sheet settings page to the bound model. The width and height spinners push a new
 * ScreenSize into "screenSize". The scale spinners show the root space scale divided by each axis
 * scale and write changes back by the inverse division. Checkboxes keep the dependent scrolling
 * and scale-change flags in step with themselves. Tick labels, fonts, grid colours, secondary grid
 * steps and axis units are bound through FrameViewController helpers. A background image can be
 * loaded from disk or cleared, and the window is re-packed after each tab switch.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import app.resource.FileFilters;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.swixml.Localizer;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.view.ZoomedSpace;

public class SheetViewController extends DialogPageHelper {
    /**
     * Kept as fields because sizeListener reads both spinners whenever either spinner, a scale
     * spinner or the size checkbox changes.
     */
    private final IntegerSpinner txtWidth;
    private final IntegerSpinner txtHeight;

    public SheetViewController(final JComponent panel) {
        super(panel);

        final Localizer localizer = engine.getLocalizer();

        final ISheet sheet = getSheet();
        // Root space scale, read once and captured by the scale listeners as the numerator of both
        // conversions; the cast fails with ClassCastException if the root space is not a
        // ZoomedSpace.
        final double rootScale = ((ZoomedSpace) sheet.getRootSpace()).getScale();


        this.txtWidth = (IntegerSpinner) engine.find("$width");
        this.txtHeight = (IntegerSpinner) engine.find("$height");

        // While this box is selected, every scale edit also re-sends the current width and height
        // to the size model.
        final JCheckBox chkSizeInPixels = (JCheckBox) engine.find("settings.sizeByWindow");

        final IntegerSpinner txtScaleX = (IntegerSpinner) engine.find("$scaleX");
        final IntegerSpinner txtScaleY = (IntegerSpinner) engine.find("$scaleY");

        final ValueModel scaleXModel = model.getValueModel("rootFrame.space.scaleX");
        final ValueModel scaleYModel = model.getValueModel("rootFrame.space.scaleY");

        final ValueModel sizeModel = model.getValueModel("screenSize");

        // устанавливаем начальные значения полей
        final Dimension2D screenSize = sheet.getScreenSize();
        // Dimension2D holds doubles, so the initial size is truncated to whole pixels, e.g. a
        // width of 640.9 shows as 640.
        txtWidth.setValue((int) screenSize.getWidth());
        txtHeight.setValue((int) screenSize.getHeight());

        // The spinner shows rootScale divided by the axis scale, truncated to int: with rootScale
        // 40 and scaleX 0.5 it reads 80, and with scaleX 3 it reads 13 (13.33 truncated).
        txtScaleX.setValue((int) (rootScale / ((Number) scaleXModel.getValue()).doubleValue()));
        txtScaleY.setValue((int) (rootScale / ((Number) scaleYModel.getValue()).doubleValue()));

        // назначаем слушателя для пересчета и обновления размера экрана
        final ChangeListener sizeListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                final int aw = txtWidth.value();
                final int ah = txtHeight.value();
                // A fresh ScreenSize is built from both spinners on every change, so width and
                // height reach the model together even when only one of them moved.
                sizeModel.setValue(new ScreenSize(aw, ah));
            }
        };

        txtWidth.addChangeListener(sizeListener);
        txtHeight.addChangeListener(sizeListener);

        // назначаем слушателей для полей масштабов
        final ChangeListener scaleListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                if (chkSizeInPixels.isSelected()) {
                    // Inverse of the initial conversion: a spinner value of 80 with rootScale 40
                    // stores 0.5; the division is done in double arithmetic, so a value of 0
                    // stores infinity rather than throwing.
                    scaleXModel.setValue(rootScale / txtScaleX.value());
                    // With the box selected, the current spinner size is pushed again right after
                    // the scale, so the size model receives a new ScreenSize after each scale
                    // edit.
                    sizeListener.stateChanged(null);
                } else {
                    scaleXModel.setValue(rootScale / txtScaleX.value());
                }
            }
        };

        final ChangeListener scaleYListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                if (chkSizeInPixels.isSelected()) {
                    // Same conversion for the Y axis, kept in its own listener so each spinner
                    // only updates its own axis model.
                    scaleYModel.setValue(rootScale / txtScaleY.value());
                    sizeListener.stateChanged(null);
                } else {
                    scaleYModel.setValue(rootScale / txtScaleY.value());
                }
            }
        };

        txtScaleX.addChangeListener(scaleListener);
        txtScaleY.addChangeListener(scaleYListener);

        // назначаем слушателя для галки автоматического пересчета размера экрана при изменении масштабов
        chkSizeInPixels.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Only switching the box on re-sends the size; switching it off leaves the size
                // model unchanged.
                if (chkSizeInPixels.isSelected()) {
                    sizeListener.stateChanged(null);
                }
            }
        });

        // настройка связывания масштабов по осям
        FrameViewController.attachScalesLocker(txtScaleX, txtScaleY, (JToggleButton) engine.find("rootFrame.lockScales"));

        FrameViewController.bindTicksLabels(engine, model,
                "$showBorderTicks",
                "$showBorderLabels",
                "$showAxisTicks",
                "$showAxisLabels",
                "rootFrame");

        FrameViewController.bindTicksFont(engine, model,
                "$rootFrame.style.labelsFontFamily",
                "$rootFrame.style.labelsFontSizes",
                "rootFrame.style.labelsFont",
                "$rootFrame.style.labelsFontItalic",
                "$rootFrame.style.labelsFontBold");

        FrameViewController.bindGridColor(engine, model,
                "$rootFrame.style.gridColor",
                "rootFrame.style.mainGridColor",
                "rootFrame.style.secondaryGridColor");

        // The same $secondaryGridFactor control is passed here for the X steps and again below for
        // the Y steps, so one control serves both axes.
        FrameViewController.bindSecondaryGridFactor(engine, model,
                "rootFrame.style.mainGridStepX",
                "$secondaryGridFactor",
                "rootFrame.style.secondaryGridStepX");

        FrameViewController.bindSecondaryGridFactor(engine, model,
                "rootFrame.style.mainGridStepY",
                "$secondaryGridFactor",
                "rootFrame.style.secondaryGridStepY");

        final ValueModel bgImageModel = model.getValueModel("settings.backgroundImage");
        final ValueModel bgImageAnchorModel = model.getValueModel("settings.backgroundImageAnchor");

        final JButton button = (JButton) engine.find("$btnLoadBackgroundImage");
        final JButton clearButton = (JButton) engine.find("$btnClearBackgroundImage");

        button.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // A new chooser is created on each click, so it starts in the default directory
                // every time; the all-files filter stays available next to the localized image
                // filter.
                final JFileChooser fd = new JFileChooser();
                fd.setAcceptAllFileFilterUsed(true);
                fd.setFileFilter(FileFilters.imageFilter(localizer.getString("sheet.styles.background.image.filter")));

                fd.setDialogType(JFileChooser.OPEN_DIALOG);
                if (JFileChooser.APPROVE_OPTION == fd.showOpenDialog(panel)) {
                    final File file = fd.getSelectedFile();
                    // Toolkit.createImage loads lazily and does not throw for an unreadable file,
                    // so the model simply receives an Image object here.
                    final Image image = Toolkit.getDefaultToolkit().createImage(file.getAbsolutePath());

                    // устанавливаем выбранное изображение
                    bgImageModel.setValue(image);

                    // и якорь (по умолчанию центр рамки)
                    final Rectangle2D frame = sheet.getRootFrame().getSpace().getFrame();
                    bgImageAnchorModel.setValue(new Vector2D(frame.getCenterX(), frame.getCenterY()));
                }
            }
        });

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Clearing removes only the image; the anchor model keeps its last value until the
                // next image load overwrites it.
                bgImageModel.setValue(null);
            }
        });

        final JCheckBox chkScrollable = (JCheckBox) engine.find("rootFrame.scrollable");
        final ValueModel mayScrollByOrigin = model.getValueModel("rootFrame.mayScrollByOrigin");
        final ValueModel mayScrollByArrows = model.getValueModel("rootFrame.mayScrollByArrows");

        // прокрутка по началу координат следует за галкой прокрутки, прокрутка стрелками выключается
        chkScrollable.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                mayScrollByOrigin.setValue(chkScrollable.isSelected());
                // Arrow scrolling is set to false on every click, whether the box has just been
                // checked or unchecked.
                mayScrollByArrows.setValue(false);
            }
        });

        // аналогичным образом - изменение масштабов
        final JCheckBox chkMayChangeScales = (JCheckBox) engine.find("rootFrame.mayChangeScales");
        final ValueModel mayChangeScalesByUnit = model.getValueModel("rootFrame.mayChangeScalesByUnit");

        // изменение масштабов по единице следует за галкой изменения масштабов
        chkMayChangeScales.addChangeListener(new ChangeListener() {
            // A checkbox ChangeListener also fires on press, arm and rollover changes, so the
            // current selected state is written several times per click.
            public void stateChanged(final ChangeEvent e) {
                mayChangeScalesByUnit.setValue(chkMayChangeScales.isSelected());
            }
        });

        // синхронизация единиц сетки по осям
        FrameViewController.bindAxisUnits(engine, model,
                "$mainGridUnitX.PI",
                "$mainGridUnitY.PI",

                "rootFrame.style.mainGridUnitX",
                "rootFrame.style.mainGridUnitY",

                "rootFrame.style.secondaryGridUnitX",
                "rootFrame.style.secondaryGridUnitY");

        configureTabPane(panel);
    }

    /**
     * Re-packs the containing window whenever the selected tab changes, so the window fits the
     * newly shown page; does nothing when no tab pane is found.
     */
    private void configureTabPane(final JComponent panel) {
        final JTabbedPane pane = findMainTabPane(panel);
        if (null == pane) {
            return;
        }

        pane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                // The window is looked up at each tab change; if the panel is not inside a window
                // at that moment, nothing is packed.
                final Window window = SwingUtilities.getWindowAncestor(panel);
                if (window != null) {
                    // перепаковываем окно после обработки смены вкладки
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.pack();
                        }
                    });
                }
            }
        });
    }

    /**
     * Prefers the component with id $tabbedPane, then falls back to the first JTabbedPane yielded
     * by the engine's component iterator, and returns null if there is neither.
     */
    protected JTabbedPane findMainTabPane(final JComponent component) {
        final Component tabbedPaneComponent = engine.find("$tabbedPane");
        if (tabbedPaneComponent != null) {
            return (JTabbedPane) tabbedPaneComponent;
        }

        final Iterator allComponentItertor = engine.getAllComponentItertor();
        while (allComponentItertor.hasNext()) {
            Object candidate = allComponentItertor.next();
            if (candidate instanceof JTabbedPane) {
                return (JTabbedPane) candidate;
            }
        }


        return null;
    }
}
