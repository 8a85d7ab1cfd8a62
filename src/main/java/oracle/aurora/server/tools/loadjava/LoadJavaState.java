/*
 * Holds one run's options, database, lazily built publisher, counts and last error cause, all
 * shared through Base.
 */
package oracle.aurora.server.tools.loadjava;

/**
 * A run of the load tool: its options, database, publisher, counts and errors.
 */
class LoadJavaState {
  private final Options opts = new Options();
  final DatabaseOptions database = new DatabaseOptions(this);
  private Publish publish;
  int ld_classes;
  int ld_resources;
  int ld_published;
  int errors;
  /** The cause of the last error. */
  Exception chain;

  Options getOpts() {
    return opts;
  }

  void parseArgs(Options.Args args) {
    opts.parseArgs(args);
  }

  Publish getPublish() {
    // Built on first use, so a run that stores no class and lacks -publish never creates one.
    if (publish == null)
      publish = new Publish(this);
    return publish;
  }
}
