/*
 * Starts the application and checks the window's menus, panels and console tabs, and the start of
 * the config it first wrote.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApplicationTest {

	@Test
	void startShowsTheWindowAndWritesTheDefaults() throws Exception {
		Gui.start();
		// Each read of the components goes through Gui.onEdt, which hands the lambda's result back
		// to the test.
		List<String> menus = Gui.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < Application.getMenuBar().getMenuCount(); i++)
				names.add(Application.getMenuBar().getMenu(i).getText());
			return names;
		});
		// The titles are compared as a list, so their order matters too.
		assertEquals(List.of("File", "Edit", "Search", "Project", "Plugins"), menus);
		assertTrue(Gui.onEdt(() -> Application.getFrame().isShowing()));
		assertTrue(Gui.onEdt(() -> Application.getToolBar().isShowing() && Application.getProjectsTree().isShowing()
				&& Application.getEditor().isShowing() && Application.getFunctionTree().isShowing()));
		List<String> consoleTabs = Gui.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < Application.getConsole().getTabCount(); i++)
				names.add(Application.getConsole().getTitleAt(i));
			return names;
		});
		assertEquals(List.of("Compiler console", "Runner console", "Search results", "SEO console"), consoleTabs);
		assertNotNull(Gui.firstConfig);
		// Only the first three lines of that config are fixed; the whole text becomes the failure
		// message.
		assertTrue(Gui.firstConfig.startsWith("4\nfalse\ndefault\n"), Gui.firstConfig);
	}
}
