/*
 * Runs the project's main class in a separate JVM with the project's "bin" directory as classpath.
 * The child's merged output and its input are wired to the application console. The available flag
 * and the toolbar Run button allow only one run at a time, until ended, called directly or through
 * kill, re-enables them.
 */
package language.java;

import application.Application;
import application.Console;

import java.io.File;
import java.io.IOException;

import logging.Logging;

import project.Project;

public class JavaRunner {
	
	private static boolean available = true;
	
	private static Process process = null;
	
	public static void run(Project project, String mainClass, String userArg)
	{
		if(!available)
			return;
		
		available = false;
		
		Application.getToolBar().deactivateRun();
		
		String[] args;
		
		if(userArg != null && userArg.length() > 0)
		{
			// Splits on single whitespace characters, so "a b" appends the arguments a and b,
			// while two spaces in a row produce an empty argument.
			String[] userArgs = userArg.split("\\s");
			
			args = new String[userArgs.length + 4];
			args[0] = "java";
			args[1] = "-classpath";
			args[2] = project.getPathToDir() + "bin";
			args[3] = mainClass;
			for(int i = 0; i < userArgs.length; i++)
				args[4 + i] = userArgs[i];
		}
		else
		{
			args = new String[4];
			args[0] = "java";
			args[1] = "-classpath";
			args[2] = project.getPathToDir() + "bin";
			args[3] = mainClass;
		}
		
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(new File(project.getPathToDir()));
		// Merges stderr into stdout so the console reads a single stream.
		pb.redirectErrorStream(true);
		
		Console console = Application.getConsole();
		console.setSelectedIndex(1);
		console.getRunnerConsole().grabFocus();
		try {
			process = pb.start();
			console.processStarted(process.getInputStream(), process.getOutputStream());
		} catch (IOException e) {
			Logging.logger.throwing("JavaRunner", "run", e);
			// Nothing runs, so the next run is let in again.
			ended();
			return;
		}
	}
	
	/**
	 * Re-enables running even when no process was started.
	 */
	public static void kill()
	{
		if(process != null)
			process.destroy();
		ended();
	}

	public static void ended()
	{
		available = true;
		Application.getToolBar().activateRun();
	}
}
