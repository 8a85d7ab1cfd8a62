/*
 * Drives PolicyTableManager's static grant, restrict, revoke and row-key operations, and checks
 * implies for whichever user logged in last, because as switches the session by logging in. Each
 * test uses its own paths under FILE, since rows persist in the shared database from one test to
 * the next.
 */
package oracle.aurora.rdbms.security;

import static oracle.aurora.rdbms.security.PolicyTableManager.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.IdNotFoundException;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestDatabase;

class PolicyTableManagerTest {
  static final String FILE = "java.io.FilePermission";

  static void as(String user) throws Exception {
    TestDatabase.login(user);
  }

  @Test
  void grantsAndRestrictsPermissions() throws Exception {
    as("SYS");
    long key = grant("SCOTT", FILE, "/grant/*", "read");
    // Granting the same row again returns the key of the existing row.
    assertEquals(key, grant("SCOTT", FILE, "/grant/*", "read"));
    // A restrict row carves one path out of the wildcard grant.
    restrict("SCOTT", FILE, "/grant/secret", "read");
    as("SCOTT");
    assertTrue(implies(FILE, "/grant/x", "read"));
    assertFalse(implies(FILE, "/grant/secret", "read"));
    assertFalse(implies(FILE, "/grant/x", "write"));
    as("OTHER");
    assertFalse(implies(FILE, "/grant/x", "read"));
  }

  @Test
  void revokesEnablesDisablesAndDeletesRows() throws Exception {
    as("SYS");
    long key = grant("SCOTT", FILE, "/rows/*", "read");
    revoke("SCOTT", FILE, "/rows/*", "read");
    as("SCOTT");
    assertFalse(implies(FILE, "/rows/x", "read"));
    as("SYS");
    enable(key);
    // Deleting an enabled row leaves it in force, so SCOTT holds the permission again.
    delete(key);
    as("SCOTT");
    assertTrue(implies(FILE, "/rows/x", "read"));
    as("SYS");
    disable(key);
    delete(key);
    // Once the row is disabled, delete followed by enable does not bring the permission back.
    enable(key);
    as("SCOTT");
    assertFalse(implies(FILE, "/rows/x", "read"));
  }

  @Test
  void rowsOfAGroupCountForItsMembers() throws Exception {
    as("SYS");
    addGrant("CLERK", FILE, "/clerk", "read");
    // A PUBLIC restrict overrides SCOTT's own grant for the same path. The CLERK grant reaches
    // SCOTT through role_grants, but it does not reach OTHER.
    addRestrict("PUBLIC", FILE, "/public", "read");
    addGrant("SCOTT", FILE, "/public", "read");
    as("SCOTT");
    assertTrue(implies(FILE, "/clerk", "read"));
    assertFalse(implies(FILE, "/public", "read"));
    as("OTHER");
    assertFalse(implies(FILE, "/clerk", "read"));
  }

  @Test
  void updatesNeedThePolicyPermission() throws Exception {
    as("SCOTT");
    SecurityException e = assertThrows(SecurityException.class,
        () -> grant("SCOTT", FILE, "/mine", "read"));
    assertEquals("policy table update " + FILE + ", /mine", e.getMessage());
    as("SYS");
    // Lets SCOTT update rows for FILE on /y only, as the failed /z attempt below shows.
    grantPolicyPermission("SCOTT", "SYS", FILE, "/y");
    as("SCOTT");
    grant("OTHER", FILE, "/y", "read");
    assertThrows(SecurityException.class, () -> grant("OTHER", FILE, "/z", "read"));
    long[] key = {0};
    // This form reports failure as -1 in key[0] instead of throwing, both for an unknown
    // permission class and for an unknown schema.
    grant("OTHER", "SYS:NoSuchPermission", "x", null, key);
    assertEquals(-1, key[0]);
    grantPolicyPermission("OTHER", "NOBODY", FILE, "/y", key);
    assertEquals(-1, key[0]);
  }

  @Test
  void typeDescriptorsReadSchemaNameOrNumber() throws Exception {
    as("SCOTT");
    PolicyTable t = getTable();
    PolicyTable.TypeDescriptor td = t.new TypeDescriptor("SYS:" + FILE);
    // unparse writes the schema as its number, where SYS is 0, and a bare class name reads as
    // belonging to SYS.
    assertEquals("0:" + FILE, td.unparse());
    assertEquals(td, t.new TypeDescriptor(FILE));
    assertEquals(td, t.new TypeDescriptor("0:" + FILE));
    assertEquals("100:Hello", t.new TypeDescriptor("SCOTT:Hello").unparse());
    // OTHER cannot see SCOTT's Hello, while an unknown schema fails as an unknown id.
    assertThrows(ClassNotFoundException.class, () -> t.new TypeDescriptor("OTHER:Hello"));
    assertThrows(IdNotFoundException.class, () -> t.new TypeDescriptor("NOBODY:" + FILE));
    assertEquals("0:C#n", pName("SYS", "C", "n"));
  }

  @Test
  void jarLocationsComeFromAResourceOfSys() throws Exception {
    as("SYS");
    assertNull(Handle.lookupResource("javavm/lib/security/jar.security", Schema.systemSchema));
    Host.store("javavm/lib/security/jar.security", "resource", "SCOTT=/lib/a.jar".getBytes(), null);
    // The path after SCOTT= is taken relative to java.home and turned into a file URL.
    assertEquals(new URL("file:" + System.getProperty("java.home") + "/lib/a.jar"),
        getJarLoc("SCOTT", null));
  }
}
