/*
 * Checks editing behaviour through the running program: auto-indent, Tab and closing-parenthesis
 * insertion while typing, the undo, redo, select-all, copy, cut and paste commands from the menu
 * bar, toolbar and right-click menu, and Ctrl+Left/Right tab switching. Text is changed and read
 * back on the event thread.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class EditingTest extends GuiTest {

	private static String text(EditorPane pane) throws Exception {
		return Gui.onEdt(() -> pane.getText());
	}

	@Test
	void indentTabAndClosingParenthesis() throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("A.java"), "").toFile());
		// The new line takes the two spaces of the line above.
		Gui.type(pane, "  ab\n");
		assertEquals("  ab\n  ", text(pane));
		// Tab pads with spaces to the next multiple of four columns: from column 2 it adds two
		// spaces, and after "x" at column 5 it adds three to reach column 8.
		Gui.type(pane, "\t");
		assertEquals("  ab\n    ", text(pane));
		Gui.type(pane, "x\t");
		assertEquals("  ab\n    x   ", text(pane));

		Gui.onEdt(() -> pane.setText(""));
		// A typed "(" gets its ")" added, but not inside a string literal (caret 5 is between the
		// quotes), after "//", or inside a block comment (caret 5 follows the "a" on the second
		// line).
		Gui.type(pane, "f(");
		assertEquals("f()", text(pane));
		Gui.onEdt(() -> pane.setText("s = \"\";"));
		Gui.onEdt(() -> pane.setCaretPosition(5));
		Gui.type(pane, "(");
		assertEquals("s = \"(\";", text(pane));
		Gui.onEdt(() -> pane.setText("// "));
		Gui.onEdt(() -> pane.setCaretPosition(3));
		Gui.type(pane, "(");
		assertEquals("// (", text(pane));
		Gui.onEdt(() -> pane.setText("/*\n a\n*/"));
		Gui.onEdt(() -> pane.setCaretPosition(5));
		Gui.type(pane, "(");
		assertEquals("/*\n a(\n*/", text(pane));
	}

	@Test
	void editCommandsFromMenuToolbarAndRightClickMenu() throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("a.txt"), "one").toFile());
		Gui.onEdt(() -> pane.setCaretPosition(3));
		Gui.type(pane, "X");
		// Menu and toolbar clicks run later on the event thread, so each result is awaited rather
		// than asserted at once.
		Gui.click("Edit", "Undo");
		Gui.waitFor("undo", () -> pane.getText().equals("one"));
		Gui.click(Gui.onEdt(() -> Application.getToolBar().redo));
		Gui.waitFor("redo", () -> pane.getText().equals("oneX"));

		Gui.click("Edit", "Select all");
		Gui.waitFor("everything selected", () -> "oneX".equals(pane.getSelectedText()));
		Gui.click("Edit", "Copy");
		Gui.onEdt(() -> pane.setCaretPosition(4));
		Gui.click(Gui.onEdt(() -> Application.getToolBar().paste));
		Gui.waitFor("paste", () -> pane.getText().equals("oneXoneX"));

		Gui.onEdt(() -> pane.select(0, 3));
		// Right-click items are picked by position, 3 cutting, 5 pasting and 0 undoing: cutting
		// "one" from "oneXoneX" leaves "XoneX" with "one" on the clipboard, which the paste at
		// caret 5 appends.
		Gui.click(Gui.onEdt(() -> (JMenuItem)pane.popup.getComponent(3)));
		Gui.waitFor("cut", () -> pane.getText().equals("XoneX"));
		Gui.onEdt(() -> pane.setCaretPosition(5));
		Gui.click(Gui.onEdt(() -> (JMenuItem)pane.popup.getComponent(5)));
		Gui.waitFor("paste from the right-click menu", () -> pane.getText().equals("XoneXone"));
		Gui.click(Gui.onEdt(() -> (JMenuItem)pane.popup.getComponent(0)));
		Gui.waitFor("undo from the right-click menu", () -> pane.getText().equals("XoneX"));
	}

	@Test
	void ctrlLeftAndRightMoveBetweenTabs() throws Exception {
		EditorPane first = Gui.openFile(Files.writeString(dir.resolve("1.txt"), "").toFile());
		EditorPane second = Gui.openFile(Files.writeString(dir.resolve("2.txt"), "").toFile());
		// Ctrl+Left from the second tab selects the first, from the first it wraps to the last,
		// and Ctrl+Right from the last wraps to the first.
		Gui.press(second, KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(0, Gui.onEdt(() -> Application.getEditor().getSelectedIndex()));
		Gui.press(first, KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(1, Gui.onEdt(() -> Application.getEditor().getSelectedIndex()));
		Gui.press(second, KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(0, Gui.onEdt(() -> Application.getEditor().getSelectedIndex()));
	}
}
