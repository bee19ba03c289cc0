/*
 * Drives the Preferences dialog to check two outcomes. OK writes tab size, autosave and colour
 * scheme to config.ini and re-highlights and re-indents editors that are already open. Cancel
 * leaves the settings, the file and the colours as they were.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreferencesTest extends GuiTest {
	@AfterEach
	void tidy() throws Exception {
		// Restores the defaults and saves them, so later tests read a normal config.ini.
		Gui.onEdt(() -> {
			Config.TAB_SIZE = 4;
			Config.AUTOSAVE = false;
			Config.javaColorScheme = "default";
			Config.save();
		});
	}

	/**
	 * Sets the spinner, checkbox and combo box found in the dialog, then closes it with the named
	 * button.
	 */
	private static void setPreferences(int tabSize, boolean autosave, String scheme, String button) throws Exception {
		Gui.click("Edit", "Preferences");
		JDialog d = Gui.dialog();
		Gui.onEdt(() -> {
			Gui.find(d, JSpinner.class).setValue(tabSize);
			Gui.find(d, JCheckBox.class).setSelected(autosave);
			Gui.find(d, JComboBox.class).setSelectedItem(scheme);
		});
		Gui.answer(button);
	}

	@Test
	void okStoresThePreferencesAndAppliesThemToOpenEditors() throws Exception {
		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("P.java"), "public class P {\n}\n").toFile());
		// Colours are read from the laid-out view, so the pane needs a non-zero width first.
		Gui.waitFor("the editor's size", () -> pane.getWidth() > 0);
		assertFalse(HighlightingTest.coloursOfLine(pane, "public").contains(Color.RED));

		setPreferences(2, true, "JavaShineColorScheme", "OK");
		// config.ini begins with the tab size, autosave flag and scheme, one per line, in that
		// order.
		assertTrue(Files.readString(Path.of("config.ini")).startsWith("2\ntrue\nJavaShineColorScheme\n"));
		assertTrue(HighlightingTest.coloursOfLine(pane, "public").contains(Color.RED));
		// Puts the caret at the start of the second line, just before the closing brace.
		Gui.onEdt(() -> pane.setCaretPosition(pane.getText().indexOf('\n') + 1));
		Gui.type(pane, "\t");
		// With a tab size of 2 the tab is inserted as two spaces, giving "  }".
		assertEquals("public class P {\n  }\n", Gui.onEdt(() -> pane.getText()));

		// Cancel must discard all three new values, so the old state is checked in memory, on disk
		// and on screen.
		setPreferences(7, false, "default", "Cancel");
		assertEquals(2, Config.TAB_SIZE);
		assertTrue(Config.AUTOSAVE);
		assertTrue(Files.readString(Path.of("config.ini")).startsWith("2\ntrue\nJavaShineColorScheme\n"));
		assertTrue(HighlightingTest.coloursOfLine(pane, "public").contains(Color.RED));
	}
}
