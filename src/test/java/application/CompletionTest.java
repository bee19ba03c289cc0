/*
 * Drives the editor's code-completion popup through the running program and checks the entries it
 * lists. Each entry reads as "name(parameter types) - type", "name - type" or a bare package or
 * class name. Each test writes a file holding a "|" mark, opens it through the menu, puts the
 * caret at the mark and types text one character at a time. The popup is then found as a showing
 * JWindow owned by the main frame, and its JList is read on the event thread. Entries are awaited
 * by polling before any assertion, and Escape after each test closes a popup left showing before
 * the base class closes the tabs.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CompletionTest extends GuiTest {
	@AfterEach
	void tidy() throws Exception {
		Gui.press(Gui.currentEditor(), KeyEvent.VK_ESCAPE, 0);
	}

	/**
	 * Returns the first list inside a showing borderless window owned by the frame, or null when
	 * no popup shows; it reads Swing state, so callers run it on the event thread.
	 */
	private static JList<?> shownList() {
		for (Window w : Application.getFrame().getOwnedWindows())
			if (w instanceof JWindow && w.isShowing())
				return Gui.find(w, JList.class);
		return null;
	}

	/** The entries the popup shows, as they read. */
	static List<String> entries() throws Exception {
		return Gui.onEdt(() -> shownEntries());
	}

	/**
	 * An empty result means no popup is showing, so a test waiting on an entry that never comes
	 * times out rather than failing at once.
	 */
	private static List<String> shownEntries() {
		List<String> shown = new ArrayList<>();
		JList<?> list = shownList();
		if (list != null)
			for (int i = 0; i < list.getModel().getSize(); i++)
				shown.add(list.getModel().getElementAt(i).toString());
		return shown;
	}

	/** Opens a Java file holding text less "|", puts the caret at "|" and types typed. */
	private EditorPane editAt(String name, String text, String typed) throws Exception {
		// The written file lacks the "|", and the caret goes to the mark's index in the original
		// text, which matches the stripped text because nothing before the first "|" is removed; a
		// text without "|" gives -1, which setCaretPosition rejects.
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve(name), text.replace("|", "")).toFile());
		Gui.onEdt(() -> pane.setCaretPosition(text.indexOf('|')));
		Gui.type(pane, typed);
		return pane;
	}

	private static List<String> waitForEntries(String expected) throws Exception {
		// Polls until the entry appears, then reads the list again, so the returned list is the
		// popup's content just after the match.
		Gui.waitFor("the entry " + expected, () -> shownEntries().contains(expected));
		return entries();
	}

	@Test
	void dotListsMembersTypingNarrowsEnterInserts() throws Exception {
		EditorPane pane = editAt("A.java", "class A {\n  void f() {\n    String s = \"\";\n    |\n  }\n}\n", "s.");
		List<String> members = waitForEntries("length() - int");
		assertTrue(members.contains("substring(int, int) - String"), members.toString());

		// Down selects the second entry and Up returns to the first, showing that the arrow keys
		// move the selection while the popup stays open.
		Gui.press(pane, KeyEvent.VK_DOWN, 0);
		assertEquals(1, Gui.onEdt(() -> shownList().getSelectedIndex()));
		Gui.press(pane, KeyEvent.VK_UP, 0);
		assertEquals(0, Gui.onEdt(() -> shownList().getSelectedIndex()));

		// "len" narrows the list to the single matching member, and Enter completes it to
		// "s.length()" and closes the popup.
		Gui.type(pane, "len");
		Gui.waitFor("the narrowed list", () -> shownList() != null && shownList().getModel().getSize() == 1);
		assertEquals(List.of("length() - int"), entries());
		Gui.press(pane, KeyEvent.VK_ENTER, 0);
		assertTrue(Gui.onEdt(() -> pane.getText()).contains("    s.length()\n"));
		assertFalse(CCPopup.isVisible());

		// After one completion the popup must come back on a new "s." and close on Escape.
		Gui.type(pane, ";\n    s.");
		waitForEntries("length() - int");
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		assertFalse(Gui.onEdt(() -> CCPopup.isVisible()));

		// "(" keeps the list, and a "," narrows it to the methods that take more parameters.
		Gui.type(pane, "\n    s.substring(");
		assertTrue(waitForEntries("substring(int) - String").contains("substring(int, int) - String"));
		Gui.type(pane, "0,");
		Gui.waitFor("the list narrowed by the comma", () -> shownEntries().equals(List.of("substring(int, int) - String")));
	}

	@Test
	void namesResolveThroughLocalsFieldsClassesImportsAndTheProject() throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/Helper.java"), "public class Helper { public int help() { return 1; } }");
		Files.createDirectories(dir.resolve("src/kit"));
		Files.writeString(dir.resolve("src/kit/Tool.java"), "package kit;\npublic class Tool { public int use() { return 1; } }");
		// Only Helper.java and Main.java are listed in the project; kit.Tool is reached through
		// Main's import and the src folder on disk.
		Gui.openProject(dir, "Complete", "Helper.java", "Main.java");
		// Captured before any lookup, so the later assertSame checks compare against the stream in
		// place before completion ran.
		PrintStream out = Gui.onEdt(() -> System.out);
		String main = "import java.util.List;\nimport java.util.Random;\nimport kit.Tool;\npublic class Main {\n  Random random;\n  Helper helper;\n"
				+ "  Tool tool;\n  List<String> names;\n  int[] counts;\n"
				+ "  public static int twice(int x) { return 2 * x; }\n  void f() {\n    |\n  }\n}\n";
		EditorPane pane = editAt("src/Main.java", main, "random.");
		waitForEntries("nextInt() - int");
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		Gui.type(pane, "\nhelper.");
		waitForEntries("help() - int");
		// A class parsed from the project's sources hands System.out back once it is found.
		assertSame(out, Gui.onEdt(() -> System.out));
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		Gui.type(pane, "\ntool.");
		waitForEntries("use() - int");
		// The same must hold for a class in a subpackage reached through an import.
		assertSame(out, Gui.onEdt(() -> System.out));
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		// Type arguments and array brackets are not part of the type that is looked up.
		Gui.type(pane, "\nnames.");
		waitForEntries("size() - int");
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		Gui.type(pane, "\ncounts.");
		waitForEntries("hashCode() - int");
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		// A class name before the dot lists only its static members, so the whole list is the
		// single static method, without the fields or f().
		Gui.type(pane, "\nMain.");
		assertEquals(List.of("twice(int) - int"), waitForEntries("twice(int) - int"));
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		// "this." lists the class's own instance members, fields as "name - Type" and methods with
		// their parameters.
		Gui.type(pane, "\nthis.");
		List<String> own = waitForEntries("f() - void");
		assertTrue(own.contains("random - Random"), own.toString());
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		// Math resolves without an import, as a java.lang class.
		Gui.type(pane, "\nMath.");
		waitForEntries("abs(int) - int");
	}

	@Test
	void ctrlSpaceListsTheNamesVisibleAtTheCaret() throws Exception {
		EditorPane pane = editAt("B.java", "class B {\n  int total;\n  void f(int amount) {\n    int count = 1;\n    |\n  }\n  void g() { int hidden; }\n}\n", "");
		// The position is copied before Ctrl+Space so that the comparison below is against the
		// value as it stood.
		Point caret = Gui.onEdt(() -> new Point(pane.getCaret().getMagicCaretPosition()));
		Gui.press(pane, KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK);
		List<String> names = waitForEntries("count - int");
		assertTrue(names.containsAll(List.of("amount - int", "total - int")), names.toString());
		// hidden is local to g, so names from another method's body stay out of the list, while
		// f's parameter and local and the field are in it.
		assertFalse(names.contains("hidden - int"), names.toString());
		// Up and Down keep the caret's column from this point, so the popup must not move it.
		assertEquals(caret, Gui.onEdt(() -> pane.getCaret().getMagicCaretPosition()));
	}

	@Test
	void importListsPackagesAndClasses() throws Exception {
		// The mark at the very start puts the import on the first line, before the class.
		EditorPane pane = editAt("C.java", "|\nclass C {}\n", "import java.");
		assertTrue(waitForEntries("util").containsAll(List.of("io", "lang")));
		Gui.type(pane, "util.");
		List<String> classes = waitForEntries("List");
		// The class list also holds subpackages such as concurrent, while nested classes, whose
		// binary names hold "$", and Map.Entry are left out.
		assertTrue(classes.contains("concurrent"), classes.toString());
		assertTrue(classes.stream().noneMatch(c -> c.contains("$") || c.equals("Entry")), classes.toString());
		Gui.press(pane, KeyEvent.VK_ESCAPE, 0);
		// The caret goes back to the end of the import line, so "List;" finishes it and a static
		// import follows on a new line.
		Gui.onEdt(() -> pane.setCaretPosition(pane.getText().indexOf('\n')));
		Gui.type(pane, "List;\nimport static java.lang.Math.");
		// A static import lists the class's static fields with their types.
		waitForEntries("PI - double");
	}
}
