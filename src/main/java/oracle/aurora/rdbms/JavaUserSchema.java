/*
 * Builds the JAVAUSER schema, numbered -5; only package code can construct it.
 */
package oracle.aurora.rdbms;

/**
 * The pseudo-schema that defines Java user classes; its number is its own.
 */
public class JavaUserSchema extends Schema
{
  JavaUserSchema()
  {
    super(SchemaReadOnly.charName("JAVAUSER"), -5);
  }
}
