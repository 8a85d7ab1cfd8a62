/*
 * Runs the shell client three ways: invoke in-process with swapped standard streams (run), main in
 * a separate JVM started from a login file (main), and CommandLineParser and parseArgs called
 * directly. Output is compared as text, so the banner, the prompts and the line breaks are all
 * part of each expectation. The BeforeAll login makes sure TestDatabase's static setup has run
 * first.
 */
package oracle.aurora.server.tools.shell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import oracle.aurora.util.tools.ToolException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestDatabase;

class ShellClientTest {
  @BeforeAll
  static void makeTheTestDatabase() throws Exception {
    TestDatabase.login("SCOTT");
  }

  static String run(String stdin, String... argv) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(stdin.getBytes()));
    System.setOut(new PrintStream(printed, true));
    // Both print streams are put back even when invoke throws, but System.in stays replaced.
    try {
      new ShellClient().invoke(argv);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString();
  }

  /** Runs ShellClient.main in a new process, on a login file with that first line. */
  static String main(String loginLine) throws Exception {
    Path login = Files.writeString(Files.createTempFile("login", ""), loginLine);
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
    // The child JVM gets this JVM's own arguments and class path, so system properties such as
    // standin.dir carry over.
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.addAll(List.of("-cp", System.getProperty("java.class.path"),
        ShellClient.class.getName(), login.toString()));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String printed = new String(p.getInputStream().readAllBytes());
    // The child process is expected to delete its login file.
    assertFalse(Files.exists(login));
    return p.waitFor() + ": " + printed;
  }

  @Test
  void mainRunsTheLoginFilesCommand() throws Exception {
    // Uses a separate database named shell, made fresh here with its own SCOTT user and Hello
    // class.
    Files.deleteIfExists(TestDatabase.DIR.resolve("shell.mv.db"));
    byte[] hello = TestDatabase.hello();
    try (Connection sys = DriverManager.getConnection("jdbc:thin:@shell", "SYS", "sys")) {
      sys.createStatement().execute("insert into users values(100, 'SCOTT', 'password', 1)");
    }
    try (Connection scott = DriverManager.getConnection("jdbc:thin:@shell", "SCOTT", "password")) {
      Host.store("Hello", "class", hello, null);
    }
    assertEquals("0: a b\n", main("-u SCOTT/password@shell -c \"java Hello a b\""));
    // The login still succeeds, because the password inside -u takes precedence over the empty -p.
    assertEquals("0: a b\n", main("-u SCOTT/password@shell -p \"\" -c \"java Hello a b\""));
    // A failed login exits with status 1 and prints the database's refusal.
    assertEquals("1: login failed: invalid username/password; logon denied\n",
        main("-u SCOTT/wrong@shell -c \"java Hello a b\""));
  }

  @Test
  void interactiveShellRunsCommandsUntilExit() throws Exception {
    String printed = run("java Hello a b\n\nls -l\njava setschema SCOTT\nexit\njava Hello never\n",
        "-u", "SCOTT/password@test");
    assertTrue(printed.startsWith("Shell on the server's Java VM"), printed);
    // Trace of the session: a prompt followed by Hello's output, then a bare prompt for the blank
    // line, then a refusal for ls, then nothing printed for setschema. exit ends the reading, so
    // the last line never runs.
    assertTrue(printed.contains("\n$ a b\n$ $ not a command of this server: ls -l\n$ $ "), printed);
    assertFalse(printed.contains("never"), printed);
  }

  @Test
  void scriptsTakeArgumentsAndRedirectOutput() throws Exception {
    Path out = Files.createTempFile("out", ".txt");
    Path script = Files.writeString(Files.createTempFile("script", ""),
        "java Hello $1\njava Hello $2 > " + out + "\n");
    // Inside the script, $1 and $2 become x and y. -echo prints each command with a trailing
    // space, and a redirected command sends its echo into the file as well.
    assertEquals("java Hello x \nx\n",
        run("", "-u", "SCOTT/password@test", "-echo", "@" + script, "x", "y"));
    assertEquals("java Hello y \ny\n", Files.readString(out));
    ToolException e = assertThrows(ToolException.class,
        () -> run("", "-u", "SCOTT/password@test", "@", "NoSuchScript"));
    // A lone @ takes the next argument as the script name, which the error reports as an absolute
    // path.
    assertEquals("file not found: " + Path.of("NoSuchScript").toAbsolutePath(), e.getMessage());
  }

  @Test
  void batchFileoutAndOtherSchema() throws Exception {
    assertEquals("java.lang.ClassNotFoundException: Hello\n",
        run("java Hello\n", "-u", "OTHER/password@test", "-batch"));
    Path file = Files.createTempFile("all", ".txt");
    // -oschema runs the command in SCOTT's schema, and -fileout sends all output to the file,
    // which leaves stdout empty.
    assertEquals("", run("", "-u", "OTHER/password@test", "-oschema", "SCOTT", "-fileout",
        file.toString(), "-c", "java Hello in SCOTT"));
    assertEquals("in SCOTT\n", Files.readString(file));
  }

  @Test
  void parserSplitsQuotesRedirectsAndSubstitutes() throws IOException {
    CommandLineParser parser = new CommandLineParser(
        new BufferedReader(new StringReader("java \"a  b\" $1 x$9 > f\njava\n")), null,
        new String[] {"script", "one"});
    // Quotes keep their inner spaces, $1 is the first argument after the script name, and the
    // unset $9 vanishes from x$9.
    assertArrayEquals(new String[] {"java", "a  b", "one", "x"}, parser.tokens());
    assertEquals("f", parser.fileRedirected());
    assertArrayEquals(new String[] {"java"}, parser.tokens());
    assertNull(parser.fileRedirected());
    // At the end of input, tokens throws instead of returning null.
    assertThrows(IOException.class, parser::tokens);
  }

  @Test
  void parseArgsRefusesWrongCommandLines() {
    // The refused cases are: no arguments; -u swallowing -c; an unknown option after -c; two
    // scripts; @ with nothing after it; a stray word; and a script after -c. Each is refused with
    // the usage text.
    String[][] wrong = {{}, {"-u", "-c"}, {"-u", "U", "-c", "-x"}, {"-u", "U", "@a", "@b"},
        {"-u", "U", "@"}, {"-u", "U", "stray"}, {"-u", "U", "-c", "java", "@s"}};
    for (String[] argv : wrong) {
      ToolException e = assertThrows(ToolException.class, () -> new ShellClient().parseArgs(argv));
      assertTrue(e.getMessage().startsWith("usage: ShellClient"), String.join(" ", argv));
    }
  }
}
