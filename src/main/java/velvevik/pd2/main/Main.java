/*
 * Builds a small Swing window whose Start button runs a background installer that fills a progress
 * bar and a log area. The worker creates a temporary folder, downloads a base list file, locates
 * the game directory, deletes mods/base, then downloads and installs each mod named in the list.
 * Each step reports failure through errorOut, which sets the shared errorOccured flag; the worker
 * checks that flag after each step and stops early. Failures of single mods only set the task's
 * someFailure flag, so the other mods are still installed.
 */
package velvevik.pd2.main;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.DefaultCaret;

/**
 * The panel is the window's content pane, handles the Start button click and receives the worker's
 * progress events.
 */
public class Main extends JPanel implements ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private JProgressBar progressBar;
	private JButton startButton;
	private JTextArea taskOutput;
	/**
	 * Replaced by a fresh worker on each click.
	 */
	private Task task;
	/**
	 * Set by errorOut and read by the worker between steps; nothing in this class sets it back to
	 * false.
	 */
	private boolean errorOccured;
	/**
	 * Holds the downloaded base list and mod archives; set by createTempFolder before any
	 * download.
	 */
	private Path tempDir;
	/**
	 * Game folder found by getPD2Directory; clearBLT and parseBaseFile build their target paths
	 * from it.
	 */
	private String PD_DIRECTORY;

	/**
	 * Runs the install steps off the event dispatch thread and reports progress through the
	 * SwingWorker progress property.
	 */
	class Task extends SwingWorker<Void, Void> {
		// output should be increase by 80 in total.
		int progress;
		/**
		 * Set by parseBaseFile when one mod fails, which adds a warning after "Done!".
		 */
		boolean someFailure;

		/*
		 * Main method to do stuff.
		 */
		@Override
		public Void doInBackground() {
			someFailure = false;
			progress = 0;
			setProgress(0);
			// Order matters: downloads need tempDir, and clearing or installing needs
			// PD_DIRECTORY.
			createTempFolder();
			if (errorOccured) {
				return null;
			}
			// Fixed steps add 5 + 5 + 5 = 15; the mods add up to 80; the final call sets 100.
			updateProgress(5);
			fetchBaseFile();
			if (errorOccured) {
				return null;
			}
			updateProgress(5);
			getPD2Directory();
			if (errorOccured) {
				return null;
			}
			clearBLT();
			if (errorOccured) {
				return null;
			}
			updateProgress(5);
			parseBaseFile(this);
			if (errorOccured) {
				return null;
			}

			writeToLog("Done!");
			setProgress(100);

			if (someFailure) {
				writeToLog("Some mods weren't installed correctly. The custom heists may not function correctly!");
			}

			return null;
		}

		/**
		 * Keeps a running total, because setProgress takes an absolute value from 0 to 100.
		 */
		public void updateProgress(int add) {
			progress += add;
			setProgress(progress);
		}

		/*
		 * Executed in event dispatching thread
		 */
		@Override
		public void done() {
			// SwingWorker calls this on the event dispatch thread, so changing the cursor here is
			// allowed.
			Toolkit.getDefaultToolkit().beep();
			setCursor(null); // turn off the wait cursor
		}
	}

	public Main() {
		super(new BorderLayout());
		errorOccured = false;
		startButton = new JButton("Start");
		startButton.setActionCommand("start");
		startButton.addActionListener(this);

		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);

		taskOutput = new JTextArea(5, 20);
		taskOutput.setMargin(new Insets(5, 5, 5, 5));
		taskOutput.setEditable(false);
		DefaultCaret caret = (DefaultCaret) taskOutput.getCaret();
		// Always moving the caret to appended text keeps the log scrolled to its newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		JPanel panel = new JPanel();
		panel.add(startButton);
		panel.add(progressBar);

		add(panel, BorderLayout.PAGE_START);
		add(new JScrollPane(taskOutput), BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	}

	public void fetchBaseFile() {
		try {
			writeToLog("Fetching base file...");
			// The list URL can be overridden with the baseFileUrl system property.
			downloadFile(System.getProperty("baseFileUrl", "https://files.example/base.txt?dl=1"), "base.txt");
		} catch (Exception e) {
			writeToLog("Exception occured! - Couldn't download base file!");
			errorOut(e);
		}
	}

	public void downloadFile(String s, String shortname) throws Exception {
		URL website = new URL(s);
		try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
				FileOutputStream fos = new FileOutputStream(tempDir + "/" + shortname)) {
			// Copies the whole stream into tempDir/shortname; the try block closes both ends.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		}
	}

	public void getPD2Directory() {
		// The two usual install folders are checked first; a folder counts as valid only if it
		// contains binkw32.dll.
		if (Files.exists(Paths.get("C:/Program Files (x86)/Steam/steamapps/common/PAYDAY 2/binkw32.dll"))) {
			PD_DIRECTORY = "C:/Program Files (x86)/Steam/steamapps/common/PAYDAY 2/";
		} else if (Files.exists(Paths.get("C:/Program Files/Steam/steamapps/common/PAYDAY 2/binkw32.dll"))) {
			PD_DIRECTORY = "C:/Program Files/Steam/steamapps/common/PAYDAY 2/";
		} else {
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(new File("."));
			chooser.setDialogTitle("Please select your Payday 2 game directory.");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);

			int[] option = new int[1];
			try {
				// This runs on the worker thread, so the dialog is shown on the event dispatch
				// thread and the thread waits for it; the one-element array carries the result out
				// of the lambda.
				SwingUtilities.invokeAndWait(() -> option[0] = chooser.showOpenDialog(this));
			} catch (Exception e) {
				errorOut(e);
				return;
			}
			if (option[0] == JFileChooser.APPROVE_OPTION) {
				File selectedDir = chooser.getSelectedFile();
				if (Files.exists(Paths.get(selectedDir.getAbsolutePath() + "/binkw32.dll"))) {
					PD_DIRECTORY = selectedDir.getAbsolutePath();
				} else {
					writeToLog("Exception occured! - The selected Payday 2 game directory is invalid!");
					errorOut(null);
					return;
				}
			} else {
				writeToLog("Exception occured! - Couldn't find Payday 2 game directory!");
				errorOut(null);
				return;
			}
		}
		writeToLog("Detected Payday 2 game directory at: " + PD_DIRECTORY);
	}

	/**
	 * Each line of base.txt has the form "name && url && subfolder && prefix", split on "&&" and
	 * trimmed. A url containing NOTZIP marks a plain file; the marker is removed before download.
	 * A line with fewer fields than needed throws and is caught by the outer handler, which ends
	 * the whole run.
	 */
	public void parseBaseFile(Task task) {
		writeToLog("Fetching data links from base file...");
		try {
			List<String> lines = Files.readAllLines(Paths.get(tempDir + "/base.txt"));

			for (String line : lines) {
				String[] splits = line.split("&&");
				writeToLog("Detected mod: " + splits[0].trim());
				writeToLog("Downloading from " + splits[1].trim().replaceFirst("NOTZIP", "") + "...");
				try {
					downloadFile(splits[1].trim().replaceFirst("NOTZIP", ""), splits[0].trim());
				} catch (Exception e) {
					writeToLog("Failed downloading " + splits[0].trim() + "!");
					writeToLog(e.getMessage());
					task.someFailure = true;
					continue;
				}
				// Each mod earns two halves of 80 / lines. With 3 lines, (int)(80.0 / 3 / 2) = 13
				// per half, so 26 per mod and 78 in total; the final setProgress(100) covers the
				// rest.
				task.updateProgress((int) ((80.0 / lines.size()) / 2.0)); // Update progress bar after downloading each file
																	// successfully
				writeToLog("Download succesfull!");

				// A zip is extracted into PD_DIRECTORY/subfolder with the prefix stripped; a
				// NOTZIP file is copied as PD_DIRECTORY/subfolder/name.
				if (!splits[1].contains("NOTZIP")) {
					writeToLog("Unzipping " + splits[0].trim() + "...");
					try {
						unzipFileInto(tempDir + File.separator + splits[0].trim(),
								new File(PD_DIRECTORY + File.separator + splits[2].trim()), splits[3].trim());
					} catch (Exception e) {
						writeToLog("Failed to unzip " + splits[0].trim() + "!");
						writeToLog(e.getMessage());
						task.someFailure = true;
						continue;
					}
				} else {
					try {
						Files.copy(Paths.get(tempDir + File.separator + splits[0].trim()),
								Paths.get(PD_DIRECTORY + File.separator + splits[2].trim() + File.separator + splits[0].trim()),
								StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						writeToLog("Failed to install " + splits[0].trim() + "!");
						writeToLog(e.getMessage());
						task.someFailure = true;
						continue;
					}
				}
				writeToLog(splits[0].trim() + " installed succesfully!");
				task.updateProgress((int) ((80.0 / lines.size()) / 2.0));
			}
		} catch (Exception e) {
			writeToLog("Exception occured! - Couldn't parse base file!");
			errorOut(e);
			return;
		}
	}

	public void clearBLT() {
		try {
			// Failures are only logged, so a missing folder does not stop the run.
			deleteDir(new File(PD_DIRECTORY + "/mods/base/"));
			writeToLog("Removed existing BLT installation!");
		} catch (Exception e) {
			writeToLog(e.getMessage());
		}
	}

	/**
	 * Deletes files directly; for a directory it first recurses into each child, then removes the
	 * directory once it is empty.
	 */
	public static void deleteDir(File file) throws Exception {
		if (file.isDirectory()) {
			if (file.list().length == 0) {
				file.delete();
				System.out.println("Directory is deleted : " + file.getAbsolutePath());
			} else {
				String files[] = file.list();
				for (String temp : files) {
					File fileDelete = new File(file, temp);
					deleteDir(fileDelete);
				}
				// Checked again because a child may not have been deleted.
				if (file.list().length == 0) {
					file.delete();
					System.out.println("Directory is deleted : " + file.getAbsolutePath());
				}
			}
		} else {
			file.delete();
			System.out.println("File is deleted : " + file.getAbsolutePath());
		}
	}

	/**
	 * Extracts each entry of the zip at from into to, creating to if needed, and closes the zip on
	 * success or failure.
	 */
	public void unzipFileInto(String from, File to, String prefixRemoval) throws Exception {
		if (!to.exists()) {
			to.mkdir();
		}
		String basePath = to.getCanonicalPath();
		ZipFile zipFile = new ZipFile(from);
		Enumeration<? extends ZipEntry> enu = zipFile.entries();
		while (enu.hasMoreElements()) {
			ZipEntry zipEntry = enu.nextElement();
			String name = zipEntry.getName();
			writeToLog("Unzipping " + name + "...");
			String fileStr = (to + File.separator + name);
			// Removes the first match of prefixRemoval from the joined path. For example, with
			// prefix "pack/", the entry "pack/a.lua" becomes to/a.lua.
			fileStr = fileStr.replaceFirst(prefixRemoval, "");
			File file = new File(fileStr);
			String filePath = file.getCanonicalPath();
			// Comparing canonical paths rejects any entry whose path, after ".." segments or the
			// prefix removal, resolves outside to; this aborts the whole extraction.
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				zipFile.close();
				throw new Exception("Entry " + name + " is outside of the target directory!");
			}
			// Entry names ending in "/" are directories and have no data to copy.
			if (name.endsWith("/")) {
				file.mkdirs();
				continue;
			}
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			// Copies the data in 1 KB chunks; read returns -1 at the end of the entry.
			try (InputStream is = zipFile.getInputStream(zipEntry); FileOutputStream fos = new FileOutputStream(file)) {
				byte[] bytes = new byte[1024];
				int length;
				while ((length = is.read(bytes)) >= 0) {
					fos.write(bytes, 0, length);
				}
			} catch (Exception e) {
				zipFile.close();
				throw e;
			}
		}
		zipFile.close();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Disabling the button stops a second click from starting another task while this one
		// runs.
		startButton.setEnabled(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		task = new Task();
		task.addPropertyChangeListener(this);
		task.execute();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events are shown; SwingWorker also sends state changes.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
		}
	}

	public void writeToLog(String s) {
		// Can be called from the worker thread, so the text area is updated on the event dispatch
		// thread.
		SwingUtilities.invokeLater(() -> taskOutput.append(s + "\n"));
	}

	/**
	 * Logs the exception message if there is one, then sets errorOccured so the worker stops after
	 * its current step.
	 */
	public void errorOut(Exception e) {
		if (e != null) {
			writeToLog(e.getMessage());
		}
		writeToLog("Terminating process...");
		errorOccured = true;
		return;
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be invoked
	 * from the event dispatch thread.
	 */
	private static void createAndShowGUI() {
		JFrame frame = new JFrame("PD2 Custom Heist Installer Helper");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JComponent newContentPane = new Main();
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createAndShowGUI();
			}
		});
	}

	public void createTempFolder() {
		try {
			writeToLog("Creating temporary directory...");
			// Creates a new uniquely named folder under the system temporary directory on each
			// run.
			tempDir = Files.createTempDirectory("pd2chihelper");
		} catch (Exception e) {
			writeToLog("Exception occured! - Failed creating the temporary directory!");
			errorOut(e);
			return;
		}
	}

}
