/*
 * Edits the rotation glue of the single canvas object being edited, which is one of four glue
 * types chosen by two radio pairs: centre by coordinates or by a point, and angle by a number or
 * by three points. The constructor reads the current glue into the widgets. After that, widget
 * listeners call submitData, which either replaces the glue with a new instance of the matching
 * type or writes into the existing one. Replacing goes through setGlue, which re-fetches every
 * nested value model. Angles are always stored in radians, with the chosen display unit kept in a
 * separate measure-unit property.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.transform3.RotateGlue;
import app.transform3.FixedRotationGlue;
import app.transform3.GenericRotationGlue;
import app.transform3.RotationFourPointsGlue;
import app.transform3.RotationFourPointsGlue2;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.ExpressionablePanel;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;

@SuppressWarnings("serial")
public class RotationGlueViewController extends DialogPageHelper {

	private final BeanModel rootModel = getRootModel();
		/**
		 * Value model for the glue itself; the shown code reads and replaces whole glue objects
		 * only through it.
		 */
		private final ValueModel glueModel = rootModel.getValueModel("target.glue");
		/**
		 * Property models under "target.glue"; they are reassigned by refreshNestedModels whenever
		 * the glue object is replaced, so they must not be cached elsewhere.
		 */
		private ValueModel angleModel;
		private ValueModel centerModel;
		private ValueModel pointCenterModel;
		private ValueModel point1Model;
		private ValueModel point2Model;
		private ValueModel pointAngleCenterModel;
		private ValueModel measureUnitModel;
	
	private final JRadioButton chkCenterByCoords;
	private final JRadioButton chkCenterByPoint;
	private final DoubleSpinner txtCenterX;
	private final DoubleSpinner txtCenterY;
	private final ObjectChooserField chooserCenterPoint;
	
	private final JRadioButton chkAngleByNumber;
	private final JRadioButton chkAngleByPoints;
	private final DoubleSpinner txtAngle;
	private final ExpressionablePanel txtAngleExpr;

	private final ObjectChooserField chooserPoint1;
	private final ObjectChooserField chooserPoint2;
	private final ObjectChooserField chooserPoint3;
	
	private final JRadioButton chkDegrees; 
	private final JRadioButton chkRadians;
	private final JButton btnPi;
	
	@SuppressWarnings("rawtypes")
	public RotationGlueViewController(JComponent view) {
		super(view);
		// Must run before the glue is read below, because the loading branches use these nested
		// models.
		refreshNestedModels();
		
		chkCenterByCoords = (JRadioButton) engine.find("$chkCenterByCoords");
		chkCenterByPoint = (JRadioButton) engine.find("$chkCenterByPoint");
		txtCenterX = (DoubleSpinner) engine.find("$centerX");
		txtCenterY = (DoubleSpinner) engine.find("$centerY");
		chooserCenterPoint = (ObjectChooserField) engine.find("$centerPoint");
		
		chkAngleByNumber = (JRadioButton) engine.find("$chkAngleByNumber");
		chkAngleByPoints = (JRadioButton) engine.find("$chkAngleByPoints");
		txtAngle = (DoubleSpinner) engine.find("$angle");
		txtAngleExpr = (ExpressionablePanel) engine.find("$angleExpr");
		
		chooserPoint1 = (ObjectChooserField) engine.find("$point1");
		chooserPoint2 = (ObjectChooserField) engine.find("$point2");
		chooserPoint3 = (ObjectChooserField) engine.find("$point3");		

		chkDegrees = (JRadioButton) engine.find("$chkDegree");
		chkRadians = (JRadioButton) engine.find("$chkRadians");
		btnPi = (JButton) engine.find("$btnPi");
		// The popup is wired even when several objects are edited; only the code after the early
		// return needs a single object.
		final JPopupMenu popup = createAnglesPopup();
		btnPi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.show(btnPi, 0, btnPi.getHeight());
			}
		});
		
		// With several objects selected, the radios get no groups or listeners and nothing is
		// loaded or submitted.
		if(!isSingleObjectBeingEdited()) return;
		
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(chkCenterByCoords);
		bg1.add(chkCenterByPoint);
		
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(chkAngleByNumber);
		bg2.add(chkAngleByPoints);
		
		ButtonGroup bg3 = new ButtonGroup();
		bg3.add(chkDegrees);
		bg3.add(chkRadians);
		
		
		//Определение типа центра и угла при загрузке данных
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean coords = chkCenterByCoords.isSelected();
				txtCenterX.setEnabled(coords);
				txtCenterY.setEnabled(coords);
				chooserCenterPoint.setEnabled(!coords);
				
				boolean number = chkAngleByNumber.isSelected();
				txtAngle.setEnabled(number);
				chkDegrees.setEnabled(number);
				chkRadians.setEnabled(number);
				btnPi.setEnabled(number);

				chooserPoint1.setEnabled(!number);
				chooserPoint2.setEnabled(!number);
				chooserPoint3.setEnabled(!number);
				
				// Degrees step by 5 with no decimals, radians by 0.1 with two decimals.
				if(chkDegrees.isSelected()){
					txtAngle.setStepSize(5.0);
					txtAngle.setFractionDigits(0);
				}else{
					txtAngle.setStepSize(0.1);
					txtAngle.setFractionDigits(2);
				}
				// Passing the value through 0 and back forces the spinner to redisplay it in the
				// new format; the value ends unchanged.
				Object ist = txtAngle.getValue();
				txtAngle.setValue(0.);
				txtAngle.setValue(ist);
				
				submitData();
			}
		};
		chkCenterByCoords.addActionListener(listener);
		chkCenterByPoint.addActionListener(listener);
		chkAngleByNumber.addActionListener(listener);
		chkAngleByPoints.addActionListener(listener);
		chkDegrees.addActionListener(listener);
		chkRadians.addActionListener(listener);
		
		// Each branch fills the widgets from the glue's own properties and sets the radios to
		// match its type; an unknown glue type leaves the widgets untouched.
		Object value = glueModel.getValue();
		if(value instanceof FixedRotationGlue) {
			IPointObject centerPoint = (IPointObject) pointCenterModel.getValue();
			double angle = (Double)angleModel.getValue();
			AngleMU mu = (AngleMU)measureUnitModel.getValue();
			chooserCenterPoint.setSelectedObject(centerPoint);
			if(AngleMU.RADIAN==mu) {
				txtAngle.setValue(angle);
				chkRadians.setSelected(true);
			} else {
				// The stored angle is in radians, so a glue whose unit is DEGREE shows the
				// converted value, e.g. a stored π/2 is shown as 90.
				txtAngle.setValue(angle*180.0/Math.PI);
				chkDegrees.setSelected(true);
			}
			chkCenterByCoords.setSelected(false);
			chkCenterByPoint.setSelected(true);
			chkAngleByNumber.setSelected(true);
			chkAngleByPoints.setSelected(false);
		} else if(value instanceof GenericRotationGlue) {
			Vector2D centerVec = (Vector2D) centerModel.getValue();
			double angle = (Double)angleModel.getValue();
			AngleMU mu = (AngleMU)measureUnitModel.getValue();
			txtCenterX.setValue(centerVec.x);
			txtCenterY.setValue(centerVec.y);
			if(AngleMU.RADIAN==mu) {
				txtAngle.setValue(angle);
				chkRadians.setSelected(true);
			} else {
				txtAngle.setValue(angle*180.0/Math.PI);
				chkDegrees.setSelected(true);
			}
			chkCenterByCoords.setSelected(true);
			chkCenterByPoint.setSelected(false);
			chkAngleByNumber.setSelected(true);
			chkAngleByPoints.setSelected(false);
		} else if(value instanceof RotationFourPointsGlue2) {
			Vector2D centerVec = (Vector2D) centerModel.getValue();
			IPointObject p1 = (IPointObject) point1Model.getValue();
			IPointObject p2 = (IPointObject) point2Model.getValue();
			IPointObject p3 = (IPointObject) pointAngleCenterModel.getValue();
			txtCenterX.setValue(centerVec.x);
			txtCenterY.setValue(centerVec.y);
			chooserPoint1.setSelectedObject(p1);
			chooserPoint2.setSelectedObject(p2);
			chooserPoint3.setSelectedObject(p3);
			chkCenterByCoords.setSelected(true);
			chkCenterByPoint.setSelected(false);
			chkAngleByNumber.setSelected(false);
			chkAngleByPoints.setSelected(true);
			// Three-point angles have no numeric unit; degrees is selected so the radio group has
			// a defined state if the user switches back to a number.
			chkDegrees.setSelected(true);
		} else if(value instanceof RotationFourPointsGlue) {
			IPointObject centerPoint = (IPointObject) pointCenterModel.getValue();
			IPointObject p1 = (IPointObject) point1Model.getValue();
			// For this type the second chooser shows the angle-centre point and the third shows
			// the second point, the same mapping submitData uses when writing back.
			IPointObject p2 = (IPointObject) pointAngleCenterModel.getValue();
			IPointObject p3 = (IPointObject) point2Model.getValue();
			chooserCenterPoint.setSelectedObject(centerPoint);
			chooserPoint1.setSelectedObject(p1);
			chooserPoint2.setSelectedObject(p2);
			chooserPoint3.setSelectedObject(p3);
			chkCenterByCoords.setSelected(false);
			chkCenterByPoint.setSelected(true);
			chkAngleByNumber.setSelected(false);
			chkAngleByPoints.setSelected(true);
			chkDegrees.setSelected(true);
		}
		// setSelected does not fire action events, so the listener is called directly to sync the
		// enabled states and submit once.
		listener.actionPerformed(null);
		
		
		//Обращение к модели
		ChangeListener listener1 = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				submitData();
			}
		};
		txtCenterX.addChangeListener(listener1);
		txtCenterY.addChangeListener(listener1);
		chooserCenterPoint.addChangeListener(listener1);
		
		txtAngle.addChangeListener(listener1);
		chooserPoint1.addChangeListener(listener1);
		chooserPoint2.addChangeListener(listener1);
		chooserPoint3.addChangeListener(listener1);
		
		
		// The angle may be bound to an expression instead of a number; while it is an expression,
		// the unit radios and the π menu are disabled because they only apply to plain numbers.
		txtAngleExpr.setModel(rootModel.getNestedModel("target"), "expressions.expression(glue->angle)");
		txtAngleExpr.addListener(new ExpressionablePanel.ExpressionListener() {
			@Override
			public void becomeExpression() {
				btnPi.setEnabled(false);
				chkRadians.setEnabled(false);
				chkDegrees.setEnabled(false);
			}
			@Override
			public void becomeValue() {
				btnPi.setEnabled(true);
				chkRadians.setEnabled(true);
				chkDegrees.setEnabled(true);
			}
		});
	}
	
	
	/**
	 * ANGLES holds label and Angle pairs, so the loop steps by two and reads the label at i and
	 * the angle at i+1.
	 */
	private JPopupMenu createAnglesPopup() {
		JPopupMenu res = new JPopupMenu();
		final Font font = FontsUtils.defaultAntiqua(Font.PLAIN, 16f);
		res.setFont(font);
		for(int i=0; i<ANGLES.length; i+=2) {
			String txt = (String) ANGLES[i];
			final Angle angle = (Angle) ANGLES[i+1];
			JMenuItem menuItem = new JMenuItem(txt);
			menuItem.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					// The unit radio is set before the value so that the submission triggered by
					// the spinner change reads the matching unit.
					if(angle.getUnits()==AngleMU.DEGREE) {
						chkDegrees.setSelected(true);
					} else {
						chkRadians.setSelected(true);
					}
					txtAngle.setValue(angle.getValue());
				}
			});
			menuItem.setFont(font);
			res.add(menuItem);
		}
		return res;
	}
	
	/**
	 * Keeps OK enabled only when the selected modes have complete input, and keeps the glue type
	 * in line with them. A type mismatch creates a new glue, while a matching type is updated in
	 * place through the nested models. The two centre blocks run one after the other, but the
	 * radio group lets only one of them apply.
	 */
	private void submitData() {
		if(chkCenterByCoords.isSelected()) {
			enableOK(true);
			
			Object curGlue = glueModel.getValue();
			double centerX = (Double) txtCenterX.getValue();
			double centerY = (Double) txtCenterY.getValue();
			Vector2D rotationCenter = new Vector2D(centerX,centerY); 
			if(chkAngleByNumber.isSelected()) {
				enableOK(true);
				
				Number angleNumber = (Number)txtAngle.getValue();
				AngleMU inMu;
				if(chkDegrees.isSelected()) {
					inMu = AngleMU.DEGREE;
				} else {
					inMu = AngleMU.RADIAN;
				}
				if(!(curGlue instanceof GenericRotationGlue)) {
					// The number is converted from the chosen unit to radians, e.g. 90 with DEGREE
					// becomes π/2, and the unit is kept so the dialog can show degrees again.
					GenericRotationGlue newRotationGlue = new GenericRotationGlue(centerX,centerY,AngleMU.RADIAN.convertFrom(angleNumber.doubleValue(), inMu));
					newRotationGlue.setMeasureUnit(inMu);
					setGlue(newRotationGlue);
				} else {
					angleModel.setValue(AngleMU.RADIAN.convertFrom(angleNumber.doubleValue(), inMu));
					measureUnitModel.setValue(inMu);
				}
			} else {
				//угол по трём точкам
				IPointObject p1 = (IPointObject) chooserPoint1.getSelectedObject();
				IPointObject p2 = (IPointObject) chooserPoint2.getSelectedObject();
				IPointObject p3 = (IPointObject) chooserPoint3.getSelectedObject();
				// Three distinct, non-null points are required, and they are compared by
				// reference. For example, choosing the same point in two choosers disables OK and
				// leaves the glue unchanged.
				if(p1==null || p2==null || p3==null || p1==p2 || p2==p3 || p1==p3) {
					enableOK(false);
				} else {
					if(!(curGlue instanceof RotationFourPointsGlue2)) {
						RotationFourPointsGlue2 newRotationGlue = new RotationFourPointsGlue2(p1,p3,p2,rotationCenter);					
						setGlue(newRotationGlue);
					} else {
						point1Model.setValue(p1);
						point2Model.setValue(p2);
						pointAngleCenterModel.setValue(p3);
					}
				}
			}
			// This runs on every coordinate-centre submission after any replacement, so it writes
			// to the centre of whichever glue is current.
			centerModel.setValue(rotationCenter);
		}
		
		if(chkCenterByPoint.isSelected()) {
			enableOK(true);
			
			Object curGlue = glueModel.getValue();
			IPointObject rotationPoint = (IPointObject) chooserCenterPoint.getSelectedObject();
			// Without a centre point, OK stays disabled and the glue is left unchanged.
			if(rotationPoint==null) {
				enableOK(false);
			} else {
				if(chkAngleByNumber.isSelected()) {
					enableOK(true);
					Number angle = (Number)txtAngle.getValue();
					AngleMU inMu = chkDegrees.isSelected() ? AngleMU.DEGREE : AngleMU.RADIAN;
					if(!(curGlue instanceof FixedRotationGlue)) {
						FixedRotationGlue newRotationGlue = new FixedRotationGlue(AngleMU.RADIAN.convertFrom(angle.doubleValue(), inMu),rotationPoint);					
						newRotationGlue.setMeasureUnit(inMu);
						setGlue(newRotationGlue);
					} else {
						angleModel.setValue(AngleMU.RADIAN.convertFrom(angle.doubleValue(), inMu));
						measureUnitModel.setValue(inMu);
					}
				} else {
					IPointObject p1 = (IPointObject) chooserPoint1.getSelectedObject();
					IPointObject p2 = (IPointObject) chooserPoint2.getSelectedObject();
					IPointObject p3 = (IPointObject) chooserPoint3.getSelectedObject();
					if(p1==null || p2==null || p3==null || p1==p2 || p2==p3 || p1==p3) {
						enableOK(false);
					} else {
						if(!(curGlue instanceof RotationFourPointsGlue)) {
							RotationFourPointsGlue newRotationGlue = new RotationFourPointsGlue(p1,p3,p2,rotationPoint);					
							setGlue(newRotationGlue);
						} else {
							// The third chooser is stored as the second point and the second
							// chooser as the angle-centre point, mirroring how the constructor
							// loads this type.
							point1Model.setValue(p1);
							point2Model.setValue(p3);
							pointAngleCenterModel.setValue(p2);
						}
					}
				}
				pointCenterModel.setValue(rotationPoint);
			}
		}
	}


	/**
	 * After a replacement, the old nested models belong to the previous glue, so they are fetched
	 * again for later writes.
	 */
	private void setGlue(RotateGlue g) {
		glueModel.setValue(g);
		refreshNestedModels();
	}

	private void refreshNestedModels() {
		angleModel = rootModel.getValueModel("target.glue.angle");
		centerModel = rootModel.getValueModel("target.glue.rotationCenter");
		pointCenterModel = rootModel.getValueModel("target.glue.centerPoint");
		point1Model = rootModel.getValueModel("target.glue.firstPoint");
		pointAngleCenterModel = rootModel.getValueModel("target.glue.angleCenterPoint");
		point2Model = rootModel.getValueModel("target.glue.secondPoint");
		measureUnitModel = rootModel.getValueModel("target.glue.measureUnit");
	}
	
	
	@Override
	public Map getAdditionalParameters() {
		// Multi-object editing gets an empty map and so no object filter. Otherwise the choosers
		// are limited to point objects as selected by the filter built from the edited object.
		if(!isSingleObjectBeingEdited()) return Collections.EMPTY_MAP;
		ICanvasObject canvasObject = getCanvasObject();
		Map res = new HashMap();
		res.put("objectFilter", new StraitRefsObjectsFilter(canvasObject, IPointObject.class));
		return res;
	}
	
	/**
	 * An immutable angle value with its unit, used by the π popup to pick the unit radio and the
	 * spinner value.
	 */
	private static class Angle {
		private final double value;
		private final AngleMU units;

		public Angle(double value, AngleMU units) {
			super();
			this.value = value;
			this.units = units;
		}

		public double getValueIn(AngleMU requiredUnits) {
			return requiredUnits.convertFrom(value, units);
		}
		/**
		 * @return the value
		 */
		public double getValue() {
			return value;
		}
		/**
		 * @return the units
		 */
		public AngleMU getUnits() {
			return units;
		}
	}

	/**
	 * Label and angle pairs in alternating order. The length must stay even, because
	 * createAnglesPopup reads them two at a time.
	 */
	private static final Object[] ANGLES = new Object[]{
		"30\u00b0",	new Angle(30, AngleMU.DEGREE),
		"45\u00b0",	new Angle(45, AngleMU.DEGREE),
		"60\u00b0",	new Angle(60, AngleMU.DEGREE),
		"90\u00b0",	new Angle(90, AngleMU.DEGREE),
		"120\u00b0",	new Angle(120, AngleMU.DEGREE),
		"180\u00b0",	new Angle(180, AngleMU.DEGREE),
		"\u03c0/6",	new Angle(Math.PI/6, AngleMU.RADIAN),
		"\u03c0/4",	new Angle(Math.PI/4, AngleMU.RADIAN),
		"\u03c0/3",	new Angle(Math.PI/3, AngleMU.RADIAN),
		"\u03c0/2",	new Angle(Math.PI/2, AngleMU.RADIAN),
		"2\u03c0/3",	new Angle(Math.PI*2/3, AngleMU.RADIAN),
		"3\u03c0/4",	new Angle(Math.PI*3/4, AngleMU.RADIAN),
		"\u03c0",	new Angle(Math.PI, AngleMU.RADIAN)
	};
}
