/*
 * Builds the LOGIN schema under LOGIN_OWNER_NUMBER; only package code can construct it.
 */
package oracle.aurora.rdbms;

/**
 * The schema of the user who logged in, used outside that user's session.
 */
public class LoginSchema extends Schema
{
  LoginSchema()
  {
    super(SchemaReadOnly.charName("LOGIN"), LOGIN_OWNER_NUMBER);
  }
}
