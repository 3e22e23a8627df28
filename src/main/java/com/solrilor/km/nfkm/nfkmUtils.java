package com.solrilor.km.nfkm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
	Utility methods for running external processes.
*/

public class nfkmUtils
{
	/**
	 * Cache for nFastHome; null means not yet looked up.
	 */
	static String Home = null;

	static boolean isNT()
	{
		    String osName = System.getProperty("os.name");
		    SecurityWorld.getDebug().reportDebugMessage(2, "os.name="+osName);
		    return osName.toLowerCase().indexOf("windows") >= 0;
	}

	/**
	    Reads an environment variable by running an external shell.
	    On Windows <tt>cmd /C "set &lt;name&gt;"</tt> is run and the
	    value is extracted from its output; elsewhere
	    <tt>sh -c "exec printf %s \"$&lt;name&gt;\""</tt> is run,
	    so a shell must be available on the <em>PATH</em>.
	    Errors are only reported as debug messages.

	 @param name The name of the environment variable to
	    read.
	 @return The value of the environment variable. If it
	    is not defined, the name is not usable, or the call
	    fails, an empty string is returned.
	 @see com.solrilor.km.nfkm.nfkmUtils#getVariableValue(String)
    */
	public static String getenv(String name)
	{
		int c;
		String t;
		BufferedReader in;
		Process p;
		boolean NT;
		String[] cmd;
		String cmds;

		NT = isNT();
		// The name is spliced into shell text, so it is checked before any command is built.
		if (!isSafeVariableName(name, NT))
		{
			SecurityWorld.getDebug().reportDebugMessage(1, "getenv: refusing unsafe variable name");
			return "";
		}
		if (NT)
		{
			/*
			   Note that /C is not a typo.
			   We just do a set and then extract the
			   variable in Java.
			 */
			cmd = new String[] { "cmd", "/C", "\"set "+name+"\"" };
			cmds = "cmd /C set " + name;
		}
		else
		{
			// printf %s adds no newline, so readLine returns the value. Only its first line is
			// kept.
			cmd = new String[] { "sh", "-c", "exec printf %s \"$"+name+"\"" };
			cmds = "sh -c exec printf %s \"$" + name + "\"";
		}
		t = "";
		try
		{
			SecurityWorld.getDebug().reportDebugMessage(2, "getenv: exec: "+cmds);
			p = Runtime.getRuntime().exec(cmd);
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try
			{
				t = in.readLine();
				SecurityWorld.getDebug().reportDebugMessage(2, "getenv: read line: >" + t + "<");
				if (t == null)
					t = "";
				if (NT)
				{
					/* Extract from the set output */
					c = t.indexOf('=');
					// "set NAME" also lists variables that start with NAME, so the text before '='
					// must match exactly. A line of "PATHEXT=..." is rejected when PATH is asked
					// for, and an empty value gives "".
					if (c >= 0 && c + 1 < t.length() && name.equals(t.substring(0,c)))
						t = t.substring(c+1);
					else
						t = "";
				}
			}
			catch (IOException e)
			{
				SecurityWorld.getDebug().reportDebugMessage(1, "in.readLine() failed reading the environment: "+e.getMessage());
			}
			in.close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (IOException e)
		{
			SecurityWorld.getDebug().reportDebugMessage(1, "Error calling "+cmds+": "+e.getMessage());
		}

		SecurityWorld.getDebug().reportDebugMessage(2, name+"="+t);

		return t;
	}

	/* Only names that cannot change the meaning of the shell command are passed on. */
	private static boolean isSafeVariableName(String name, boolean nt)
	{
		// Null and empty names are rejected.
		if (name == null || name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char ch = name.charAt(i);
			if (nt)
			{
				// On Windows, control characters and these cmd metacharacters are refused; other
				// characters, such as spaces, pass.
				if (ch < ' ' || "\"&|<>^%".indexOf(ch) >= 0)
					return false;
			}
			else
			{
				// Elsewhere only letters, digits and underscore pass, so the name cannot leave the
				// "$name" quoting.
				if (!(ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')))
					return false;
			}
		}
		return true;
	}

	
	    /** Looks up a variable.
	    If a system property <em>name</em> is defined its value
	    is returned, otherwise the environment variable is read
	    with <tt>getenv</tt>.
	@param name The case-sensitive name of the variable to read.
	@return The value of the system property or environment variable. 
    */
	public static String getVariableValue(String name)
	{
		String value;

		// A defined system property wins even when it is empty; only null falls back to getenv.
		value = System.getProperty(name);
		if (value == null)
			value = getenv(name);
		return value;
	}

	/**
	    Returns the value of NFAST_HOME as found by
	    <em>getVariableValue</em>, or either <em>/opt/nfast</em>
	    or <em>c:\nfast</em> if it is not set or is empty.
	    The result is cached.
	    @return The value of NFAST_HOME.
     */
	public static String nFastHome()
	{
		if (Home == null)
		{
			Home = getVariableValue("NFAST_HOME");
			// An empty value counts as unset and falls back to the platform default.
			if (Home == null || Home.length() == 0)
			{
				if (isNT())
					Home = "c:\\nfast";
				else
					Home = "/opt/nfast";
			}
		}
		return Home;
	}

	/**
	    Runs <em>&lt;command&gt;</em> through a shell with the
	    NFAST_NFKM_TOKENSFILE environment variable set to the
	    value of the system property of the same name.
	 @param command The command to run.
	@return The Process object created by the execution of the command.
	 @exception java.io.IOException Thrown for one of the reasons given in java.lang.ProcessBuilder.start.
    */
	public static Process execWithPreloadedObjects(String command) throws IOException
	{
	    String tokensFile;
	    String shellCommand;
	    String[] shellArgs;

	    tokensFile = System.getProperty("NFAST_NFKM_TOKENSFILE");
	    if (isNT())
	    {
		shellArgs = new String[] { "cmd", "/C", command };
		shellCommand = "cmd /C "+command;
	    }
	     else
	    {
		// The command text is passed to the shell unchanged.
		shellArgs = new String[] { "sh", "-c", command };
		shellCommand = "sh -c " + command;
	    }
	    SecurityWorld.getDebug().reportDebugMessage(2, "execWithPreloadedObjects: exec: NFAST_NFKM_TOKENSFILE="+tokensFile+" "+shellCommand);

	    // The variable is put in the environment, which the command's child processes inherit, and
	    // is never read as shell text. An unset property leaves it as this process has it.
	    ProcessBuilder pb = new ProcessBuilder(shellArgs);
	    if (tokensFile != null)
		pb.environment().put("NFAST_NFKM_TOKENSFILE", tokensFile);
	    return pb.start();
	}

}
