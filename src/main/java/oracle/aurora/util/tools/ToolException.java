/*
 * A checked failure of a tool; the two-argument form keeps its cause, which getChain hands back as
 * an Exception.
 */
package oracle.aurora.util.tools;

/**
 * A tool's failure; its chain is the exception that caused it, if any.
 */
public class ToolException extends Exception {
  public ToolException(String message) {
    super(message);
  }

  public ToolException(String message, Exception chain) {
    super(message, chain);
  }

  public Exception getChain() {
    return (Exception) getCause();
  }
}
