package application;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of the running program: it is started once, and each test leaves no tab or project open. */
abstract class GuiTest {
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		Gui.start();
	}

	@AfterEach
	void reset() throws Exception {
		Gui.reset();
	}
}
