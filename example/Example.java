/*
 * Runs one of three server-side exercises, chosen by the first argument; the second argument is
 * always the database that every login connects to. The schema mode logs in and prints what
 * Schema's lookups, role tests, groups and class lookups return for that user. The policy mode
 * switches between SYS and SCOTT through as, and after each change an implies check shows what
 * SCOTT now holds. The load mode logs in and runs the loader twice: first on the remaining
 * arguments, then on a file that does not exist.
 */
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.security.PolicyTableManager;
import oracle.aurora.server.tools.loadjava.LoadJavaMain;
import oracle.aurora.server.tools.loadjava.ToolsError;

/**
 * The host's part of the server-side jobs: logs a session in through the stand-in host, then
 * calls the jobs as code running in the server would.
 *   schema DATABASE USER PASSWORD ROLE CLASS: the Schema jobs, as USER
 *   policy DATABASE SYS_PASSWORD SCOTT_PASSWORD: the policy table, as SYS and SCOTT (and OTHER)
 *   load DATABASE USER PASSWORD ARGS...: LoadJavaMain.serverMain(ARGS), then of a missing file
 */
public class Example {
  /**
   * Set by main before any login, because login appends it to the thin URL prefix.
   */
  static String database;
  /**
   * Index 0 holds the SYS password and index 1 the SCOTT password; as chooses between them.
   */
  static String[] passwords;

  public static void main(String[] args) throws Exception {
    database = args[1];
    if (args[0].equals("schema")) {
      login(args[2], args[3]);
      schema(args[2], args[4], args[5]);
    } else if (args[0].equals("policy")) {
      // Filled before policy runs, since every as call inside it reads this array.
      passwords = new String[] {args[2], args[3]};
      policy();
    } else if (args[0].equals("load")) {
      login(args[2], args[3]);
      // Every argument after the password is joined with single spaces into the one command string
      // that serverMain takes.
      LoadJavaMain.serverMain(String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
      // The run on a missing file is wrapped so that a ToolsError it throws is printed instead of
      // ending main.
      try {
        LoadJavaMain.serverMain("NoSuchFile.class");
      } catch (ToolsError e) {
        System.out.println(e);
      }
    }
  }

  static void login(String user, String password) throws SQLException {
    // The connection is opened only for its login; the returned object is not kept.
    DriverManager.getConnection("jdbc:thin:@" + database, user, password);
  }

  static void as(String user) throws SQLException {
    System.out.println("-- as " + user);
    // SYS gets the first password and every other user gets the second, so OTHER would use
    // SCOTT's.
    login(user, passwords[user.equals("SYS") ? 0 : 1]);
  }

  static void implies(String name, String action) throws Exception {
    System.out.println("implies " + name + " " + action + ": "
        + PolicyTableManager.implies("java.io.FilePermission", name, action));
  }

  static void grant(String user, String name) throws Exception {
    // A SecurityException from the grant is printed in place of the key, so a refused grant does
    // not stop the run.
    try {
      System.out.println("grant " + user + " " + name + ": key "
          + PolicyTableManager.grant(user, "java.io.FilePermission", name, "read"));
    } catch (SecurityException e) {
      System.out.println("grant " + user + " " + name + ": " + e);
    }
  }

  static void policy() throws Exception {
    as("SYS");
    // The grant's key is kept so that later steps can enable, disable and delete that same row.
    long key = PolicyTableManager.grant("SCOTT", "java.io.FilePermission", "/tmp/*", "read");
    PolicyTableManager.restrict("SCOTT", "java.io.FilePermission", "/tmp/secret", "read");
    as("SCOTT");
    implies("/tmp/x", "read");
    implies("/tmp/secret", "read");
    implies("/tmp/x", "write");
    as("SYS");
    PolicyTableManager.revoke("SCOTT", "java.io.FilePermission", "/tmp/*", "read");
    as("SCOTT");
    implies("/tmp/x", "read");
    as("SYS");
    PolicyTableManager.enable(key);
    as("SCOTT");
    implies("/tmp/x", "read");
    as("SYS");
    PolicyTableManager.delete(key);
    as("SCOTT");
    implies("/tmp/x", "read");
    as("SYS");
    // These act on a key whose row was just deleted; the implies check below shows what SCOTT
    // holds afterwards.
    PolicyTableManager.disable(key);
    PolicyTableManager.delete(key);
    PolicyTableManager.enable(key);
    as("SCOTT");
    implies("/tmp/x", "read");
    grant("SCOTT", "/tmp/*");
    // keys starts at 0, so the printed key stays 0 unless the call writes a key into keys[0].
    long[] keys = {0};
    PolicyTableManager.grant("SCOTT", "NoSuchPermission", "x", null, keys);
    System.out.println("grant of NoSuchPermission: key " + keys[0]);
    as("SYS");
    // SYS gives SCOTT a right over the /tmp/y FilePermission rows; SCOTT then tries /tmp/y and
    // /tmp/z for OTHER, and each attempt prints a key or an exception.
    PolicyTableManager.grantPolicyPermission("SCOTT", "SYS", "java.io.FilePermission", "/tmp/y");
    as("SCOTT");
    grant("OTHER", "/tmp/y");
    grant("OTHER", "/tmp/z");
  }

  static void schema(String user, String role, String className) throws ClassNotFoundException {
    Schema s = Schema.lookup(user);
    System.out.println("lookup(\"" + user + "\"): " + s + ", number " + s.ownerNumber());
    // Compares by identity, so it prints true only if the number lookup returns the very object
    // that the name lookup returned.
    System.out.println("lookup(" + s.ownerNumber() + ") is the same object: "
        + (Schema.lookup(s.ownerNumber()) == s));
    System.out.println("lookupOwnerName(" + s.ownerNumber() + "): "
        + Schema.lookupOwnerName(s.ownerNumber(), false, false, false, null));
    System.out.println("currentSchema(): " + Schema.currentSchema());
    System.out.println("lookupFixed(-2): " + Schema.lookupFixed(-2));
    System.out.println("lookup(\"-\") is noSchema: " + (Schema.lookup("-") == Schema.noSchema));
    System.out.println("lookup(\"NOBODY\"): " + Schema.lookup("NOBODY"));
    System.out.println("hasRole(\"" + role + "\"): " + s.hasRole(role));
    System.out.println("hasRole(PUBLIC): " + s.hasRole(Schema.publicSchema));
    System.out.println("getGroups(): " + Arrays.toString(s.getGroups()));
    System.out.println("lookupClass(\"" + className + "\"): " + s.lookupClass(className));
    // A missing class is expected here; its ClassNotFoundException is printed rather than passed
    // up.
    try {
      s.lookupClass("NoSuchClass");
    } catch (ClassNotFoundException e) {
      System.out.println("lookupClass(\"NoSuchClass\"): " + e);
    }
  }
}
