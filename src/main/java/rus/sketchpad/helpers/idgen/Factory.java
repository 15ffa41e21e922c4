/*
 * Holds two static label generators, lowercase for curves and uppercase for points, shared by
 * every caller, so each nextLabel advances one common sequence and reset affects all users.
 */
package rus.sketchpad.helpers.idgen;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Фабрика генерации идентификатор для точек и кривых.
 * 
 */

public class Factory {
  private final static Log LOG = LogFactory.getLog(Factory.class);

  private static final ILabelGenerator curveUidGenerator = new AlphaNumericLabelGenerator(false);
  private static final ILabelGenerator pointUidGenerator = new AlphaNumericLabelGenerator(true);

  public static ILabelGenerator getCurveUidGenerator() {

    return curveUidGenerator;
  }

  public static ILabelGenerator getPointUidGenerator() {

    return pointUidGenerator;
  }

}
