package language.java;

import application.Application;
import application.Console;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;

import javax.swing.JEditorPane;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import logging.Logging;

import project.Project;

/**
 * Der JavaCompiler ist für das kompilieren des Quellcodes zuständig.
 */
public class JavaCompiler
{	
	/**
	 * Kompiliert die übergeben Quellcode File
	 * @param files Die Files, welche kompiliert werden sollen.
	 * @param project Das Projekt in welchem sich der Quellcode befindet.
	 * @return wenn in allen Files keine Fehler gefunden wurden ist der Rückgabewert true ansonsten false.
	 */
	public static boolean compile(Iterable<String> files, Project project)
	{
		/* die aktuelle Compiler instanz holen */
		javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		/* den Standard-FileManager des Compilers holen */
		StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
		
		
		/* Compiler Optionen */
		LinkedList<String> options = new LinkedList<String>();
		// Classes are written to bin and sources are looked up in src. bin is also the classpath,
		// so classes compiled earlier in the project resolve. The directory names are appended
		// directly, so getPathToDir must end with a separator.
		options.add("-d");
		options.add(project.getPathToDir() + "bin");
		options.add("-sourcepath");
		options.add(project.getPathToDir() + "src");
		options.add("-classpath");
		options.add(project.getPathToDir() + "bin");
		
		
		/* FileObjects aus den Dateinamen erzeugen */
		Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromStrings(files);
		
		/* diagnosticCollector damit wir eventuell vorhandnen Error, Warnings usw. auslesen können */
		DiagnosticCollector<JavaFileObject> diagnosticCollector = new DiagnosticCollector<JavaFileObject>();
		// Receives compiler output that is not a diagnostic; diagnostics go to the collector
		// instead.
		StringWriter out = new StringWriter();
		
		
		/* hier wird die kompilierung aufgerufen */
		boolean succes = javac.getTask(out, fileManager, diagnosticCollector, options, null, compilationUnits).call();	
		
		Console console = Application.getConsole();
		JEditorPane errorConsole = console.getErrorConsole();
		
		// Writer output comes first and gets a newline only when it is non-empty, so an empty
		// writer adds no blank line.
		String messages = out.toString().trim();
		if(messages.length() > 0)
			messages += "\n";
		
		for(Diagnostic<? extends JavaFileObject> d : diagnosticCollector.getDiagnostics())
		{
			// A null locale gives the message in the default locale.
			String message = d.getMessage(null);
			messages += message+"\n";
		}		
		
		// The success line is added only when call() returned true; on failure the console shows
		// just the collected messages.
		if (succes)
			messages += "Compile successful.";
				
		errorConsole.setText(messages);		
		/* erste Registerkarte der Konsole anzeigen */
		console.setSelectedIndex(0);
		
		// A close failure is only logged and does not change the returned result.
		try {
			fileManager.close();
		} catch (IOException e) {
			Logging.logger.throwing("Compiler", "compile", e);
		}		
		return succes;
	}	
	
    /**
     * Prüfen auf Validität des übergebenen Files.
     * @param file Der Dateipfad zu einem File.
     * @return true wenn file eine Java-Datei ist ansonsten false
     */
	static public boolean isValid(String file)
	{    	
    	/* prüfen auf richtige Endung */
    	if(file.endsWith(".java"))
    		return true;
    	else    		
    		return false;
	}	
}
