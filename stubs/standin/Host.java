/*
 * Stand-in for the database server that hosts the Java VM. It keeps, in an H2 file database, the
 * dictionary (users and roles, role grants), the Java objects of each schema, the SQL wrapper
 * packages and the Java policy table; it holds the session logged in last (the server's default
 * connection); it serves the VM's natives (through the agent library built from standin.c) and the
 * procedures that the tools call, ending the call after each.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.rdbms.Schema;
import oracle.sql.CHAR;

public class Host {
  /** A new database: its tables (type# 1 is a user, 0 a role), first rows and procedures. */
  static final String[] CREATE = {
    "create table users(user# int primary key, name varchar unique not null, password varchar,"
        + " type# int not null)",
    "create table role_grants(grantee# int not null, role# int not null)",
    "create table java_objects(owner# int, name varchar, kind varchar, bytes varbinary,"
        + " resolver varchar, primary key(owner#, name, kind))",
    "create table packages(owner# int, name varchar, text varchar, primary key(owner#, name))",
    "create table java$policy$(kind# int, grantee# int, type_schema# int, type_name varchar,"
        + " name varchar, action varchar, status# int, key bigint primary key)",
    "insert into users values(0, 'SYS', 'sys', 1), (1, 'PUBLIC', null, 0)",
    "insert into java$policy$ values(0, 0, 0, 'oracle.aurora.rdbms.security.PolicyTablePermission',"
        + " '*', null, 2, 1)",
    "create alias java_store for 'standin.Host.store'",
    "create alias java_shell for 'standin.Host.shell'"
  };
  static final Pattern CREATE_PACKAGE = Pattern.compile(
      "\\s*CREATE\\s+OR\\s+REPLACE\\s+PACKAGE\\s+(\\S+).*END;\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  static final Pattern DROP_PACKAGE =
      Pattern.compile("\\s*DROP\\s+PACKAGE\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

  /** A login: its database, its user and its current schema. */
  static class Session {
    final Connection db;
    final int user;
    int schema;

    Session(Connection db, int user) {
      this.db = db;
      this.user = this.schema = user;
    }
  }

  /** The session logged in last in this process. */
  static Session current;
  private static final Map<Integer, ClassLoader> loaders = new HashMap<>();

  static Session session() {
    if (current == null)
      throw new IllegalStateException("no session: nobody has logged in");
    return current;
  }

  /** Logs USER in to the database file DATABASE in the folder that standin.dir names. */
  static Connection login(String database, String user, String password) throws SQLException {
    org.h2.Driver.unload(); // the stand-in, not H2, answers the default connection
    File file = new File(System.getProperty("standin.dir", "target/db"), database);
    Connection db = new org.h2.Driver().connect("jdbc:h2:file:" + file.getAbsolutePath()
        + ";MODE=Oracle;NON_KEYWORDS=KEY", new Properties());
    if (!db.getMetaData().getTables(null, "PUBLIC", "USERS", null).next())
      for (String sql : CREATE)
        db.createStatement().execute(sql);
    List<Object[]> found = sql(db,
        "select user# from users where name = ? and password = ? and type# = 1", user, password);
    if (found.isEmpty()) {
      db.close();
      throw new SQLException("invalid username/password; logon denied");
    }
    current = new Session(db, (Integer) found.get(0)[0]);
    return db;
  }

  static List<Object[]> sql(String sql, Object... params) {
    return sql(session().db, sql, params);
  }

  /** Runs SQL with the values as parameters; gives the rows of a query. */
  static List<Object[]> sql(Connection db, String sql, Object... params) {
    try (PreparedStatement s = db.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++)
        s.setObject(i + 1, params[i]);
      List<Object[]> rows = new ArrayList<>();
      if (s.execute())
        for (ResultSet r = s.getResultSet(); r.next(); ) {
          Object[] row = new Object[r.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++)
            row[i] = r.getObject(i + 1);
          rows.add(row);
        }
      return rows;
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** Keeps a package statement, which H2 cannot run, in the package table; false for others. */
  static boolean keepPackage(String statement) {
    Matcher m;
    if ((m = CREATE_PACKAGE.matcher(statement)).matches())
      sql("merge into packages values(?, ?, ?)", session().schema, m.group(1),
          statement);
    else if ((m = DROP_PACKAGE.matcher(statement)).matches())
      sql("delete from packages where owner# = ? and name = ?", session().schema, m.group(1));
    else
      return false;
    return true;
  }

  // Natives of Schema and DbmsJava (-3 is the login schema, -1 an unknown name).

  public static CHAR lookupName(int number, boolean allowRole, boolean disallowPublic,
      boolean disallowNonRole, boolean[] isRole) throws SQLException {
    List<Object[]> found = sql("select name, user#, type# from users where user# = ?",
        number == -3 ? session().user : number);
    return found.isEmpty() || hidden(found.get(0), allowRole, disallowPublic, disallowNonRole, isRole)
        ? null : new CHAR((String) found.get(0)[0], CHAR.DEFAULT_CHARSET);
  }

  public static int lookupNumber(CHAR name, boolean allowRole, boolean disallowPublic,
      boolean disallowNonRole, boolean[] isRole) {
    if (name == null)
      return session().schema;
    List<Object[]> found = sql("select name, user#, type# from users where name = ?",
        name.toString());
    return found.isEmpty() || hidden(found.get(0), allowRole, disallowPublic, disallowNonRole, isRole)
        ? -1 : (Integer) found.get(0)[1];
  }

  /** PUBLIC is hidden by disallowPublic, other roles unless allowRole, the rest by disallowNonRole. */
  private static boolean hidden(Object[] user, boolean allowRole, boolean disallowPublic,
      boolean disallowNonRole, boolean[] isRole) {
    boolean role = (Integer) user[2] == 0;
    if (isRole != null)
      isRole[0] = role;
    return (Integer) user[1] == Schema.PUBLIC_OWNER_NUMBER ? disallowPublic
        : role ? !allowRole : disallowNonRole;
  }

  /** The roles granted to the owner directly, then PUBLIC if withPublic. */
  public static int[] grantedRoles(int owner, boolean withPublic) {
    IntStream roles = sql("select role# from role_grants where grantee# = ?", owner).stream()
        .mapToInt(row -> (Integer) row[0]);
    return (withPublic ? IntStream.concat(roles, IntStream.of(Schema.PUBLIC_OWNER_NUMBER)) : roles)
        .toArray();
  }

  /** Whether the user holds the role: PUBLIC always, others granted directly or through roles. */
  public static boolean hasRole_(int user, int role) {
    return role == Schema.PUBLIC_OWNER_NUMBER
        || Arrays.stream(grantedRoles(user, false)).anyMatch(r -> r == role || hasRole_(r, role));
  }

  public static Class<?> classForNameAndSchema(String name, Schema schema)
      throws ClassNotFoundException {
    return loader(schema.ownerNumber()).loadClass(name);
  }

  static synchronized ClassLoader loader(int owner) {
    return loaders.computeIfAbsent(owner, SchemaLoader::new);
  }

  /** Defines a schema's classes from their stored bytes; its parent is the application's loader. */
  static class SchemaLoader extends ClassLoader {
    private final int owner;

    SchemaLoader(int owner) {
      super(Host.class.getClassLoader());
      this.owner = owner;
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes = bytes(owner, name, "class");
      if (bytes == null)
        throw new ClassNotFoundException(name);
      return defineClass(name, bytes, 0, bytes.length);
    }
  }

  /** Handle's native: the bytes of a resource stored in the schema, or null. */
  public static byte[] resourceBytes(String name, int owner) {
    return bytes(owner, name, "resource");
  }

  static byte[] bytes(int owner, String name, String kind) {
    List<Object[]> found = sql(
        "select bytes from java_objects where owner# = ? and name = ? and kind = ?", owner, name, kind);
    return found.isEmpty() ? null : (byte[]) found.get(0)[0];
  }

  // Procedures that the tools call.

  /** JAVA_STORE: stores a class or resource, with its resolver, in the session's current schema. */
  public static void store(String name, String kind, byte[] bytes, String resolver) {
    try {
      sql("merge into java_objects values(?, ?, ?, ?, ?)",
          session().schema, name, kind, bytes, resolver);
    } finally {
      EndOfCallRegistry.endCall();
    }
  }

  /**
   * JAVA_SHELL: runs a shell command in the session and hands back what it printed:
   * "java setschema NAME" sets the current schema, "java CLASS ARGS..." runs CLASS's main from
   * the current schema; any other command is refused.
   */
  public static String shell(String[] words) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      if (words.length == 3 && words[0].equals("java") && words[1].equals("setschema")) {
        List<Object[]> found = sql("select user# from users where name = ? and type# = 1", words[2]);
        if (found.isEmpty())
          System.out.println("no such schema: " + words[2]);
        else
          session().schema = (Integer) found.get(0)[0];
      } else if (words.length > 1 && words[0].equals("java"))
        loader(session().schema).loadClass(words[1]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(words, 2, words.length));
      else
        System.out.println("not a command of this server: " + String.join(" ", words));
    } catch (InvocationTargetException e) {
      System.out.println(e.getCause());
    } catch (Exception e) {
      System.out.println(e);
    } finally {
      System.setOut(out);
      EndOfCallRegistry.endCall();
    }
    return printed.toString();
  }
}
