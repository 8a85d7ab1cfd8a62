/*
 * Builds the PUBLIC schema under PUBLIC_OWNER_NUMBER; only package code can construct it.
 */
package oracle.aurora.rdbms;

/**
 * The schema PUBLIC, the role that every schema holds.
 */
public class PublicSchema extends Schema
{
  PublicSchema()
  {
    super(SchemaReadOnly.charName("PUBLIC"), PUBLIC_OWNER_NUMBER);
  }
}
