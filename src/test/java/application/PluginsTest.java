/*
 * Checks through the running GUI that the test plugin found via ServiceLoader counts every
 * insertion and removal in an open editor, stops counting once it is unticked in the Plugins menu,
 * and that the off state is written to config.ini and read back after the configuration is
 * reloaded.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PluginsTest extends GuiTest {
	@AfterEach
	void tidy() throws Exception {
		// Switches the plugin back on after each test, because the test below turns it off and
		// that setting is saved to disk.
		Gui.onEdt(() -> Config.setActivatedPlugin("Recorder", true));
	}

	private static JCheckBoxMenuItem recorder() throws Exception {
		return (JCheckBoxMenuItem)Gui.menuItem("Plugins", "Recorder");
	}

	@Test
	void activePluginsReceiveChangesAndTheirStateIsKept() throws Exception {
		assertEquals(1, Gui.onEdt(() -> Application.getMenuBar().getMenu(4).getItemCount()));
		assertTrue(recorder().isSelected());

		EditorPane pane = Gui.openFile(Files.writeString(dir.resolve("p.xml"), "<a/>").toFile());
		// The counters are static and grow over the whole run, so the test compares against a
		// baseline taken here rather than zero.
		int inserts = RecordingPlugin.inserts;
		Gui.type(pane, "xy");
		Gui.onEdt(() -> {
			pane.getDocument().remove(0, 1);
			return null;
		});
		// Typing "xy" gives one insert per character, so the count rises by exactly 2; removals
		// are only checked to have been counted.
		assertEquals(inserts + 2, RecordingPlugin.inserts);
		int removes = RecordingPlugin.removes;
		assertTrue(removes > 0);

		Gui.click(recorder());
		// Polls until Config reflects the click, which is delivered through the event queue.
		Gui.waitFor("the plugin switched off", () -> !Config.isActivePlugin("Recorder"));
		assertFalse(recorder().isSelected());
		Gui.type(pane, "z");
		Gui.onEdt(() -> {
			pane.getDocument().remove(0, 1);
			return null;
		});
		// With the plugin off, neither counter moves although another insert and remove happened.
		assertEquals(inserts + 2, RecordingPlugin.inserts);
		assertEquals(removes, RecordingPlugin.removes);

		List<String> lines = Files.readAllLines(Path.of("config.ini"));
		assertEquals("Recorder", lines.get(8));
		// Reloading the configuration and rebuilding the menu from it shows that the off state
		// comes from the file, not only from memory.
		Gui.onEdt(() -> {
			Config.init();
			Application.getMenuBar().updatePluginsMenu();
		});
		assertFalse(Config.isActivePlugin("Recorder"));
		assertFalse(recorder().isSelected());
	}
}
