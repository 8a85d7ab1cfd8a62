/*
 * Keeps one id's grants and restrictions in two separate collections, filled by
 * PolicyTable.getProxy row by row.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

/**
 * The policy table as one id sees it: a permission is implied when a grant implies it and no
 * restriction does.
 */
public class PolicyTableProxy extends PermissionCollection
{
  private final Permissions grants = new Permissions();
  /**
   * A restriction only takes away from grants; on its own it never makes a permission implied.
   */
  private final Permissions restricts = new Permissions();

  /** Adds a permission of a row of that kind: 0 grants, 1 restricts. */
  void add(int kind, Permission permission)
  {
    (kind == 0 ? grants : restricts).add(permission);
  }

  public void add(Permission permission)
  {
    // The public add always adds a grant and never a restriction.
    grants.add(permission);
  }

  public boolean implies(Permission permission)
  {
    return grants.implies(permission) && !restricts.implies(permission);
  }

  public Enumeration<Permission> elements()
  {
    // Lists only the grants; restrictions never appear here.
    return grants.elements();
  }
}
