/*
 * Runs an interactive or batch command shell whose commands are forwarded to a
 * JDBCShellConnection. main reads the real argument line from a file named by its first argument
 * and rebuilds the argument array from the user, password and quoted command found there.
 * invoke(String[]) then has parseArgs set the mode fields and create the connection. invoke()
 * picks script, command or interactive mode and closes the connection at the end. Every mode feeds
 * parsed lines into invoke_command, which handles @script nesting, echo, exit and the one-time
 * schema switch before delegating to the connection.
 */
package oracle.aurora.server.tools.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Vector;

import oracle.aurora.util.tools.JdbcOptions;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.util.tools.ToolLog;

/**************************************************************
  ShellClient
****************************************************************/

public class ShellClient extends ToolImpl {

    /* special flags */
    boolean batch	= false;	/* non interactive mode: -batch */
    boolean echo	= false;	/* for script @: -echo */
    String  oschema	= null;		/* not null means set schema before executing commmand: -oschema */
    String  script;			/* name of script to execute: @ */
    String  command;			/* command to execute: -command */
    /**
     * Set by parseArgs: element 0 is the script name or command text, followed by any remaining
     * arguments, and it is handed to the parser as batch arguments.
     */
    String[] commandArgs	= null;
 
    /* the login connection */
    JDBCShellConnection	connection	= null;

