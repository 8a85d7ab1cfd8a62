package oracle.aurora.server.tools.loadjava;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;

/**
 * This class provides the main() entrance to the LoadJava tool.
 * A secondary entrance, "serverMain" allows LoadJava being run from
 * other server-side Java programs.
 */


public class LoadJavaMain {
  private Msg mkMsg = MkMsg.mkMsg;
  private boolean successFlag = true;
  private Exception exitException = null;
  public DatabaseOptions database;

  public static void main (String[] args) {

    // leading options (user, password, resolver) are read from stdin

    String line = null;
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      line = br.readLine();
      if (line == null) throw new IOException("end of input");
    }
    catch(IOException ioe) {
      System.out.println("Unable to read stdin: "+ioe.getMessage());
      // Exit code -1 marks an unreadable or empty stdin; a failed run exits with 1 and a
      // successful one returns normally.
      System.exit(-1);
    }

    // create the new argument array
    int len = args.length;
    // Each option found on the stdin line takes two slots ahead of the command-line arguments, so
    // len must match what the parsing below consumes.
    if (line.indexOf ("-u") != -1) len += 2;
    if (line.indexOf ("-P") != -1 || line.indexOf ("-p") != -1) len += 2;
    if (line.indexOf ("-resolver") != -1) len += 2;

    // since arguments may contain quoted values with blanks,
    // a plain split on " " is not enough,
    // so I'm doing my own (limited but working) parsing

    int pos = 0;
    String sp[] = line.split(" ");
    String allargs[] = new String[len];
    // The stdin line is read in a fixed order: -u with its value, then -P or -p with its value,
    // then -resolver; an option out of this order is not picked up.
    if (sp[pos].startsWith("-u")) {
      allargs[pos] = sp[pos++];
      allargs[pos] = sp[pos++];
    }
    if (pos < sp.length)
    if (sp[pos].equals("-P") || sp[pos].startsWith("-p")) {
      allargs[pos] = sp[pos++];
      // A literal "" token stands for an empty password.
      if (sp[pos].equals("\"\"")) {
        allargs[pos++] = "";
      }
      else {
        allargs[pos] = sp[pos++];
      }
    }
    if (pos < sp.length)
    if (sp[pos].equals("-resolver")) {
      allargs[pos] = sp[pos++];
      String res = " ";
      // -resolver swallows every remaining token, so it must come last; e.g. tokens "((* and
      // PUBLIC))" join to ((* PUBLIC)) once quotes become blanks and the ends are trimmed.
      for (int i = pos; i < sp.length; ++i) {
        res += sp[i]+" ";
      }
      res = res.replace('"', ' ').trim();
      allargs[pos++] = res;
    }

    // append original arguments
    System.arraycopy(args, 0, allargs, pos, args.length);

    LoadJavaMain m = new LoadJavaMain();

    // run does not rethrow tool failures; they show only through success(), which drives exit code
    // 1.
    m.run(allargs);

    // Calculate exitcode & exit.
    if (!m.success()) System.exit(1);
  }

  // serverMain without a resolver
  public static void serverMain (String args) {
    serverMain(args, null);
  }

  /**
   * Runs loadjava and throws a ToolsError if it did not succeed.
   */
  public static void serverMain (String args, String resolver) {
      
    if (args == null)
      throw new IllegalArgumentException ("Null argument string");
    LoadJavaMain m = new LoadJavaMain();
    
    // tokenize splits on whitespace only, so unlike main a value containing blanks cannot be
    // quoted here.
    String[] argv = m.tokenize(args, resolver);
    m.run(argv);
    if (!m.success()) {
        Exception ex = m.getException();
        if (ex != null) {
            throw new ToolsError("Error during loadjava: " + ex.getMessage() + ". Check trace file for details");
        }
        else {
            throw new ToolsError("Error during loadjava. Check trace file for details");
        }
    }
  }

  /*
   * Runs loadjava and stores 1 in success[0] if it completed
   * without exception, 0 otherwise.
   */
  public static void serverMain (String args, String resolver, int[] success) {

    LoadJavaMain m = new LoadJavaMain();
    
    String[] argv = m.tokenize(args, resolver);
    m.run(argv);
    // success needs at least one element; it is written only after run returns, 1 on success and 0
    // otherwise.
    success[0] = 0;
    if (m.success())
        success[0] = 1;
  }
  
  /**
   * Only ToolsException and ToolsError are caught and recorded; any other exception reaches the
   * caller.
   */
  void run (String[] argv) {

    LoadJava lj = new LoadJava();

    try {
      lj.command(argv);
    }
    catch (ToolsException ex) {

      System.err.println("exiting  : "+ex.getMessage());
      // With -debug the chained cause's stack trace is printed as well.
      if (lj.getOpts().getBoolean ("-debug"))
        if (ex.getChain() != null) ex.getChain().printStackTrace(System.err);
      exitException = ex;
      successFlag = false;

    }
    catch (ToolsError ex) {

      System.err.println("exiting  : "+ex.getMessage());
      successFlag = false;
      exitException = ex;
    }
  }

  boolean success() {

    return successFlag;
  }

  Exception getException() {

    return exitException;
  }

  // tokenizes, prefixed by -kprb and the optional resolver
  String[] tokenize(String args, String resolver) {

    Vector argv = new Vector();

    // -kprb always comes first, then the optional resolver pair, then the whitespace-separated
    // tokens of args.
    argv.addElement("-kprb");

    // optional resolver
    if (resolver != null) {
      argv.addElement("-resolver");
      argv.addElement(resolver);
    }

    StringTokenizer tokens = new StringTokenizer (args);
    while (tokens.hasMoreTokens()) argv.addElement (tokens.nextToken());

    String[] argArray = new String[argv.size()];
    argv.copyInto (argArray);

    return argArray;
  }

  public LoadJava parseArgs(String[] argv) throws ToolsException {
    LoadJava lj = new LoadJava();
    String[] unrecognized = lj.parseArgs(argv);
    for(int unrecIndex=0; unrecIndex<unrecognized.length; unrecIndex++) {
      String opt = unrecognized[unrecIndex];
      // namely the class and files
      if (opt != null && opt.length() != 0)
        if (opt.charAt (0) == '-')
          lj.err (mkMsg.m ("unrecognized option{0}", opt));
        else
          lj.addFileName(opt);
    }
    return lj;
  }

}
