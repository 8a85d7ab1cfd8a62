/*
 * Builds the no-owner schema under noSchemaStringName and NO_OWNER_NUMBER.
 */
package oracle.aurora.rdbms;

/**
 * The schema standing for no owner.
 */
public class NoSchema extends Schema
{
  NoSchema()
  {
    super(SchemaReadOnly.charName(noSchemaStringName), NO_OWNER_NUMBER);
  }
}
