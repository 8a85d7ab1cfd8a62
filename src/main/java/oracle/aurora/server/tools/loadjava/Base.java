/*
 * Holds the shared run state that every part of the load tool reads, and sends plain messages to
 * standard output and errors to standard error.
 */
package oracle.aurora.server.tools.loadjava;

/**
 * What the load tool's parts share: the run's state, its database and its messages.
 */
class Base {
  LoadJavaState state;

  Base(LoadJavaState state) {
    this.state = state;
  }

  LoadJavaState getState() {
    return state;
  }

  DatabaseOptions getJdbc() {
    return state.database;
  }

  void msg(String message) {
    System.out.println(message);
  }

  /** Reports an error, which makes the run fail. */
  void err(String message) {
    // The count is what LoadJava.command checks at the end to decide whether the run fails.
    state.errors++;
    System.err.println("error     : " + message);
  }
}
