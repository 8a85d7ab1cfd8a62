/*
 * Parses the options, collects file names, and loads each file in turn, so a failure on one file
 * is counted and the rest still load. Each stored class is also handed to the run's Publish, and
 * with -publish set the packages are published once at the end. A summary of the counts is always
 * printed, and only then is a ToolsException thrown if any error was counted.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/**
 * The load tool: loads each named file into the login's schema, a class under the name that its
 * class file gives, each entry of a jar or zip file the same way, any other file as a resource;
 * with -publish, publishes the wrappers of the classes at the end.
 */
public class LoadJava extends Base {
  private Msg mkMsg = MkMsg.mkMsg;
  /**
   * File names in argument order; load goes through them in the same order.
   */
  Vector fileNames = new Vector();

  public LoadJava() {
    super(new LoadJavaState());
  }

  Options getOpts() {
    return state.getOpts();
  }

  String[] parseArgs(String[] argv) {
    return getOpts().parseArgs(argv);
  }

  void addFileName(String name) {
    fileNames.addElement(name);
  }

  public void command(String[] argv) throws ToolsException {
    // Anything still starting with a dash after option parsing is reported as unknown, not treated
    // as a file.
    for (String arg : parseArgs(argv))
      if (arg.startsWith("-"))
        err(mkMsg.m("unrecognized option{0}", arg));
      else
        addFileName(arg);
    for (Object name : fileNames)
      try {
        load((String) name);
      } catch (IOException | SQLException | ToolException ex) {
        state.chain = ex;
        err(name + ": " + ex);
      }
    // Publishing happens once, after every file, so it sees all the classes that were loaded.
    if (getOpts().getString("-publish") != null)
      state.getPublish().publishPackages();
    msg(mkMsg.m("Classes Loaded: {0}\nResources Loaded: {1}\nMethods Published: {2}\nErrors: {3}",
        state.ld_classes, state.ld_resources, state.ld_published, state.errors));
    // Carries the cause of the last error only.
    if (state.errors > 0)
      throw new ToolsException(mkMsg.m("{0} errors", state.errors), state.chain);
  }

  void load(String name) throws IOException, SQLException, ToolException {
    // The whole file is read into memory before its kind is checked.
    byte[] bytes = Files.readAllBytes(Path.of(name));
    if (name.endsWith(".jar") || name.endsWith(".zip"))
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
        // Directory entries are skipped, and every other entry is stored under its own entry name.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
          if (!entry.isDirectory())
            store(entry.getName(), zip.readAllBytes());
      }
    else
      store(name, bytes);
  }

  /** Stores the file through the server's procedure, and hands a class on to Publish. */
  void store(String name, byte[] bytes) throws IOException, SQLException, ToolException {
    boolean isClass = name.endsWith(".class");
    // The stored name comes from the class file rather than the path: "a/B.class" holding class
    // a.B is stored as "a.B".
    if (isClass)
      name = new Dig(new Raw.Class(new ByteArrayInputStream(bytes))).getClazz().getName();
    String kind = isClass ? "class" : "resource";
    try (PreparedStatement call =
        getJdbc().getConnection().prepareStatement("call java_store(?, ?, ?, ?)")) {
      call.setString(1, name);
      call.setString(2, kind);
      call.setBytes(3, bytes);
      // The resolver is sent only for classes; a resource always gets null.
      call.setString(4, isClass ? getOpts().getString("-resolver") : null);
      call.execute();
    }
    msg(mkMsg.m("loading   : {0} {1}", kind, name));
    if (isClass) {
      state.ld_classes++;
      // Publish gets its own stream over the same bytes, since the class file was already read
      // once.
      state.getPublish().add(new ByteArrayInputStream(bytes), getOpts());
    } else
      state.ld_resources++;
  }
}
