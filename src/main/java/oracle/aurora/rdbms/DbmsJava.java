package oracle.aurora.rdbms;

/**
 * The server's calls that Schema makes.
 */
public class DbmsJava
{
  /** The owner numbers of the roles granted directly to the owner, and PUBLIC if withPublic. */
  public native static int[] grantedRoles(int ownerNumber, boolean withPublic);

  /** Whether the user holds the role, directly or through other roles. */
  public native static boolean hasRole_(int user, int role);

  /** The class of that name as the schema sees it. */
  public native static Class classForNameAndSchema(String name, Schema schema)
    throws ClassNotFoundException;
}
