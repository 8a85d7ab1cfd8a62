/*
 * Creates each predefined schema exactly once, during class initialization, and exposes them as
 * constants that never change. charName converts a plain name into the CHAR form that the schema
 * constructors take.
 */
package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.sql.CHAR;

/**
 * Holds the predefined schemas that Schema shares. Schema initializes this class, so it must be
 * reached through Schema first.
 */
public class SchemaReadOnly
{
  /**
   * The fields initialize in the order written, so SYS is built first and JAVAUSER last.
   */
  public final static SystemSchema systemSchema = new SystemSchema();
  public final static DynamicSchema dynamicSchema = new DynamicSchema();
  public final static NoSchema noSchema = new NoSchema();
  public final static LoginSchema loginSchema = new LoginSchema();
  public final static JavaSysSchema javaSysPrivSchema = new JavaSysSchema();
  public final static JavaUserSchema javaUserPrivSchema = new JavaUserSchema();

  /** The CHAR name of a predefined schema. */
  static CHAR charName(String name)
  {
    try
    {
      return new CHAR(name, CHAR.DEFAULT_CHARSET);
    }
    catch (SQLException ex)
    {
      // Rethrown unchecked because a static initializer that calls this cannot throw a checked
      // SQLException.
      throw new IllegalStateException(ex.getMessage());
    }
  }
}
