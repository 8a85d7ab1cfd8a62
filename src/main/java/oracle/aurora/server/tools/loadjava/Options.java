/*
 * Adds the load tool's own options to the login options that JdbcOptions provides.
 */
package oracle.aurora.server.tools.loadjava;

import oracle.aurora.util.tools.JdbcOptions;

/**
 * The load tool's options: the login options, -kprb (the server's own connection), -resolver,
 * -debug, -publish, -pubmain, -definers and -casesensitivepub.
 */
public class Options extends JdbcOptions {
  public Options() {
    // The first argument is true for options that take a value, which LoadJava reads with
    // getString, and false for flags read with getBoolean.
    option(false, "-kprb");
    option(true, "-resolver");
    option(false, "-debug");
    option(true, "-publish");
    option(true, "-pubmain");
    option(false, "-definers");
    option(false, "-casesensitivepub");
  }
}
