/*
 * Tests Schema's lookups by name and number, its pseudo schemas, the flags of lookupOwnerName,
 * role checks and class lookup, all against the shared database. Every test first logs in as
 * SCOTT, so SCOTT's session is current. The numbers come from TestDatabase's users table: SCOTT is
 * 100, the role CLERK is 101, OTHER is 102 and ANALYST is 103.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.vm.Id;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestDatabase;

class SchemaTest {
  Schema scott;

  @BeforeEach
  void loginScott() throws Exception {
    TestDatabase.login("SCOTT");
    scott = Schema.lookup("SCOTT");
  }

  @Test
  void findsSchemasByNameAndNumber() {
    assertEquals(100, scott.ownerNumber());
    assertSame(scott, Schema.lookup(100));
    assertEquals("SCOTT", Schema.lookupOwnerName(100, false, false, false, null));
    assertSame(scott, Schema.currentSchema());
    assertSame(scott, Schema.lookupFixed(-2));
    assertSame(Schema.systemSchema, Schema.lookupFixed(0));
    assertNull(Schema.lookup("NOBODY"));
  }

  @Test
  void pseudoSchemasHaveTheirOwnNumbers() {
    assertSame(Schema.noSchema, Schema.lookup("-"));
    assertSame(Schema.noSchema, Schema.lookup(-1));
    assertNull(Schema.lookupFixed(-1));
    assertNull(Schema.lookup(-4));
    assertEquals(Schema.javaSysPrivSchema, Schema.get(Schema.javaSysPrivSchema.ownerNumber()));
    assertEquals(Schema.javaUserPrivSchema, Schema.get(Schema.javaUserPrivSchema.ownerNumber()));
    assertNull(Schema.get(-1));
  }

  @Test
  void lookupOwnerNameHonoursTheDisallowFlags() {
    boolean[] isRole = {false};
    // With the first flag true, a role's number gives its name and sets isRole[0]; with that flag
    // false, as in the next check, the same number gives null.
    assertEquals("CLERK", Schema.lookupOwnerName(101, true, false, false, isRole));
    assertTrue(isRole[0]);
    assertNull(Schema.lookupOwnerName(101, false, false, false, null));
    assertNull(Schema.lookupOwnerName(100, true, false, true, null));
    assertNull(Schema.lookupOwnerName(0, false, false, true, null));
    assertNull(Schema.lookupOwnerName(1, false, true, false, isRole));
    // isRole[0] is cleared even though the lookup gave null.
    assertFalse(isRole[0]);
    assertEquals("PUBLIC", Schema.lookupOwnerName(1, false, false, false, null));
    assertEquals("SCOTT", Schema.lookupOwnerName(-3, false, false, false, null));
  }

  @Test
  void rolesOfASchema() {
    assertTrue(scott.hasRole("CLERK"));
    assertTrue(scott.hasRole(Schema.publicSchema));
    assertFalse(scott.hasRole("ANALYST"));
    assertFalse(scott.hasRole(999));
    // SCOTT names a user, not a role, and the check throws instead of answering false.
    assertThrows(IllegalArgumentException.class, () -> scott.hasRole("SCOTT"));
    Id[] groups = scott.getGroups();
    // PUBLIC comes first among the groups, followed by the granted role CLERK.
    assertSame(Schema.publicSchema, groups[0]);
    assertEquals("CLERK", groups[1].getName());
    assertTrue(scott.inGroup(groups[1]));
  }

  @Test
  void rolesAreCachedUntilTheEndOfTheCall() throws Exception {
    Schema other = Schema.lookup("OTHER");
    assertFalse(other.hasRole("ANALYST"));
    // Grants ANALYST to OTHER; the grant stays in the shared database for any test that runs
    // later.
    TestDatabase.sys("insert into role_grants values(102, 103)");
    // The answer is still false because the earlier result is held until EndOfCallRegistry.endCall
    // runs the registered callbacks.
    assertFalse(other.hasRole("ANALYST"));
    EndOfCallRegistry.endCall();
    assertTrue(other.hasRole("ANALYST"));
  }

  @Test
  void findsClassesAsTheSchemaSeesThem() throws Exception {
    Class hello = scott.lookupClass("Hello");
    // Hello lives in SCOTT's schema, so it comes through a loader other than the test's own, and
    // OTHER cannot see it at all.
    assertNotSame(getClass().getClassLoader(), hello.getClassLoader());
    assertSame(String.class, scott.lookupClass("java.lang.String"));
    assertThrows(ClassNotFoundException.class, () -> Schema.lookup("OTHER").lookupClass("Hello"));
    assertThrows(ClassNotFoundException.class, () -> scott.lookupClass("NoSuchClass"));
  }
}
