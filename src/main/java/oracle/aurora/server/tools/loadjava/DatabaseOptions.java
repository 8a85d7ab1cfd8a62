/*
 * Opens the connection lazily and then reuses it for the rest of the run, and reports failed
 * statements as tool errors rather than exceptions.
 */
package oracle.aurora.server.tools.loadjava;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database that the options name: the login's connection, or with -kprb the server's own,
 * made at first use.
 */
class DatabaseOptions extends Base {
  private Connection connection;

  DatabaseOptions(LoadJavaState state) {
    super(state);
  }

  Connection getConnection() throws SQLException {
    // The first call decides the connection from -kprb; later calls return the same one even if
    // the options change.
    if (connection == null)
      connection = state.getOpts().getBoolean("-kprb")
          ? DriverManager.getConnection("jdbc:default:connection:")
          : state.getOpts().getConnection();
    return connection;
  }

  /** Runs a statement; a failure is an error of what it was doing. */
  void executeDDL(String sql, String what) {
    try (Statement s = getConnection().createStatement()) {
      s.execute(sql);
    } catch (SQLException ex) {
      // The cause is kept so that the final ToolsException can chain it.
      state.chain = ex;
      err(what + ": " + ex.getMessage());
    }
  }
}
