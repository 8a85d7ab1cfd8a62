/*
 * Parses tool options against a table that subclasses fill through option: every alias maps to the
 * first name, and that name keys the parsed values. parseArgs marks consumed entries in a shared
 * Args, so several parsers can take turns on one command line, and the leftovers come back from
 * unused. getConnection then reads the parsed -user and -password.
 */
package oracle.aurora.util.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * The tools' option parser, with the login options: -user (-u) USER[/PASSWORD][@DATABASE] and
 * -password (-p, -P). Subclasses declare their own options.
 */
public class JdbcOptions {
  private final Map<String, String> names = new HashMap<>();
  private final Set<String> takeValues = new HashSet<>();
  private final Map<String, String> values = new HashMap<>();

  public JdbcOptions() {
    option(true, "-user", "-u");
    option(true, "-password", "-p", "-P");
  }

  /** Declares an option under its names, the one that getString and getBoolean take first. */
  protected void option(boolean takesValue, String... aliases) {
    for (String alias : aliases)
      names.put(alias, aliases[0]);
    if (takesValue)
      takeValues.add(aliases[0]);
  }

  /** Takes the options that this parser knows; gives the other arguments. */
  public String[] parseArgs(String[] argv) {
    Args args = new Args(argv);
    parseArgs(args);
    return args.unused();
  }

  public void parseArgs(Args args) {
    for (int i = 0; i < args.argv.length; i++) {
      String name = names.get(args.argv[i]);
      // Entries that are already used are skipped, so an argument another parser took as a value
      // is not read as an option.
      if (name == null || args.used[i])
        continue;
      args.used[i] = true;
      String value = null;
      // A value-taking option consumes the next argument whatever it looks like, so "-u -c" gives
      // -u the value -c. At the end of argv the option is stored with a null value, and then
      // getBoolean gives true while getString gives null.
      if (takeValues.contains(name) && i + 1 < args.argv.length) {
        args.used[++i] = true;
        value = args.argv[i];
      }
      // If an option is repeated, its last value is kept.
      values.put(name, value);
    }
  }

  public String getString(String name) {
    return values.get(name);
  }

  /** Whether the option was given. */
  public boolean getBoolean(String name) {
    return values.containsKey(name);
  }

  /** Logs in to the database that the login options name. */
  public Connection getConnection() throws SQLException {
    String user = getString("-user");
    String password = getString("-password");
    String database = null;
    if (user == null)
      throw new SQLException("no user given");
    // The database part starts after the last '@' and the password after the first '/'. So
    // "SCOTT/password@test" gives user SCOTT, password password and database test. A password
    // inside -user takes precedence over -password.
    int at = user.lastIndexOf('@');
    if (at >= 0) {
      database = user.substring(at + 1);
      user = user.substring(0, at);
    }
    int slash = user.indexOf('/');
    if (slash >= 0) {
      password = user.substring(slash + 1);
      user = user.substring(0, slash);
    }
    return DriverManager.getConnection("jdbc:thin:@" + database, user, password);
  }

  /** A command line, with the arguments that options have taken. */
  public static class Args {
    final String[] argv;
    final boolean[] used;

    public Args(String[] argv) {
      this.argv = argv;
      used = new boolean[argv.length];
    }

    public String[] unused() {
      return IntStream.range(0, argv.length).filter(i -> !used[i]).mapToObj(i -> argv[i])
          .toArray(String[]::new);
    }
  }
}
