/*
 * Runs loadjava's entry points end to end against the shared database and checks what they leave
 * there. It then unit-tests option parsing, the name folding and type mapping of Publish, and the
 * reading of class files with Raw and Type. packageText reads a published package's source back
 * from the packages table; it logs in as SCOTT, which also makes SCOTT's session current.
 */
package oracle.aurora.server.tools.loadjava;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.classfile.Type;
import oracle.aurora.util.tools.ToolException;
import org.junit.jupiter.api.Test;
import standin.TestDatabase;

class LoadJavaTest {
  static String packageText(String name) throws Exception {
    PreparedStatement s = TestDatabase.login("SCOTT")
        .prepareStatement("select text from packages where name = ?");
    s.setString(1, name);
    ResultSet r = s.executeQuery();
    return r.next() ? r.getString(1) : null;
  }

  @Test
  void mainLoadsClassesJarsAndResources() throws Exception {
    Path jar = Files.createTempFile("lib", ".jar");
    // The jar holds one class entry and one resource entry, and the checks below look for both in
    // SCOTT's schema.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
      zip.putNextEntry(new ZipEntry("Jarred.class"));
      zip.write(Files.readAllBytes(TestDatabase.compile("Jarred", "public class Jarred {}")));
      zip.putNextEntry(new ZipEntry("res/data.txt"));
      zip.write("data".getBytes());
    }
    Path loose = TestDatabase.compile("Loose", "public class Loose {}");
    // The login arrives through standard input, while argv lists only the files.
    System.setIn(new ByteArrayInputStream("-u SCOTT/password@test\n".getBytes()));
    LoadJavaMain.main(new String[] {loose.toString(), jar.toString()});
    Schema scott = Schema.lookup("SCOTT");
    assertEquals("Loose", scott.lookupClass("Loose").getName());
    assertEquals("Jarred", scott.lookupClass("Jarred").getName());
    InputStream data = Handle.lookupResource("res/data.txt", scott).inputStream();
    assertEquals("data", new String(data.readAllBytes()));
  }

  @Test
  void serverMainLoadsOrThrows() throws Exception {
    Path file = Files.writeString(Files.createTempFile("note", ".txt"), "note");
    TestDatabase.login("OTHER");
    // serverMain works in the current session, here OTHER's, and stores a text file as a resource
    // named by its path.
    LoadJavaMain.serverMain(file.toString());
    assertNotNull(Handle.lookupResource(file.toString(), Schema.lookup("OTHER")));
    assertThrows(ToolsError.class, () -> LoadJavaMain.serverMain("NoSuchFile.class"));
    int[] success = {1};
    // The three-argument form reports the missing file through success[0] instead of throwing
    // ToolsError.
    LoadJavaMain.serverMain("NoSuchFile.class", null, success);
    assertEquals(0, success[0]);
  }

  @Test
  void parseArgsReportsUnrecognizedOptions() throws Exception {
    LoadJava lj = new LoadJavaMain()
        .parseArgs(new String[] {"-resolver", "((* PUBLIC))", "-bogus", "-debug", "A.class"});
    // -bogus is the one unknown option and counts as one error. -resolver takes the next argument
    // as its value, and A.class is what remains as the file list.
    assertEquals(1, lj.state.errors);
    assertEquals(Arrays.asList("A.class"), lj.fileNames);
    assertEquals("((* PUBLIC))", lj.getOpts().getString("-resolver"));
    assertTrue(lj.getOpts().getBoolean("-debug"));
  }

  @Test
  void publishesWrappersOfPublicStaticMethods() throws Exception {
    Path calc = TestDatabase.compile("Calc", "public class Calc {"
        + " public static int add(int a, int b) { return a + b; }"
        + " public static String hi(String s) { return s; }"
        + " public static void main(String[] args) { }"
        + " public static int twice(long x) { return 0; }"
        + " public static int twice(int x) { return 0; } }");
    TestDatabase.login("SCOTT");
    // serverMain takes the whole command as a single string.
    LoadJavaMain.serverMain("-publish CALC " + calc);
    String text = packageText("CALC");
    // int maps to NUMBER and String to VARCHAR; method names fold to upper case, and parameters
    // are numbered arg0, arg1 and so on.
    assertTrue(text.contains("FUNCTION ADD(arg0 NUMBER,arg1 NUMBER) RETURN NUMBER AS LANGUAGE JAVA"
        + " NAME 'Calc.add(int,int) return int';"), text);
    assertTrue(text.contains("FUNCTION HI(arg0 VARCHAR) RETURN VARCHAR AS LANGUAGE JAVA NAME"
        + " 'Calc.hi(java.lang.String) return java.lang.String';"), text);
    // main(String[]) is published twice: once with no parameters and once with three VARCHAR
    // parameters.
    assertTrue(text.contains("PROCEDURE MAIN AS"), text);
    assertTrue(text.contains("PROCEDURE MAIN(arg0 VARCHAR,arg1 VARCHAR,arg2 VARCHAR) AS"), text);
    // This counts occurrences of TWICE, since split gives one more piece than there are matches;
    // of the two overloads, only one appears.
    assertEquals(1, text.split("TWICE").length - 1, text);
    // Publish.main takes its login options in argv. calcMain folds to CALC_MAIN, and the package
    // runs with the caller's rights unless -definers switches it to the definer's.
    Publish.main(new String[] {"-u", "SCOTT/password@test", "-publish", "calcMain", calc.toString()});
    assertTrue(packageText("CALC_MAIN").startsWith("CREATE OR REPLACE PACKAGE CALC_MAIN AUTHID"
        + " CURRENT_USER AS"));
    LoadJavaMain.serverMain("-publish MINE -definers " + calc);
    assertTrue(packageText("MINE").startsWith("CREATE OR REPLACE PACKAGE MINE AUTHID DEFINER AS"));
  }

  @Test
  void transformFoldsOrQuotesNames() {
    Options opts = new Options();
    Publish publish = new Publish(new LoadJavaState());
    // An underscore goes in where an upper-case run follows lower case, and then everything is
    // upper-cased, so myURLValue becomes MY_URLVALUE.
    assertEquals("MY_URLVALUE", publish.transform("myURLValue", opts));
    opts.parseArgs(new String[] {"-casesensitivepub"});
    // With -casesensitivepub, a mixed-case name is kept and quoted, while an all-upper-case name
    // is left bare.
    assertEquals("\"myURLValue\"", publish.transform("myURLValue", opts));
    assertEquals("ABC", publish.transform("ABC", opts));
  }

  @Test
  void mappableAndMainMethods() {
    Options opts = new Options();
    Publish.Package pkg = new Publish(new LoadJavaState()).new Package("P", opts);
    // char, long and String parameters map; Object does not, and neither does an int[] return
    // type.
    assertTrue(pkg.isMappableMethod(new Type("(CJLjava/lang/String;)Ljava/lang/String;")));
    assertFalse(pkg.isMappableMethod(new Type("(Ljava/lang/Object;)V")));
    assertFalse(pkg.isMappableMethod(new Type("()[I")));
    // A main method is recognised by a single String[] parameter, whatever its return type.
    assertTrue(pkg.isMainMethod(new Type("([Ljava/lang/String;)I")));
    assertFalse(pkg.isMainMethod(new Type("([[Ljava/lang/String;)V")));
  }

  @Test
  void readsRealClassFiles() throws Exception {
    Raw.Class raw = new Raw.Class(Publish.class.getResourceAsStream("Publish.class"));
    assertEquals("oracle/aurora/server/tools/loadjava/Publish", raw.name);
    assertTrue(raw.methods.stream().anyMatch(m -> m.name.equals("transform") && m.descriptor.equals(
        "(Ljava/lang/String;Loracle/aurora/server/tools/loadjava/Options;)Ljava/lang/String;")));
    Type[] params = new Type("(I[[JLjava/lang/String;)V").params();
    assertEquals("int long[][] java.lang.String", Arrays.stream(params).map(Type::declaration)
        .reduce((a, b) -> a + " " + b).get());
    // Eight zero bytes fail the magic-number check at once.
    assertThrows(ToolException.class, () -> new Raw.Class(new ByteArrayInputStream(new byte[8])));
  }
}
