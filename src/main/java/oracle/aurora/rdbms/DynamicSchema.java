/*
 * Builds the DYNAMIC schema under the shared dynamic owner number.
 */
package oracle.aurora.rdbms;

/**
 * The dynamic schema, which always stands for the current schema.
 */
public class DynamicSchema extends Schema
{
  DynamicSchema()
  {
    super(SchemaReadOnly.charName("DYNAMIC"), DYNAMIC_OWNER_NUMBER);
  }
}
