/*
 * Exercises the project tree through its menus and popup menu: creating and opening a project,
 * closing it, and each tree entry command, which are new file, new package, adding an outside
 * file, delete, compile, open and double-click. Results are checked in the tree's text, which has
 * one node per line, and on disk under the test directory dir. The steps of the longest test run
 * in sequence, with each one building on the files the previous steps left behind.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ProjectTreeTest extends GuiTest {

	@Test
	void newProjectWritesItsFileAndSrcFolder() throws Exception {
		Gui.click("File", "New...", "Project");
		Gui.input("Demo");
		// The chooser picks demo as the project file name; the .proj file and the src folder are
		// both written in dir beside it.
		Gui.choose(dir.resolve("demo").toFile());
		Gui.waitFor("the project in the tree", () -> Gui.treeText().equals("Demo\nsrc\n"));
		assertTrue(Files.readString(dir.resolve("demo.proj")).contains("<title>Demo</title>"));
		assertTrue(Files.isDirectory(dir.resolve("src")));
	}

	@Test
	void openProjectShowsItsFoldersAndFiles() throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/A.java"), "class A {}");
		Path proj = dir.resolve("shop.proj");
		// The tree shown comes from this file's listing: util/B.java is declared but never written
		// to disk, yet it appears, and entries keep their listed order.
		Files.writeString(proj, "<project><title>Shop</title><config/><tree><folder name=\"src\">"
				+ "<folder name=\"util\"><file name=\"B.java\"/></folder><file name=\"A.java\"/></folder></tree></project>");
		// The toolbar's open button is read on the EDT and then clicked.
		Gui.click(Gui.onEdt(() -> Application.getToolBar().open));
		Gui.choose(proj.toFile());
		Gui.waitFor("the project in the tree", () -> Gui.treeText().equals("Shop\nsrc\nutil\nB.java\nA.java\n"));
	}

	@Test
	void closeProjectRemovesItFromTheTree() throws Exception {
		Gui.openProject(dir, "Gone");
		Gui.clickTreeRow("Gone", 3);
		Gui.click(Gui.popupItem("Close"));
		Gui.waitFor("the tree to be empty", () -> Gui.treeText().isEmpty());
	}

	@Test
	void treeEntryCommands() throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/Main.java"), "public class Main { public static void main(String[] a) {} }");
		Gui.openProject(dir, "Tree", "Main.java");

		Gui.clickTreeRow("Main.java", 3);
		// A new file made from Main.java's row goes into Main.java's folder, src.
		Gui.click(Gui.popupItem("New...", "File"));
		Gui.input("Other.java");
		Gui.waitFor("the new file", () -> Gui.treeText().contains("Other.java"));
		assertTrue(Files.exists(dir.resolve("src/Other.java")));

		// A package made on a folder becomes a subdirectory of that folder.
		Gui.clickTreeRow("src", 3);
		Gui.click(Gui.popupItem("New...", "Package"));
		Gui.input("pkg");
		Gui.waitFor("the new package", () -> Gui.treeText().contains("pkg"));
		assertTrue(Files.isDirectory(dir.resolve("src/pkg")));

		// The file to add lives in the system temp directory, outside the project; it is copied,
		// because the same file is added again at the end.
		Path outside = Files.writeString(Files.createTempFile("added", ".java"), "class Added {}");
		Gui.clickTreeRow("pkg", 3);
		Gui.click(Gui.popupItem("Add File"));
		Gui.choose(outside.toFile());
		Gui.waitFor("the added file", () -> Gui.treeText().contains(outside.getFileName().toString()));
		assertEquals("class Added {}", Files.readString(dir.resolve("src/pkg/" + outside.getFileName())));

		Gui.clickTreeRow("Other.java", 3);
		Gui.click(Gui.popupItem("Delete"));
		Gui.waitFor("the deleted file to go", () -> !Gui.treeText().contains("Other.java"));
		assertFalse(Files.exists(dir.resolve("src/Other.java")));

		Gui.clickTreeRow("pkg", 3);
		// Deleting a package also removes its directory from disk.
		Gui.click(Gui.popupItem("Delete"));
		Gui.waitFor("the deleted package to go", () -> !Gui.treeText().contains("pkg"));
		assertFalse(Files.exists(dir.resolve("src/pkg")));

		Gui.clickTreeRow("Main.java", 3);
		// Compiling puts the class in bin beside src and reports success on the error console.
		Gui.click(Gui.popupItem("Compile"));
		Gui.waitFor("the compiler's verdict", () -> Application.getConsole().getErrorConsole().getText().contains("Compile successful."));
		assertTrue(Files.exists(dir.resolve("bin/Main.class")));

		Gui.clickTreeRow("Main.java", 3);
		Gui.click(Gui.popupItem("Open"));
		Gui.waitFor("the opened file", () -> Application.getEditor().getTabCount() == 1);
		// Closing the tab first lets the double-click check below expect a tab count of exactly 1.
		Gui.click("File", "Close");
		Gui.waitFor("the tab to close", () -> Application.getEditor().getTabCount() == 0);

		Gui.clickTreeRow("Main.java", 1);
		// getPath gives the full path, so it is compared with the resolved path as a string.
		Gui.waitFor("the file opened by a double-click", () -> Application.getEditor().getTabCount() == 1
				&& dir.resolve("src/Main.java").toString().equals(Actions.getCurrentEditor().getPath()));

		// Beside a file at a project's top level, new entries go to the top level too.
		Path top = Files.createDirectories(dir.resolve("top"));
		Files.writeString(top.resolve("notes.txt"), "");
		// This project lists notes.txt directly under its root, beside src.
		Files.writeString(top.resolve("top.proj"), "<project><title>Top</title><config/><tree><folder name=\"src\"/><file name=\"notes.txt\"/></tree></project>");
		Gui.click("File", "Open Project");
		Gui.choose(top.resolve("top.proj").toFile());
		Gui.waitFor("the top-level file", () -> Gui.treeText().contains("notes.txt"));
		Gui.clickTreeRow("notes.txt", 3);
		Gui.click(Gui.popupItem("New...", "File"));
		Gui.input("todo.txt");
		Gui.waitFor("the new top-level file", () -> Gui.treeText().contains("todo.txt"));
		assertTrue(Files.exists(top.resolve("todo.txt")));
		Gui.clickTreeRow("notes.txt", 3);
		Gui.click(Gui.popupItem("New...", "Package"));
		Gui.input("docs");
		Gui.waitFor("the new top-level package", () -> Gui.treeText().contains("docs"));
		assertTrue(Files.isDirectory(top.resolve("docs")));
		Gui.clickTreeRow("notes.txt", 3);
		Gui.click(Gui.popupItem("Add File"));
		// The outside file can be added a second time because the earlier add left it in place.
		Gui.choose(outside.toFile());
		Gui.waitFor("the file added at the top level", () -> Gui.treeText().contains(outside.getFileName().toString()));
		assertTrue(Files.exists(top.resolve(outside.getFileName())));
	}
}
