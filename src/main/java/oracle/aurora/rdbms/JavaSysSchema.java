/*
 * Builds the JAVASYS schema, numbered -4; only package code can construct it.
 */
package oracle.aurora.rdbms;

/**
 * The pseudo-schema that defines Java system classes; its number is its own.
 */
public class JavaSysSchema extends Schema
{
  JavaSysSchema()
  {
    super(SchemaReadOnly.charName("JAVASYS"), -4);
  }
}
