/*
 * Adds the shell's own options to the login options that JdbcOptions provides.
 */
package oracle.aurora.server.tools.shell;

import oracle.aurora.util.tools.JdbcOptions;

/**
 * The shell's options: -fileout FILE, -oschema SCHEMA, -echo, -batch, -command (-c) COMMAND.
 */
public class ShellClientOptions extends JdbcOptions {
  public ShellClientOptions() {
    option(true, "-fileout");
    option(true, "-oschema");
    option(false, "-echo");
    option(false, "-batch");
    // -c is a second name for -command, which takes the command as its value.
    option(true, "-command", "-c");
  }
}