    ToolLog		log		= null;

/**************************************************************/

public static void main (String[] args) {
       // check for password hidden parameter 
       
       // check for space in password            
       String invars = null;
       // comargs holds the text of a quoted -c command, or stays null when the line has none.
       String tmp, comargs = null;
       int pos, len;

       try{
	  // args[0] names a file whose first line holds the user, password and -c command, and the
	  // file is deleted once read.
	  File f = new File(args[0]);
          BufferedReader br = new BufferedReader(new FileReader(f));
	  invars = br.readLine();
          br.close();
          f.delete();
       } catch (IOException ioe) {
          System.out.println(ioe.getMessage());
          System.exit(1);
       }

       // len starts from the arguments after the file name and grows by two for each of -c, -u and
       // -p/-P found, giving the size of allargs.
       len = args.length - 1;

       if (invars.indexOf("-c") != -1) {
	   len += 2;
           // The command text runs from the first double quote after -c to the next one. Example:
           // `-u u1 -p pw -c "ls -l"` gives comargs `ls -l` and invars `-u u1 -p pw`.
           tmp = invars.substring(invars.indexOf("\"", invars.indexOf("-c"))+1);
           // Everything from one character before -c onward is dropped, which removes the
           // separating space along with the command.
           invars = invars.substring(0, invars.indexOf("-c")-1);
           comargs = tmp.substring(0, tmp.indexOf("\""));
       }

       if (invars.indexOf("-u") != -1) len += 2;
       if ((invars.indexOf("-p")!=-1) || (invars.indexOf("-P")!=-1)) len += 2;

       String allargs[];
       pos = 0;
       String[] sp = invars.split(" ");
       allargs = new String[len];

       // Only user first, then password, is recognised, and pos indexes sp and allargs alike.
       // Example: sp [-u, u1, -p, pw] fills allargs with those four and leaves pos at 4.
       if (sp[pos].startsWith("-u")) { allargs[pos] = sp[pos++]; allargs[pos] = sp[pos++]; }
       if (pos < sp.length) {
         if (sp[pos].equals("-P") || sp[pos].startsWith("-p")) { 
           allargs[pos] = sp[pos++];
           // A password written as two double quotes becomes an empty string argument.
           if (sp[pos].equals("\"\"")) { allargs[pos++] = ""; }
           else { allargs[pos] = sp[pos++]; }
         }
       }

       if (comargs != null) { allargs[pos++] = "-c"; allargs[pos++] = comargs; }
       // The remaining original arguments, skipping the file name, follow the rebuilt ones.
       System.arraycopy(args, 1, allargs, pos, args.length-1);

       try {
	    new ShellClient().invoke(allargs);
       } catch (ToolException te) {
	    String em = te.getMessage();
	    // The chained cause's message is appended so both are printed before exit status 1.
	    if ( te.getChain() != null ) {
	    	em += te.getChain().getMessage();
	    }
	    System.out.println( em );
	    System.exit(1);
       }
	System.exit(0);
}


/**************************************************************/

public void invoke(String[] argv) throws ToolException {
    // parseStdArgs comes from ToolImpl, and parseArgs builds the connection before invoke() runs.
    parseArgs( parseStdArgs(argv, true) );
    invoke();
}


/**************************************************************/

public void invoke() throws ToolException {
    
    try {
        // A script wins over a command, though parseArgs rejects having both.
        if (script != null) {
            batch(script, commandArgs);
        }
        else if (command != null) {
            invokeBatch(
                new BufferedReader(new StringReader(command)), 
                commandArgs
            );
        }
        else {
            // Buffer size 1 keeps the reader from holding more than one character of standard
            // input at a time.
            invoke(new BufferedReader(
                new InputStreamReader(System.in), 1)
            );
        }
    }
    finally {
        // Closing errors are swallowed so they never replace an exception already leaving the try
        // block.
        try { if (connection != null) connection.close(); }
        catch (Exception ex) {}
    }
}


/**************************************************************/

public void invoke(BufferedReader in) throws ToolException {
    CommandLineParser input;

    input = new CommandLineParser(in, System.out);

    // In -batch mode the welcome text and the prompt are suppressed.
    if (!batch)
        System.out.println(msg("WELCOME_MESSAGE"));

reading_loop:
    try {
        while (true) {
            if (!batch)
                System.out.print("$ ");
            try {		// catch ToolException's here
                // invoke_command returns true only for exit, and the labelled break leaves the
                // whole try statement.
                if (invoke_command(input.tokens(), input.fileRedirected()))
                    break reading_loop;	// "exit" command
            }
            catch (IOException e) {
                // An IOException from the parser ends the session the same way exit does.
                break reading_loop;
            }
            catch (ToolException e) {
                // A failed command is reported on stderr and the loop reads the next line.
                System.err.println(e.getMessage());
            }
        }
    }
    catch (Exception e) {
        throw new ToolException(e.toString());
    }
}


/**************************************************************/

protected boolean invoke_command(String[] argv) throws ToolException {
    // A blank line gives no tokens and lets the caller's loop continue.
    if (argv.length == 0) {
	return false;
    }
    if (argv[0].equals("@")) {
	// if the first word is @ move all arguments up by one, then prefix @ to argv[0]
	String[] theArgs = new String[argv.length - 1];
	System.arraycopy(argv, 1, theArgs, 0, theArgs.length);
	argv = theArgs;
	if (argv.length <= 0) {
	    return false;
	}
	argv[0] = "@" + argv[0];
    }
    if (argv[0].charAt(0) == '@') {
	// The nested script receives the whole token array, including the @file word, as its
	// arguments.
	batch(argv[0].substring(1), argv);
	return false;
    }
    if (echo) {
	for (int i = 0; i < argv.length; i ++) {
	     System.out.print(argv[i]+" ");
	}
	System.out.println();
    }
    if (argv[0].equals("exit")) {
	return true;
    }
    if (connection == null) {
	fail0("NOT_CONNECTED");
    }
    // The schema switch is sent once, before the first command that reaches the connection, and
    // then cleared.
    if (oschema != null) {
	connection.invoke_command(new String[] {"java", "setschema", oschema}, false);
	oschema = null;
    }
    return connection.invoke_command(argv, true);
}


/**************************************************************/

protected boolean invoke_command(String[] argv, String outFile) throws ToolException {
    if (outFile == null) {
	return invoke_command(argv);
    }
    try {
	// FileOutputStream is opened without append mode, so each redirected command overwrites the
	// file.
	PrintStream out = new PrintStream(new FileOutputStream(outFile));
	PrintStream oldOut = System.out;
	try {
	    // System.out is swapped globally for the command and restored in finally even when the
	    // command throws.
	    System.setOut(out);
	    return invoke_command(argv);
	}
	finally {
	    System.setOut(oldOut);
	    out.flush();
	    out.close();
	}
    }
    catch (IOException io) {
	throw new ToolException(io.toString(), io);
    }
    catch (SecurityException se) {
	throw new ToolException(se.toString(), se);
    }
}

/**************************************************************/

protected void batch(String filename, String[] args) throws ToolException {
    FileInputStream	file = null;
    try {
	file = new FileInputStream(filename);
    }
    catch(FileNotFoundException e) {
	// The message carries the absolute path of the missing script.
	fail1("NOT_FOUND", new File(filename).getAbsolutePath());
    }
    BufferedReader inputStream = new BufferedReader(new InputStreamReader(file), 1);
    try {
	invokeBatch(inputStream, args);
    }
    finally {
	try { inputStream.close(); }
	catch (IOException e) {}
    }
}

/**************************************************************/

public void invokeBatch(BufferedReader in, String[] args) throws ToolException {
    CommandLineParser input;
    
    input = new CommandLineParser(in, null, args);
    
    try {
	// Loops until exit; unlike the interactive loop, a failing command is rethrown below and ends
	// the whole batch.
	while (!invoke_command(input.tokens(), input.fileRedirected()))
	    ;
    }
    catch (IOException e) {
	// end of input
    }
    catch (Exception e2) {
	throw new ToolException(e2.getMessage(), e2);
    }
}


/**************************************************************/

protected void parseArgs(String[] argv) throws ToolException {
    Vector	shellArgs	= new Vector();
    ShellClientOptions scops;
    JdbcOptions jops;
    
    String[] leftover = null;
    
    jops = new JdbcOptions();
    scops = new ShellClientOptions();
    
    // JdbcOptions parses first, and only what it leaves is parsed as shell options; the rest goes
    // to the loop below.
    leftover = jops.parseArgs(argv);
    leftover = scops.parseArgs(leftover);
    
    String user = jops.getString("-user");
    // A missing user, or one that starts with "-", is a usage error.
    if (user == null || user.startsWith("-")) {
	error(usage());
    }
    String outfile = scops.getString("-fileout");
    if (outfile != null) {
	try {
	    // -fileout sends both stdout and stderr to the file for the rest of the run; if it cannot
	    // be opened, output stays on the console.
	    PrintStream out = new PrintStream(new FileOutputStream(outfile));
	    System.setOut(out);
	    System.setErr(out);
	}
	catch (IOException io) {
	    System.out.println("can not set "+outfile+"to System.out");
	}
    }
    oschema = scops.getString("-oschema");
    if (scops.getBoolean("-echo")) {
	echo = true;
    }
    if (scops.getBoolean("-batch")) {
	batch = true;
    }
    if (scops.getBoolean("-command")) {
	command = scops.getString("-command");
	if (command.startsWith("-")) {
	    error(usage());
	}
	// Inserted at position 0 so it comes before any extra arguments collected later.
	shellArgs.insertElementAt(command, 0);
    }
    // Each leftover is the script (@name or @ name), an extra argument once a command or script is
    // known, or a usage error. Example: [@run.sql, a, b] gives script run.sql and commandArgs
    // [run.sql, a, b].
    for (int i = 0; i < leftover.length; i ++) {
	if (leftover[i].startsWith("@")) {
	    // Only one script may be given.
	    if (script != null) {
		error(usage());
	    }
	    if (leftover[i].equals("@")) {
		i ++;
		if (i >= leftover.length || leftover[i].startsWith("-")) {
		    error(usage());
		}
		script = leftover[i];
	    }
	    else {
		script = leftover[i].substring(1);
	    }
	    shellArgs.insertElementAt(script, 0);
	} else if (command == null && script == null && leftover[i].startsWith("-")) {
	    error(usage());
	} else if (command != null || script != null) {
	    shellArgs.addElement(leftover[i]);
	} else {
	    error(usage());
	}
    }
    if (command != null && script != null) {
	error(usage());
    }
    commandArgs = new String[shellArgs.size()];
    shellArgs.copyInto(commandArgs);
    
    // The connection is created last, after every usage check has run.
    connection = new JDBCShellConnection(jops);
}


}
