/*
 * Logs in once at construction, then runs each command in the server through a single procedure
 * call and prints the text that comes back.
 */
package oracle.aurora.server.tools.shell;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.aurora.util.tools.JdbcOptions;
import oracle.aurora.util.tools.ToolException;

/**
 * The shell's login: sends each command to the server's shell procedure, its words as parameters.
 */
public class JDBCShellConnection {
  private final Connection connection;

  public JDBCShellConnection(JdbcOptions options) throws ToolException {
    try {
      connection = options.getConnection();
    } catch (SQLException ex) {
      // A failed login becomes a ToolException that keeps the SQLException as its cause.
      throw new ToolException("login failed: ", ex);
    }
  }

  /** Runs the command in the server, printing what it printed if print; never asks to exit. */
  public boolean invoke_command(String[] argv, boolean print) throws ToolException {
    try (PreparedStatement call = connection.prepareStatement("call java_shell(?)")) {
      call.setObject(1, argv);
      ResultSet result = call.executeQuery();
      // Only the first row is read; its single column holds the command's output.
      result.next();
      String printed = result.getString(1); // null when nothing was printed
      if (print && printed != null)
        System.out.print(printed);
      return false;
    } catch (SQLException ex) {
      // Any SQL failure becomes a ToolException carrying the same message.
      throw new ToolException(ex.getMessage(), ex);
    }
  }

  public void close() throws SQLException {
    connection.close();
  }
}
