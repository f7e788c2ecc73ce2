/*
 * These tests drive the Swing installer end to end. Each test writes a base file of lines split by
 * " && " into a temporary folder, runs Main against it and checks the text area log and the files
 * under the game folder. run starts Main, presses its button, answers the folder chooser and waits
 * until the cursor is unset again. It also fails the test if Swing is used off the event thread,
 * which it detects through a caret listener and the chooser's stack.
 */
package velvevik.pd2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	/**
	 * These are expected log endings: STOPPED after an abort, SOME_FAILED after a finished run
	 * with a failed entry.
	 */
	private static final String STOPPED = "Terminating process...\n";
	private static final String SOME_FAILED = "Some mods weren't installed correctly. The custom heists may not function correctly!\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsEachModOfTheBaseFile() throws Exception {
		File files = tmp.newFolder("files");
		zip(new File(files, "mod.zip"), "mod-main/base/mod.txt");
		Files.writeString(new File(files, "readme.txt").toPath(), "readme");
		File game = gameFolder();
		File old = new File(game, "mods/base/old.txt");
		old.getParentFile().mkdirs();
		old.createNewFile();

		// The three lines cover a zip, a file marked NOTZIP and a missing download, so one run
		// sees two successes and one failure.
		Main main = run(baseFile("mod.zip && " + url(files, "mod.zip") + " && mods && mod-main/",
				"readme.txt && NOTZIP" + url(files, "readme.txt") + " && .",
				"missing.zip && " + url(files, "missing.zip") + " && mods && missing-main/"), game);

		// The entry mod-main/base/mod.txt loses its prefix mod-main/ and lands under mods, at
		// mods/base/mod.txt.
		assertEquals("mod-main/base/mod.txt", Files.readString(new File(game, "mods/base/mod.txt").toPath()));
		// The old file sat in the folder the zip installs to and is expected to be gone.
		assertFalse(old.exists());
		assertEquals("readme", Files.readString(new File(game, "readme.txt").toPath()));
		String log = log(main);
		assertTrue(log, log.contains("Failed downloading missing.zip!"));
		assertTrue(log, log.endsWith("Done!\n" + SOME_FAILED));
		JProgressBar bar = find(main, JProgressBar.class);
		// The bar is polled, so a value reaching 100 shortly after run returns still passes within
		// the 30 s limit.
		waitFor(() -> bar.getValue() == 100);
	}

	@Test
	public void stopsWithoutAGameFolder() throws Exception {
		String base = baseFile();
		String log = log(run(base, tmp.newFolder("notTheGame")));
		assertTrue(log, log.endsWith(" game directory is invalid!\n" + STOPPED));
		// A null folder cancels the chooser.
		log = log(run(base, null));
		assertTrue(log, log.endsWith(" game directory!\n" + STOPPED));
	}

	@Test
	public void stopsWhenTheBaseFileCantBeFetched() throws Exception {
		// The base file URL points at a file that doesn't exist, so no folder is needed.
		String log = log(run(url(tmp.getRoot(), "nothing.txt"), null));
		assertTrue(log, log.contains("Couldn't download base file!"));
		assertTrue(log, log.endsWith(STOPPED));
	}

	@Test
	public void refusesAZipEntryOutsideItsTarget() throws Exception {
		File files = tmp.newFolder("files");
		// The entry climbs out of its folder, and the run must still finish with only this entry
		// failed.
		zip(new File(files, "evil.zip"), "../x");
		File game = gameFolder();
		String log = log(run(baseFile("evil.zip && " + url(files, "evil.zip") + " && mods && top/"), game));
		assertTrue(log, log.contains("Failed to unzip evil.zip!"));
		assertTrue(log, log.endsWith("Done!\n" + SOME_FAILED));
		assertFalse(new File(game, "x").exists());
	}

	/*
	 * Starts the program, presses Start, answers the folder dialog with the given
	 * folder (null cancels it) and waits until the task is done. The dialog and the
	 * log must be used on the event thread.
	 */
	private Main run(String baseFileUrl, File gameDir) throws Exception {
		// Main receives the base file location through this system property.
		System.setProperty("baseFileUrl", baseFileUrl);
		Main.main(new String[0]);
		Main[] shown = new Main[1];
		waitFor(() -> {
			// Frames from earlier runs were disposed and no longer show, so only the new Main's
			// frame matches.
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof Main) {
					shown[0] = (Main) ((JFrame) f).getContentPane();
				}
			}
			return shown[0] != null;
		});
		Main main = shown[0];
		boolean[] offEventThread = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// Appending to the log moves the caret, so every log write is checked for the thread
			// it ran on.
			find(main, JTextArea.class).addCaretListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
			// The press runs inside invokeAndWait so it happens on the event thread.
			find(main, JButton.class).doClick();
		});
		// waitFor polls repeatedly, and this flag keeps the chooser from being answered more than
		// once.
		boolean[] answered = new boolean[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser chooser = find(w, JFileChooser.class);
				if (!answered[0] && w.isShowing() && chooser != null) {
					answered[0] = true;
					SwingUtilities.invokeLater(() -> {
						// a dialog shown on the event thread is answered from within its showOpenDialog
						offEventThread[0] |= Arrays.stream(Thread.currentThread().getStackTrace())
								.noneMatch(f -> f.getMethodName().equals("showOpenDialog"));
						if (gameDir == null) {
							chooser.cancelSelection();
						} else {
							chooser.setSelectedFile(gameDir);
							chooser.approveSelection();
						}
					});
				}
			}
			// The run counts as finished once Main no longer has a cursor set.
			return !main.isCursorSet();
		});
		// Disposing stops this frame from being found by the next run.
		SwingUtilities.getWindowAncestor(main).dispose();
		assertFalse("Swing used off the event thread", offEventThread[0]);
		return main;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is checked before each 50 ms sleep, so a stuck condition fails the test
		// after about 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * The search is depth first and returns the first match in component order, or null, which run
	 * relies on while no chooser is open.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String log(Main main) {
		return find(main, JTextArea.class).getText();
	}

	private File gameFolder() throws Exception {
		File game = tmp.newFolder("game");
		new File(game, "binkw32.dll").createNewFile();
		return game;
	}

	private String baseFile(String... lines) throws Exception {
		File base = tmp.newFile();
		Files.write(base.toPath(), Arrays.asList(lines));
		// newFile creates a fresh file in the temporary root, so repeated calls never clash.
		return url(base.getParentFile(), base.getName());
	}

	private static String url(File folder, String name) {
		return new File(folder, name).toURI().toString();
	}

	/* Writes a zip whose entries each hold their own name. */
	private static void zip(File zip, String... names) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name, which lets assertions show which entry ended up
				// where.
				out.write(name.getBytes());
			}
		}
	}
}
