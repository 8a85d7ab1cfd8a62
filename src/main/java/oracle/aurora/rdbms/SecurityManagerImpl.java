/*
 * Builds the policy table once, when the security manager is created, and returns that same table
 * to every caller; if the first read of the table fails, construction fails too.
 */
package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.aurora.rdbms.security.PolicyTable;

/**
 * The server's security manager, with the Java policy table that it answers from.
 */
public class SecurityManagerImpl extends SecurityManager
{
  private final PolicyTable policyTable;

  public SecurityManagerImpl() throws SQLException
  {
    policyTable = new PolicyTable();
  }

  public PolicyTable getPolicyTable()
  {
    return policyTable;
  }
}
