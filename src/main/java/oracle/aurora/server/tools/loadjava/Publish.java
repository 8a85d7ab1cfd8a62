/*
 * Builds SQL package specifications that expose public static methods of parsed class files as
 * Java-backed procedures and functions. Each class read through Dig is filed under the package
 * named by the -publish option. Packages sit in a Hashtable keyed by their transformed name, so
 * several classes can share one package. Each Package collects Method entries that pair an SQL
 * signature with a Java signature. publishPackages and dropPackages then send CREATE or DROP DDL
 * through the JDBC helper for every collected package, and do nothing until a package has been
 * added.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.classfile.Type;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/** This class generates SQL wrappers for publishable methods. A method is
*  publishable if it is public, static and either takes mappable scalars
*  or string values as all arguments, or takes a single String[] argument
*  (published with zero to pubmain string arguments); in both cases it must
*  return void or a mappable value.<br>
*/
class Publish
extends Base {

  private Msg mkMsg = MkMsg.mkMsg;

  /**
   * Highest number of VARCHAR arguments given to wrappers of String[] methods; the default of 3
   * yields four overloads, with 0 to 3 arguments.
   */
  int pubMain = 3;
  Hashtable packages;

  Publish (LoadJavaState state) {
    super (state);
    // A -pubmain value that is not a number becomes -1, so the loop in addMainMethod never runs
    // and no String[] method gets a wrapper.
    if (state.getOpts().getString("-pubmain") != null)
      pubMain = pubMainOf (state.getOpts());
  }

  int pubMainOf (Options opts) {
    int n = -1;
    String nString = opts.getString ("-pubmain");
    if (nString != null)
      try {
        n = Integer.parseInt (nString);
      }
      catch (NumberFormatException ignore) {
      }
    return n;
  }

  void add (InputStream in, Options opts)
  throws ToolException, IOException {
    Dig dig = new Dig (new Raw.Class (in));
    // Reads the class bytes from the stream and hands the parsed class on with the state's
    // options.
    add (dig.getClazz(), state.getOpts());
  }
  void add (Dig.Class clazz, Options opts) {
    // Also verify "-publish" option presence.
    if (opts.getString("-publish") == null) return;
    // Only public classes are examined; for others nothing is added and nothing is counted.
    if (clazz.isPublic()) {
      Package pkg = addPackage (opts.getString("-publish"), opts);
      Dig.Methods methods = clazz.getMethods();
      for (int index = 0; index < methods. count(); index++) {
        Dig.Member method = methods.get (index);
        // Size before and after is compared because addMethod may add nothing (the method is not
        // public static, its types do not map, or its SQL signature is a duplicate). A String[]
        // method can add several overloads but raises ld_published only once.
        int declared = pkg.methods.size();
        pkg.addMethod (method, opts);
        if (pkg.methods.size() > declared)
          getState().ld_published++;
      }
    }
  }

  Package addPackage (String name, Options opts) {
    // Classes published under the same name share one Package because lookup uses the transformed
    // name.
    String tName = transform (name, opts);
    Package pkg = null;
    // The table is created on first use, so there is nothing to look up on that first call.
    if (packages == null)
      packages = new Hashtable();
    else
      pkg = (Package) packages.get (tName);
    if (pkg == null) {
      pkg = new Package (tName, opts);
      packages.put (tName, pkg);
    }
    return pkg;
  }

  String transform (String name, Options opts) {
    // Without -casesensitivepub, "getName" becomes GET_NAME: an underscore goes before each
    // capital that follows a lowercase letter, and all letters are uppercased. "URLValue" becomes
    // URLVALUE, since no capital follows a lowercase letter. With the option, the case is kept and
    // a name with any lowercase letter is quoted, e.g. "getName" with quotes, while ABC stays
    // unquoted.
    boolean needsQuotes = false;
    if (opts.getBoolean ("-casesensitivepub")) {
      boolean hasLower = false;
      for (int index = 0; !hasLower && index < name.length(); index++)
        hasLower = Character.isLowerCase(name.charAt(index));
      needsQuotes = hasLower;
    }
    else {
      StringBuffer newName = new StringBuffer (name.length());
      boolean prevIsLower = false;
      for (int index = 0; index < name.length(); index++) {
        char c = name.charAt (index);
        boolean isUpper = Character.isUpperCase(c);
        if (prevIsLower && isUpper)
          newName.append ('_');
        newName.append (Character.toUpperCase(c));
        prevIsLower = Character.isLowerCase(c);
      }
      name = newName.toString();
    }
    // The name is cut to 31 characters before quoting, so the quotes are not counted, and names
    // that agree in their first 31 characters become the same name.
    if (name.length() > 31)
      name = name.substring (0, 31);
    if (needsQuotes)
      name = '"' + name + '"';
    return name;
  }

  boolean isString (Type t) {
    // Class names are compared in the internal slash-separated form.
    final String stringClassName = "java/lang/String";
    String name = t.getClassName();
    return (name != null && name.equals(stringClassName));
  }

  void publishPackages() {
    if (packages != null) {
      Enumeration pkgs = packages.elements();
      while (pkgs.hasMoreElements()) {
        Package pkg = (Package) pkgs.nextElement();
        pkg.publish();
      }
    }
  }

  void dropPackages() {
    if (packages != null) {
      Enumeration pkgs = packages.elements();
      while (pkgs.hasMoreElements()) {
        Package pkg = (Package) pkgs.nextElement();
        pkg.drop();
      }
    }
  }

  class Package {
    boolean definers;
    String name;
    Vector methods;

    Package (String name, Options opts) {
      this.name = name;
      methods = new Vector();
      definers = opts.getBoolean ("-definers");
    }

    void addMethod (Dig.Member method, Options opts) {
      // The scalar form is tried first. A method with no parameters passes that test when its
      // return type is void or mappable.
      if (method.isStatic() && method.isPublic()) {
        if (isMappableMethod (method.getType()))
          addMappableMethod (method, opts);
        else if (isMainMethod (method.getType()))
          addMainMethod (method, opts);
      }
    }

    boolean isMappableMethod (Type t) {
      boolean mappable = true;
      Type[] args = t.params();
      for (int argIndex = 0; mappable && argIndex < args.length; argIndex++)
        mappable = isMappableValue (args[argIndex]);
      Type r = t.returnType();
      if (mappable)
        mappable = r.isPrimitive('V') || isMappableValue (r);
      return mappable;
    }

    boolean isMappableValue (Type type) {
      boolean mappable;
      // Kinds are JVM descriptor letters: the eight primitives map, and of object types only
      // String does; void, arrays and method types do not.
      switch (type.getKind()) {
        case 'Z':
        case 'B':
        case 'C':
        case 'S':
        case 'I':
        case 'J':
        case 'F':
        case 'D':
          mappable = true;
          break;
        case 'V':
        case '[':
        case '(':
          mappable = false;
          break;
        case 'L':
          mappable = (isString (type));
          break;
        default:
          mappable = false;
      }
      return mappable;
    }

    boolean isMainMethod (Type methodType) {
      Type rType = methodType.returnType();
      Type[] args = methodType.params();
      // Requires exactly one parameter of type String[]; a String[][] parameter fails the dim
      // check.
      boolean oneStringArg =
        ((args.length == 1)
         && (args[0].isArray())
         && (args[0].dim() == 1)
         && (isString (args[0].elem())));
      boolean returnOk = (rType.isPrimitive('V') || isMappableValue (rType));
      return (oneStringArg && returnOk);
    }

    void addMappableMethod (Dig.Member method, Options opts) {
      Type type = method.getType();
      String name = method.getName();
      String sqlName = transform (name, opts);
      String className = method.containingClass().getName();
      String javaName = className + "." + name;
      String[] sqlArgs = toSql (type.params());
      addMethod (sqlName, sqlArgs, toSql (type.returnType()), javaName, type.params(), type.returnType());
    }

    void addMethod (String sqlName, String[] sqlArgs, String sqlReturn,
                    String javaName, Type[] javaArgs, Type javaReturn) {

      StringBuffer sqlDecl = new StringBuffer();
      // toSql returns null for void, which makes the wrapper a PROCEDURE rather than a FUNCTION.
      if (sqlReturn == null)
        sqlDecl.append("PROCEDURE ");
      else
        sqlDecl.append("FUNCTION ");
      sqlDecl.append (sqlName);
      // With no arguments the parentheses are left out. A method add(int,int) returning int gives
      // FUNCTION ADD(arg0 NUMBER,arg1 NUMBER) RETURN NUMBER.
      if (sqlArgs.length > 0) {
        sqlDecl.append('(');
        for (int argIndex = 0; argIndex < sqlArgs.length; argIndex++) {
          sqlDecl.append("arg").append(Integer.toString(argIndex));
          sqlDecl.append(' ').append(sqlArgs[argIndex]);
          if ((argIndex + 1) < sqlArgs.length)
            sqlDecl.append(',');
        }
        sqlDecl.append(')');
      }
      if (sqlReturn != null)
        sqlDecl.append(" RETURN ").append(sqlReturn);

      StringBuffer javaDecl = new StringBuffer();
      javaDecl.append(javaName);
      javaDecl.append('(');
      for (int argIndex = 0; argIndex < javaArgs.length; argIndex++) {
        javaDecl.append(javaArgs[argIndex].declaration());
        if ((argIndex + 1) < javaArgs.length)
          javaDecl.append(',');
      }
      javaDecl.append(')');
      if(!javaReturn.isPrimitive('V'))
        javaDecl.append(" return ").append(javaReturn.declaration());

      String sDecl = sqlDecl.toString();
      String jDecl = javaDecl.toString();

      // Duplicates are detected on the SQL text alone, so Java overloads such as f(int) and
      // f(long), which both map to NUMBER, collide. The first one added is kept, and the later one
      // is reported and dropped.
      Enumeration priors = methods.elements();
      boolean ok = true;
      while (priors.hasMoreElements() && ok) {
        Method prior = (Method) priors.nextElement();
        if (prior.sqlSignature.equals(sDecl)) {
          msg(mkMsg.m("duplicate declarations of {0} as {1} and {2} ", sDecl, prior.javaSignature, jDecl));
          ok = false;
        }
      }
      if (ok)
        methods.addElement (new Method (sDecl, jDecl));
    }

    void addMainMethod (Dig.Member method, Options opts) {
      Type type = method.getType();
      String name = method.getName();
      String sqlName = transform (name, opts);
      String className = method.containingClass().getName();
      String javaName = className + "." + name;
      String sqlReturn = toSql (type.returnType());
      // The count runs from 0 up to pubMain inclusive, and every overload points at the same
      // String[] Java method. With pubMain 2, main yields MAIN, MAIN(arg0 VARCHAR) and MAIN(arg0
      // VARCHAR,arg1 VARCHAR).
      for (int argCount = 0; argCount <= pubMain; argCount++) {
        String[] sqlArgs = new String[argCount];
        for (int sqlIndex = 0; sqlIndex < argCount; sqlIndex++)
          sqlArgs[sqlIndex] = "VARCHAR";
        addMethod (sqlName, sqlArgs, sqlReturn, javaName, type.params(), type.returnType());
      }
    }

    /**
     * Boolean and all numeric primitives become NUMBER, while char and String become VARCHAR. A
     * null result marks void or a type that has no SQL form.
     */
    String toSql (Type type) {
      String mapped;
      switch (type.getKind()) {
        case 'Z':
        case 'B':
        case 'S':
        case 'I':
        case 'J':
        case 'F':
        case 'D':
          mapped = "NUMBER";
          break;
        case 'C':
          mapped = "VARCHAR";
          break;
        case 'V':
        case '[':
        case '(':
          mapped = null;
          break;
        case 'L':
          if (isString (type))
            mapped = "VARCHAR";
          else
            mapped = null;
          break;
        default:
          mapped = null;
      }
      return mapped;
    }

    String [] toSql (Type[] types) {
      // A null parameter array gives an empty result rather than failing.
      String [] sql = new String [types==null? 0:types.length];
      for (int index = 0; index < sql.length; index++)
        sql[index] = toSql (types[index]);
      return sql;
    }

    void publish() {
        msg (mkMsg.m("publishing: wrapper {0}", toString()));

        // The DDL uses CREATE OR REPLACE, so publishing again replaces an earlier specification
        // with the same name.
        getJdbc().executeDDL (ddl(), "creating SQL wrapper " + this);
    }

    void drop() {
        msg (mkMsg.m("dropping  : wrapper {0}", toString()));

        getJdbc().executeDDL ("DROP PACKAGE " + name, "dropping SQL wrapper " + this);
    }

    /**
     * Produces, for example, CREATE OR REPLACE PACKAGE P AUTHID CURRENT_USER AS, then one indented
     * "signature AS LANGUAGE JAVA NAME '...'" line per method ending in a semicolon, then END;.
     */
    String ddl() {
      StringBuffer sql = new StringBuffer();
      sql.append("CREATE OR REPLACE PACKAGE ");
      sql.append(name);
      // AUTHID CURRENT_USER makes the wrappers run with the caller's privileges, AUTHID DEFINER
      // (-definers) with the package owner's.
      sql.append(definers ? " AUTHID DEFINER AS\n" : " AUTHID CURRENT_USER AS\n");
      Enumeration eMethods = methods.elements();
      while (eMethods.hasMoreElements()) {
        Method m = (Method) eMethods.nextElement();
        sql.append("    ").append(m.toString()).append(";\n");
      }
      sql.append("END;");
      return sql.toString();
    }

    public String toString() {
      return "package " + name;
    }
  }

  class Method {
    String sqlSignature;
    String javaSignature;
    Method(String sqlSignature, String javaSignature) {
      this.javaSignature = javaSignature;
      this.sqlSignature = sqlSignature;
    }

    public String toString() {
      // Joins the SQL signature to the Java signature in the call-spec form used inside the
      // package body of ddl().
      return sqlSignature + " AS LANGUAGE JAVA NAME '" + javaSignature + "'";
    }
  }

  /**
   * Standalone entry: parses options, treats the remaining arguments as class file paths, and
   * publishes what they yield.
   */
  public static void main (String[] argv)
  throws ToolsException, IOException, ToolException {

    LoadJavaState state = new LoadJavaState();
    Options.Args args = new Options.Args(argv);
    state.parseArgs (args);
    String[] files = args.unused();
    Publish publish = state.getPublish();
    for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
      try (FileInputStream in = new FileInputStream (files[fileIndex])) {
        Dig dig = new Dig (new Raw.Class (in));
        publish.add (dig.getClazz(), state.getOpts());
      }
    }
    // Returns at once when nothing was collected, e.g. when -publish was not given.
    if (publish.packages == null) return;
    Enumeration pkgEnum = publish.packages.elements();
    while (pkgEnum.hasMoreElements()) {
      Package pkg = (Package) pkgEnum.nextElement();
      System.out.println(pkg);
      System.out.println(pkg.ddl());
      // Each package's name and DDL are printed before the DDL is executed.
      pkg.publish();
    }
  }
}
