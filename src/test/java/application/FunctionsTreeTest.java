/*
 * Checks the functions tree for a Java file: it lists classes, methods and constructors as rows, a
 * double-click on a row moves the caret to that declaration, and replacing the text rebuilds the
 * rows.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

import language.java.JavaDocument;

class FunctionsTreeTest extends GuiTest {

	/**
	 * One line per visible row, holding the node's text; a constructor shows as " <init>()" under
	 * its class.
	 */
	private static String rows() {
		JTree tree = Application.getFunctionTree().tree;
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < tree.getRowCount(); i++)
			rows.append(tree.getPathForRow(i).getLastPathComponent()).append('\n');
		return rows.toString();
	}

	@Test
	void listsTheClassesAndMethodsAndJumpsToThem() throws Exception {
		String text = "class F {\n  void a() {}\n  int b(int x) { return x; }\n  class G { G() {} }\n}\n";
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("F.java"), text).toFile());
		assertTrue(Gui.onEdt(() -> pane.getDocument()) instanceof JavaDocument);
		Gui.waitFor("the functions tree", () -> rows().equals("class F\nvoid a()\nint b(int x)\nclass G\n <init>()\n"));

		Gui.onEdt(() -> {
			JTree tree = Application.getFunctionTree().tree;
			Rectangle r = tree.getRowBounds(2);
			// A double press (click count 2) in the middle of row 2, "int b(int x)", goes only to
			// the tree's FunctionsTree.MouseAction listeners, and the caret must then sit where
			// "int b" starts.
			MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					r.x + 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1);
			for (MouseListener l : tree.getMouseListeners())
				if (l instanceof FunctionsTree.MouseAction)
					l.mousePressed(e);
		});
		assertEquals(text.indexOf("int b"), (int)Gui.onEdt(() -> pane.getCaretPosition()));

		Gui.onEdt(() -> pane.setText("class Other {\n  void c() {}\n}\n"));
		Gui.waitFor("the refreshed tree", () -> rows().equals("class Other\nvoid c()\n"));
	}
}
