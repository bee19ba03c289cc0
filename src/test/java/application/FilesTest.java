/*
 * Tests file handling through the running program's menus, toolbar and dialogs: creating and
 * opening files into tabs, the recent-files list in the Open menu and its persistence, saving with
 * changed-tab marks, closing with the save prompt or autosave, and exiting. Prompts are answered
 * with Gui.answer and file choosers with Gui.choose, while checks read the files on disk. The exit
 * test runs the program in a second JVM, since Exit ends the process it runs in.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import project.ProjectManager;

class FilesTest extends GuiTest {
	@AfterEach
	void tidy() throws Exception {
		// AUTOSAVE is a static flag shared by every test in this JVM, so it is turned off again to
		// keep later close tests prompting.
		Config.AUTOSAVE = false;
	}

	/**
	 * The Open menu's item texts, which are the recent files' full paths.
	 */
	private static List<String> recentFiles() throws Exception {
		return Gui.onEdt(() -> {
			JMenu menu = Application.getMenuBar().getMenuOpen();
			List<String> items = new ArrayList<>();
			for (int i = 0; i < menu.getItemCount(); i++)
				items.add(menu.getItem(i).getText());
			return items;
		});
	}

	@Test
	void newFileAndOpenFileOpenATabTitledWithTheName() throws Exception {
		Gui.click("File", "New...", "File");
		Gui.choose(dir.resolve("notes.txt").toFile());
		// The chooser names a file that does not exist yet; the command creates it on disk and
		// opens it in the first tab, titled with the bare name.
		Gui.waitFor("the new file's tab", () -> Application.getEditor().getTabCount() == 1);
		assertTrue(Files.exists(dir.resolve("notes.txt")));
		assertEquals("notes.txt", Gui.tabTitle(0));

		Path xml = Files.writeString(dir.resolve("data.xml"), "<a>text</a>");
		EditorPane pane = Gui.openFile(xml.toFile());
		assertEquals("data.xml", Gui.tabTitle(1));
		assertEquals("<a>text</a>", Gui.onEdt(() -> pane.getText()));
	}

	@Test
	void projectFileShownInATabIsSavedWithItsEdit() throws Exception {
		Path file = Files.writeString(dir.resolve("A.txt"), "first");
		Gui.onEdt(() -> ProjectManager.openFile(file.toString()));
		EditorPane pane = Gui.currentEditor();
		assertEquals("first", Gui.onEdt(() -> pane.getText()));
		// Caret 5 is the end of "first", so the typed text is appended.
		Gui.onEdt(() -> pane.setCaretPosition(5));
		Gui.type(pane, " edit");
		Gui.click("File", "Save");
		Gui.waitFor("the saved text", () -> Files.exists(file) && readQuietly(file).equals("first edit"));
	}

	/**
	 * Returns "" when the file cannot be read, so a poll keeps waiting instead of throwing while
	 * the file is missing or not yet written.
	 */
	private static String readQuietly(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void recentFilesListTheLastFiveNewestFirstAndReopen() throws Exception {
		List<String> paths = new ArrayList<>();
		// Six files are opened but only the last five are kept, newest first, so f0 drops out.
		for (int i = 0; i < 6; i++) {
			Path f = Files.writeString(dir.resolve("f" + i + ".txt"), "" + i);
			paths.add(f.toString());
			Gui.openFile(f.toFile());
		}
		List<String> expected = List.of(paths.get(5), paths.get(4), paths.get(3), paths.get(2), paths.get(1));
		assertEquals(expected, recentFiles());
		// Re-running Config.init must leave the list as it was.
		Gui.onEdt(() -> Config.init());
		assertEquals(expected, recentFiles());

		// Tabs are closed first so the menu item really opens the file again; item 2 is the third
		// newest, f3.
		Gui.reset();
		Gui.click(Gui.onEdt(() -> Application.getMenuBar().getMenuOpen().getItem(2)));
		Gui.waitFor("the reopened file", () -> Actions.getCurrentEditor() != null && paths.get(3).equals(Actions.getCurrentEditor().getPath()));
	}

	@Test
	void aRecentFileOfAnEarlierStartStaysListed() throws Exception {
		Gui.onEdt(() -> {
			// A path added before Config.init stays listed after it, below the path added later.
			Config.lastFiles.clear();
			Config.addFile("/earlier/a.java");
			Config.init();
			Config.addFile("/later/b.java");
		});
		assertEquals(List.of("/later/b.java", "/earlier/a.java"), recentFiles());
	}

	@Test
	void saveMarksAndSaveAllWriteTheChangedFiles() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "a");
		Path b = Files.writeString(dir.resolve("b.txt"), "b");
		EditorPane paneA = Gui.openFile(a.toFile());
		// The typed text lands before the file's content, as the saved "2b" and "1a" show, and an
		// unsaved change puts "*" before the tab title.
		Gui.type(paneA, "1");
		EditorPane paneB = Gui.openFile(b.toFile());
		Gui.type(paneB, "2");
		assertEquals("*a.txt", Gui.tabTitle(0));
		assertEquals("*b.txt", Gui.tabTitle(1));

		// The toolbar save writes only the current tab, b, the last opened, and clears its mark,
		// while a keeps its old text.
		Gui.click(Gui.onEdt(() -> Application.getToolBar().save));
		Gui.waitFor("b saved", () -> readQuietly(b).equals("2b"));
		assertEquals("b.txt", Gui.tabTitle(1));
		assertEquals("a", Files.readString(a));

		Gui.type(paneB, "3");
		Gui.click("File", "Save all");
		Gui.waitFor("a and b saved", () -> readQuietly(a).equals("1a") && readQuietly(b).equals("23b"));
		assertEquals("a.txt", Gui.tabTitle(0));

		// A file that cannot be written, here because a folder took its place, stays marked and open.
		Path c = Files.writeString(dir.resolve("c.txt"), "c");
		Gui.type(Gui.openFile(c.toFile()), "4");
		// Replacing c.txt with a folder makes writing it fail, so after Save and Yes to the close
		// prompt the tab stays open with its mark at index 2.
		Files.delete(c);
		Files.createDirectory(c);
		Gui.click("File", "Save");
		Gui.click("File", "Close");
		Gui.answer("Yes");
		assertEquals("*c.txt", Gui.tabTitle(2));
		Files.delete(c);
	}

	@Test
	void closeAsksForChangedFilesUnlessAutosaveIsOn() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "a");
		EditorPane pane = Gui.openFile(a.toFile());
		Gui.type(pane, "x");

		Gui.click("File", "Close");
		// Cancel keeps the tab, No closes it without writing, and Yes writes the change first,
		// giving "ya".
		Gui.answer("Cancel");
		assertEquals(1, Gui.onEdt(() -> Application.getEditor().getTabCount()));

		Gui.click("File", "Close");
		Gui.answer("No");
		Gui.waitFor("the tab to close", () -> Application.getEditor().getTabCount() == 0);
		assertEquals("a", Files.readString(a));

		pane = Gui.openFile(a.toFile());
		Gui.type(pane, "y");
		Gui.click("File", "Close");
		Gui.answer("Yes");
		Gui.waitFor("the tab to close", () -> Application.getEditor().getTabCount() == 0);
		assertEquals("ya", Files.readString(a));

		Path b = Files.writeString(dir.resolve("b.txt"), "b");
		Gui.type(Gui.openFile(a.toFile()), "z");
		Gui.type(Gui.openFile(b.toFile()), "w");
		Gui.click("File", "Close all");
		Gui.answer("Cancel");
		assertEquals(2, Gui.onEdt(() -> Application.getEditor().getTabCount()));

		// With AUTOSAVE on, Close all asks nothing and writes each changed file, giving "zya" and
		// "wb".
		Config.AUTOSAVE = true;
		Gui.click("File", "Close all");
		Gui.waitFor("all tabs to close", () -> Application.getEditor().getTabCount() == 0);
		assertEquals("zya", Files.readString(a));
		assertEquals("wb", Files.readString(b));
	}

	/** File › Exit in a program of its own: the changed file is saved, config.ini written, the program ends. */
	@Test
	void exitSavesAndEnds() throws Exception {
		Path file = Files.writeString(dir.resolve("e.txt"), "e");
		List<String> command = new ArrayList<>();
		// The child runs the same java executable with this JVM's arguments and class path in dir
		// as its working directory, so the config.ini it writes lands there.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), ExitRun.class.getName(), file.toString()));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "out.txt")).start();
		// Exit code 0 means File › Exit ended the program; ExitRun's fallback returns 3, and the
		// child's captured output becomes the failure message.
		assertTrue(process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "the program did not end");
		assertEquals(0, process.exitValue(), Files.readString(dir.resolve("out.txt")));
		assertEquals("xe", Files.readString(file));
		// config.ini must begin with the lines shown, followed by the edited file's path as the
		// first recent file.
		assertTrue(Files.readString(dir.resolve("config.ini")).startsWith("4\ntrue\ndefault\n" + file + "\n"));
	}

	public static class ExitRun {
		public static void main(String[] args) throws Exception {
			Gui.start();
			// With AUTOSAVE on, Exit saves the typed "x" without a prompt, giving "xe".
			Config.AUTOSAVE = true;
			Gui.type(Gui.openFile(new File(args[0])), "x");
			Gui.click("File", "Exit");
			// Reached only if Exit did not end the process; the delay and exit code 3 turn that
			// into a failure rather than a hang.
			Thread.sleep(30000);
			System.exit(3);
		}
	}
}
