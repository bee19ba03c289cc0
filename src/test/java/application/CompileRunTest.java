/*
 * Drives the compile and run actions through the menus, toolbar, tree popup and console of the
 * window, against a project in the test folder. Each test writes its sources into src, opens them
 * as a project, then waits for text in the compiler or runner console, since the results appear
 * only some time after the click.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import language.java.JavaRunner;

import project.Project;

class CompileRunTest extends GuiTest {
	/**
	 * Prints its argument count, echoes one line read from standard input, then sleeps a minute so
	 * it is still running when the test checks the buttons and presses stop.
	 */
	static final String ECHO = "public class Main {\n  public static void main(String[] args) throws Exception {\n"
			+ "    System.out.println(\"ready \" + args.length);\n"
			+ "    System.out.println(\"got \" + new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine());\n"
			+ "    Thread.sleep(60000);\n  }\n}\n";

	@AfterEach
	void tidy() throws Exception {
		// Kills any program still running, such as a sleeping ECHO, so it does not carry into the
		// next test.
		Gui.onEdt(() -> JavaRunner.kill());
	}

	private static String compilerConsole() {
		return Application.getConsole().getErrorConsole().getText();
	}

	private static String runnerConsole() {
		return Application.getConsole().getRunnerConsole().getText();
	}

	private EditorPane openProjectWith(String... classes) throws Exception {
		String[] files = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// (?s) lets the greedy pattern span lines, so the last word after "class " names the
			// file: "public class Ok { int x; }" gives Ok.java and ECHO gives Main.java.
			files[i] = classes[i].replaceAll("(?s).*class (\\w+).*", "$1") + ".java";
			Files.writeString(dir.resolve("src").resolve(files[i]), classes[i]);
		}
		// The project is named Build; only the first source is opened in an editor, and its pane
		// is returned for typing.
		Gui.openProject(dir, "Build", files);
		return Gui.openFile(dir.resolve("src").resolve(files[0]).toFile());
	}

	@BeforeEach
	void src() throws Exception {
		Files.createDirectories(dir.resolve("src"));
	}

	@Test
	void compileWritesClassesOrShowsTheErrors() throws Exception {
		EditorPane pane = openProjectWith("public class Ok { int x; }");
		Gui.click("Project", "Compile");
		Gui.waitFor("the compiler's verdict", () -> compilerConsole().contains("Compile successful."));
		assertTrue(Files.exists(dir.resolve("bin/Ok.class")));

		// The caret lands just after x, so typing makes "int x y z;", which the compiler rejects.
		Gui.onEdt(() -> pane.setCaretPosition(pane.getText().indexOf("x;") + 1));
		Gui.type(pane, " y z");
		Gui.click(Gui.onEdt(() -> Application.getToolBar().compile));
		Gui.waitFor("the compiler's errors", () -> compilerConsole().contains("expected"));
		assertFalse(compilerConsole().contains("Compile successful."));
		// The failed compile leaves no class file from the earlier success.
		assertFalse(Files.exists(dir.resolve("bin/Ok.class")));

		// A source that cannot be written, here because a folder took its place, is not compiled.
		Path ok = dir.resolve("src/Ok.java");
		Files.delete(ok);
		Files.createDirectory(ok);
		Gui.click("Project", "Compile");
		Gui.waitFor("the unsaved file's report", () -> compilerConsole().contains("could not be saved"));
		Files.delete(ok);
	}

	@Test
	void runShowsOutputTakesInputAndStops() throws Exception {
		// A program that cannot start, here because its project's folder is gone, lets the next run in.
		Path gone = Files.createDirectories(dir.resolve("gone"));
		Project lost = new Project(gone.resolve("gone.proj").toString(), "Gone");
		Files.delete(gone.resolve("gone.proj"));
		Files.delete(gone);
		Gui.onEdt(() -> JavaRunner.run(lost, "Main", null));
		assertTrue(Gui.onEdt(() -> Application.getToolBar().run.isEnabled()));

		openProjectWith(ECHO);
		Gui.click("Project", "Run");
		Gui.waitFor("the program's output", () -> runnerConsole().contains("ready 0"));
		// While ECHO sleeps, Run stays disabled.
		assertFalse(Gui.onEdt(() -> Application.getToolBar().run.isEnabled()));
		Gui.onEdt(() -> {
			// Typed over a selection: "jello" with its "j" selected and replaced by "h".
			JEditorPane console = Application.getConsole().getRunnerConsole();
			Document document = console.getDocument();
			console.setCaretPosition(document.getLength());
			console.replaceSelection("jello");
			console.select(document.getLength() - 5, document.getLength() - 4);
			console.replaceSelection("h");
			console.setCaretPosition(document.getLength());
			// The newline ends the line, so the edited text, hello, reaches the program as its
			// input.
			console.replaceSelection("\n");
		});
		Gui.waitFor("the echoed input", () -> runnerConsole().contains("got hello"));

		Gui.click(Gui.onEdt(() -> Application.getToolBar().stop));
		Gui.waitFor("the program to stop", () -> Application.getToolBar().run.isEnabled() && !Application.getToolBar().stop.isEnabled());

		Gui.click("Project", "Run with arguments");
		// Two arguments, so the program prints ready 2.
		Gui.input("one two");
		Gui.waitFor("the program's output", () -> runnerConsole().contains("ready 2"));
	}

	@Test
	void withoutOneMainClassAChooserPicksTheClass() throws Exception {
		// Taken before the parse so the end can check that the same stream was put back.
		PrintStream out = Gui.onEdt(() -> System.out);
		Files.writeString(dir.resolve("src/Main.java"), ECHO);
		Files.writeString(dir.resolve("src/Second.java"), "public class Second {\n  public static void main(String[] args) {\n    System.out.println(\"second\");\n  }\n}\n");
		Gui.openProject(dir, "Build", "Main.java", "Second.java");
		Gui.clickTreeRow("Build", 3);
		Gui.click(Gui.popupItem("Run"));
		// Choosing Second's class file runs it rather than Main.
		Gui.choose(dir.resolve("bin/Second.class").toFile());
		Gui.waitFor("the chosen program's output", () -> runnerConsole().contains("second"));
		// Finding the second main ends the search; the parse's capture of System.out ends with it.
		assertSame(out, Gui.onEdt(() -> System.out));
	}
}
