/*
 * Turns each input line into words, substitutes script arguments, then separates a trailing
 * redirection. The file named in that redirection holds only until the next call to tokens, so
 * fileRedirected must be read before the following line is parsed.
 */
package oracle.aurora.server.tools.shell;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads commands a line at a time: words split on blanks, double quotes keep blanks, and
 * "> FILE" at the end names the file for the command's output. In a script, $0, $1, ... stand
 * for the script's arguments ($0 is the script).
 */
public class CommandLineParser {
  /**
   * Group 1 is the text inside quotes and group 2 an unquoted run without blanks: say "a b" c
   * gives say, a b and c.
   */
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
  private static final Pattern ARG = Pattern.compile("\\$(\\d+)");
  private final BufferedReader in;
  private final String[] args;
  private String redirected;

  public CommandLineParser(BufferedReader in, PrintStream out) {
    this(in, out, null);
  }

  public CommandLineParser(BufferedReader in, PrintStream out, String[] args) {
    this.in = in;
    this.args = args;
  }

  /** The words of the next line; the end of input is an EOFException. */
  public String[] tokens() throws IOException {
    String line = in.readLine();
    if (line == null)
      throw new EOFException("end of input");
    List<String> words = new ArrayList<>();
    // Substitution runs before the redirection check, so "> $1" sends output to the file named by
    // the first argument.
    for (Matcher m = WORD.matcher(line); m.find(); )
      words.add(substitute(m.group(1) != null ? m.group(1) : m.group(2)));
    int n = words.size();
    // "ls > out" leaves [ls] and redirects to out; "> out" alone leaves no words; a ">" anywhere
    // but second to last stays an ordinary word.
    redirected = n >= 2 && words.get(n - 2).equals(">") ? words.remove(n - 1) : null;
    if (redirected != null)
      words.remove(n - 2);
    return words.toArray(new String[0]);
  }

  private String substitute(String word) {
    // Without script arguments, $n stays in the word literally.
    if (args == null)
      return word;
    return ARG.matcher(word).replaceAll(m -> {
      int i = Integer.parseInt(m.group(1));
      // An index past the end becomes empty, and quoteReplacement keeps any $ or \ in an argument
      // literal.
      return Matcher.quoteReplacement(i < args.length ? args[i] : "");
    });
  }

  /** The file that the last line's output goes to, or null. */
  public String fileRedirected() {
    return redirected;
  }
}
