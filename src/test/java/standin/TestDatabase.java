/*
 * Builds the shared database once per JVM in its static initializer, after deleting test.mv.db
 * under DIR so each run starts empty. It also offers helpers to log in, to run SQL as SYS and to
 * compile classes. Every test sees this same state, so rows that one test adds are visible to the
 * tests that run after it.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.tools.ToolProvider;

/**
 * The stand-in database that the tests share, made anew for each run: users SCOTT and OTHER
 * (password "password"), role CLERK granted to SCOTT, role ANALYST, and in SCOTT's schema the
 * class Hello, which prints its arguments.
 */
public class TestDatabase {
  /**
   * Requires -Dstandin.dir; without it Path.of gets null, and the class fails to initialize.
   */
  public static final Path DIR = Path.of(System.getProperty("standin.dir"));

  static {
    try {
      Files.createDirectories(DIR);
      Files.deleteIfExists(DIR.resolve("test.mv.db"));
      sys("insert into users values(100, 'SCOTT', 'password', 1), (101, 'CLERK', null, 0),"
          + " (102, 'OTHER', 'password', 1), (103, 'ANALYST', null, 0)");
      sys("insert into role_grants values(100, 101)");
      // Hello is stored only after the SCOTT login, so that SCOTT's session is current when store
      // runs.
      login("SCOTT");
      Host.store("Hello", "class", hello(), null);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static Connection login(String user) throws SQLException {
    // SYS's password is sys and everyone else's is password; the connection is returned still
    // open.
    return DriverManager.getConnection("jdbc:thin:@test", user,
        user.equals("SYS") ? "sys" : "password");
  }

  /** Runs SQL logged in as SYS; the session is SYS's afterwards. */
  public static void sys(String sql) throws SQLException {
    login("SYS").createStatement().execute(sql);
  }

  /** The class file of Hello. */
  public static byte[] hello() throws IOException {
    return Files.readAllBytes(compile("Hello", "public class Hello {"
        + " public static void main(String[] a) { System.out.println(String.join(\" \", a)); } }"));
  }

  /** Compiles a class, out of the tests' class path, and gives its class file. */
  public static Path compile(String name, String source) throws IOException {
    Path dir = Files.createTempDirectory("classes");
    Path file = Files.writeString(dir.resolve(name + ".java"), source);
    // Each call uses a new temporary directory, so classes with the same name do not clash.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), file.toString());
    return dir.resolve(name + ".class");
  }
}
