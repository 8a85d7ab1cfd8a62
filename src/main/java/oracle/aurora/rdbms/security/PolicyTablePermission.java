/*
 * Carries only a name; whether one name implies another follows BasicPermission's own matching of
 * names and wildcards.
 */
package oracle.aurora.rdbms.security;

import java.security.BasicPermission;

/**
 * The permission to update the policy table's rows of one type and name: "type#name", the type
 * in its number form ("0:java.io.FilePermission#/tmp/*"); "*" stands for every row.
 */
public class PolicyTablePermission extends BasicPermission
{
  public PolicyTablePermission(String name)
  {
    super(name);
  }
}
