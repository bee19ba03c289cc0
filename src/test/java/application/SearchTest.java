/*
 * Checks searching within the current file and across a project, and the Go to line dialog. Hits
 * are listed in the console's searchResults list. A synthetic double-click on a hit moves an
 * editor's caret to that hit. Both helpers touch Swing only on the EDT.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SearchTest extends GuiTest {

	/**
	 * Reads each entry's text in display order.
	 */
	private static List<String> results() throws Exception {
		return Gui.onEdt(() -> {
			List<String> shown = new ArrayList<>();
			JList<?> list = Application.getConsole().searchResults;
			for (int i = 0; i < list.getModel().getSize(); i++)
				shown.add(list.getModel().getElementAt(i).toString());
			return shown;
		});
	}

	private static void doubleClickResult(int index) throws Exception {
		Gui.onEdt(() -> {
			JList<?> list = Application.getConsole().searchResults;
			list.setSelectedIndex(index);
			Rectangle r = list.getCellBounds(index, index);
			// Left button, click count 2, no modifiers, two pixels inside the cell of the chosen
			// entry.
			MouseEvent e = new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1);
			// Only the console's own SearchResultMouseAction gets the event, and the loop stops
			// after it so the hit is opened once.
			for (MouseListener l : list.getMouseListeners())
				if (l instanceof Console.SearchResultMouseAction) {
					l.mouseClicked(e);
					break;
				}
		});
	}

	@Test
	void searchInFileListsTheHitsAndOpensThem() throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("a.txt"), "abc\nx abc\nnone\n").toFile());
		Gui.click("Search", "...in file");
		Gui.input("abc");
		// The console switching to index 2 is taken as the sign that the search finished.
		Gui.waitFor("the results", () -> Application.getConsole().getSelectedIndex() == 2);
		// Each entry is file name, line number counted from 1, and the line's text.
		assertEquals(List.of("a.txt:1: abc", "a.txt:2: x abc"), results());
		doubleClickResult(1);
		assertEquals(6, (int)Gui.onEdt(() -> pane.getCaretPosition()));

		Gui.click("Search", "...in file");
		Gui.input("missing");
		// A search with no hit empties the list that the previous search had filled.
		Gui.waitFor("no results", () -> Application.getConsole().searchResults.getModel().getSize() == 0);
	}

	@Test
	void searchInProjectListsTheHitsOfEveryFile() throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/A.java"), "class A { Target t; }");
		Files.writeString(dir.resolve("src/B.java"), "class B {\n  // Target\n}");
		Gui.openProject(dir, "Find", "A.java", "B.java");
		Gui.openFile(dir.resolve("src/A.java").toFile());
		Gui.click("Search", "...in project");
		Gui.input("Target");
		Gui.waitFor("the results", () -> Application.getConsole().searchResults.getModel().getSize() == 2);
		// Lines are shown trimmed, so "  // Target" appears as "// Target".
		assertEquals(List.of("A.java:1: class A { Target t; }", "B.java:2: // Target"), results());
		doubleClickResult(1);
		// In B.java, "class B {\n" is 10 characters and "  // " is 5 more, so Target starts at 15.
		Gui.waitFor("B opened at the hit", () -> Actions.getCurrentEditor().getPath().endsWith("B.java")
				&& Actions.getCurrentEditor().getCaretPosition() == 15);
	}

	@Test
	void goToLineMovesTheCaret() throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("g.txt"), "one\ntwo\nthree\n").toFile());
		Gui.click("Search", "Go to line");
		JDialog d = Gui.dialog();
		Gui.onEdt(() -> Gui.find(d, JTextField.class).setText("3"));
		Gui.answer("Ok");
		assertEquals(8, (int)Gui.onEdt(() -> pane.getCaretPosition()));
	}
}
