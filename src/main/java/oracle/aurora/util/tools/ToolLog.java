package oracle.aurora.util.tools;

/**
 * A tool's log. The shell holds a field of this type and writes nothing to it.
 */
public class ToolLog {
}
