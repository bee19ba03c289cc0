package application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HighlightingTest extends GuiTest {
	static final Color GREEN = new Color(0, 160, 50);
	static final Color DARK_RED = new Color(140, 0, 60);


	/** The colours painted on the line that holds the first occurrence of text. */
	static Set<Color> coloursOfLine(EditorPane pane, String text) throws Exception {
		return colours(pane, text, true);
	}

	/** The colours painted on the line that holds the first occurrence of text, across the line or the text alone. */
	@SuppressWarnings("deprecation")
	private static Set<Color> colours(EditorPane pane, String text, boolean wholeLine) throws Exception {
		return Gui.onEdt(() -> {
			BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
			pane.paint(image.getGraphics());
			int start = pane.getText().indexOf(text);
			Rectangle line = pane.modelToView(start);
			int left = wholeLine ? 0 : line.x;
			int right = wholeLine ? image.getWidth() : pane.modelToView(start + text.length()).x;
			Set<Color> colours = new HashSet<>();
			for (int y = line.y; y < line.y + line.height; y++)
				for (int x = left; x < right; x++)
					colours.add(new Color(image.getRGB(x, y)));
			return colours;
		});
	}

	/**
	 * A comment that closes on its line, and one that an edit opens above a line that closes it;
	 * the same for HTML and XML.
	 */
	private EditorPane commentsFollowTheirMarks(String name) throws Exception {
		EditorPane pane = open(name, "<!-- a --> <b>after</b>\n<p>one</p>\n<b>two</b> -->\n<!-- c --> <u>mid</u> <!-- d\n<em>in</em>\ne -->\n"
				+ "<p>open\n<s>below</s> <!-- f\n<tt>still</tt>\ng -->\n");
		assertTrue(colours(pane, "<b>after</b>", false).contains(GREEN));
		Gui.onEdt(() -> pane.setCaretPosition(pane.getText().indexOf("<p>one")));
		Gui.type(pane, "<!--");
		assertFalse(colours(pane, "<b>two</b>", false).contains(GREEN));
		return pane;
	}

	private EditorPane open(String name, String text) throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve(name), text).toFile());
		Gui.waitFor("the editor's size", () -> pane.getWidth() > 0 && pane.getHeight() > 0);
		return pane;
	}

	@Test
	void javaKeywordsAndBlockCommentsOverSeveralLines() throws Exception {
		EditorPane pane = open("H.java", "public class H {\n  /* one\n  two */\n  int x;\n}\n");
		assertTrue(coloursOfLine(pane, "public").contains(GREEN));
		assertTrue(coloursOfLine(pane, "two").contains(Color.BLUE));
		assertFalse(coloursOfLine(pane, "int x").contains(Color.BLUE));
		Gui.onEdt(() -> pane.setCaretPosition(pane.getText().indexOf("two */") + 6));
		Gui.type(pane, " /*");
		Gui.waitFor("the comment to reach the next line", () -> pane.getText().contains("two */ /*"));
		assertTrue(coloursOfLine(pane, "int x").contains(Color.BLUE));
	}

	@Test
	void htmlTagsAttributesValuesCommentsAndDoctype() throws Exception {
		EditorPane pane = open("p.html", "<!DOCTYPE html>\n<p class=\"x\">hi</p>\n<!-- a\n b -->\n<br>\n");
		assertTrue(coloursOfLine(pane, "DOCTYPE").contains(Color.decode("#707070")));
		Set<Color> tagLine = coloursOfLine(pane, "<p");
		assertTrue(tagLine.contains(GREEN) && tagLine.contains(DARK_RED) && tagLine.contains(Color.MAGENTA), tagLine.toString());
		assertTrue(coloursOfLine(pane, " b -->").contains(Color.BLUE));
		assertFalse(coloursOfLine(pane, "<br>").contains(Color.BLUE));
		commentsFollowTheirMarks("c.html");
	}

	@Test
	void xmlTagsAttributesValuesCommentsAndCdata() throws Exception {
		EditorPane pane = open("d.xml", "<a k=\"v\">\n<![CDATA[ x ]]>\n<!-- c\n d -->\n</a>\n");
		Set<Color> tagLine = coloursOfLine(pane, "<a");
		assertTrue(tagLine.contains(GREEN) && tagLine.contains(DARK_RED) && tagLine.contains(Color.MAGENTA), tagLine.toString());
		assertTrue(coloursOfLine(pane, "CDATA").contains(GREEN));
		assertTrue(coloursOfLine(pane, " d -->").contains(Color.BLUE));
		assertFalse(coloursOfLine(pane, "</a>").contains(Color.BLUE));

		// A comment left open after one that closed on its line starts at its own opening, and
		// closing a comment above a line that opens one keeps the lines after it inside.
		EditorPane marks = commentsFollowTheirMarks("c.xml");
		assertTrue(colours(marks, "</u>", false).contains(GREEN));
		Gui.onEdt(() -> marks.setCaretPosition(marks.getText().indexOf("<p>open") + 7));
		Gui.type(marks, " <!--");
		Gui.type(marks, " -->");
		assertFalse(colours(marks, "<tt>still</tt>", false).contains(GREEN));
	}
}
