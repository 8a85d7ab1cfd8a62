import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.aurora.rdbms.Schema;

/**
 * The host's part of the server-side jobs: logs a session in through the stand-in host, then
 * calls the jobs as code running in the server would.
 *   schema DATABASE USER PASSWORD ROLE CLASS: the Schema jobs, as USER
 */
public class Example {
  public static void main(String[] args) throws Exception {
    login(args[1], args[2], args[3]);
    if (args[0].equals("schema"))
      schema(args[2], args[4], args[5]);
  }

  static void login(String database, String user, String password) throws SQLException {
    DriverManager.getConnection("jdbc:thin:@" + database, user, password);
  }

  static void schema(String user, String role, String className) throws ClassNotFoundException {
    Schema s = Schema.lookup(user);
    System.out.println("lookup(\"" + user + "\"): " + s + ", number " + s.ownerNumber());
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
    try {
      s.lookupClass("NoSuchClass");
    } catch (ClassNotFoundException e) {
      System.out.println("lookupClass(\"NoSuchClass\"): " + e);
    }
  }
}
