/*
 * Tests run DLManager the way a page would, inside PluginHost's window, against one DownloadServer
 * that the whole class shares and that serves target/served to session SID. Each test builds the
 * page parameters with page(), opens the window on the event thread, and finds buttons and the
 * message area by walking the Swing component tree. After clicking, it checks three things: the
 * files under HOME, the server's request log and the text shown. The server log and the HOME
 * folder outlive each test. So request checks read from the end of the log, and the folder stored
 * by one test is read by the next dialog.
 */
package oce.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.DownloadServer;
import host.PluginHost;

/**
 * Each job as the page runs it: DLManager in the host stand-in, talking to the server stand-in.
 */
public class DLManagerTest {

	/**
	 * The only session the server accepts. Tests expect it back on each report as the JSESSIONID
	 * cookie, and a different sid gets a 401.
	 */
	private static final String SID = "test-sid";

	/**
	 * Written to both served files, so every download is compared byte for byte with it.
	 */
	private static final byte[] DRAWING = "drawing A-100".getBytes(StandardCharsets.UTF_8);

	/**
	 * If APPDATA is unset, the File(String, String) constructor treats the null parent as absent,
	 * giving a relative .oceDLManager folder.
	 */
	private static final File HOME = new File(System.getenv("APPDATA"), ".oceDLManager");

	private static final File TEMP = new File(HOME, "temp");

	private static final File SERVED = new File("target/served");

	/**
	 * Shared by all tests, and its requests list only grows, so checks look at its last entries.
	 */
	private static DownloadServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		new File(SERVED, "drawings").mkdirs();
		new File(SERVED, "sub").mkdirs();
		Files.write(new File(SERVED, "drawings/A-100.txt").toPath(), DRAWING);
		// A file reachable as sub/../x, so the escaping test's failure message cannot come from a
		// 404.
		Files.write(new File(SERVED, "x").toPath(), DRAWING);
		HOME.getParentFile().mkdirs();
		// Port 0 lets the system pick a free port, and page() reads it back through getPort().
		server = new DownloadServer(0, SERVED, SID);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Default job: English, savable, no PDF. Overrides are name/value pairs applied in order, so
	 * page("language", "Japanese", "saveFlag", "0") replaces two entries. A null value keeps the
	 * key mapped to null, so the applet reads that parameter as null.
	 */
	private static Map<String, String> page(String... overrides) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("prefix", "drwg");
		params.put("page", "list");
		params.put("drwgNo", "A-100");
		params.put("drwgSize", "A3");
		params.put("pdf", "");
		params.put("fileName", "A-100.txt");
		params.put("pathName", "drawings");
		params.put("saveFlag", "1");
		params.put("language", "English");
		params.put("domain", "localhost");
		params.put("sid", SID);
		params.put("downloadUrl", "http://localhost:" + server.getPort() + "/download");
		for (int i = 0; i < overrides.length; i += 2) {
			params.put(overrides[i], overrides[i + 1]);
		}
		return params;
	}

	/** Opens the page on the event thread, after the windows closed before it have stored their folder. */
	private static JFrame open(final Map<String, String> params) throws Exception {
		// A one-element array lets the Runnable pass the frame out, and invokeAndWait makes sure
		// it is set before the return.
		final JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = PluginHost.open(params);
			}
		});
		return frame[0];
	}

	/**
	 * Depth-first, returning the first match in component order, or null. A null text matches any
	 * component. A non-null text casts the match to AbstractButton, so it may only be used with
	 * button types.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * doClick runs on the event thread, and invokeAndWait returns only after its listeners finish,
	 * so the assertions that follow see the action's result.
	 */
	private static void click(JFrame frame, String label) throws Exception {
		final AbstractButton button = find(frame, AbstractButton.class, label);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * The first JTextArea in the tree holds the dialog's message.
	 */
	private static String message(JFrame frame) {
		return find(frame, JTextArea.class, null).getText();
	}

	/**
	 * Throws if the server has logged no request yet.
	 */
	private static String lastRequest() {
		return server.requests.get(server.requests.size() - 1);
	}

	/** Presses Save on the event thread and waits for the modal Save As chooser it opens. */
	private static JFileChooser saveChooser(final JFrame frame) throws Exception {
		// invokeLater, not invokeAndWait: the modal chooser blocks the click until it closes,
		// which would hang this thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				find(frame, AbstractButton.class, "Save").doClick();
			}
		});
		// Polls every showing window for up to about ten seconds.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (chooser != null) {
					return chooser;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser");
	}

	/**
	 * Gives up silently after about ten seconds; the caller asserts the result.
	 */
	private static void waitClosed(JFrame frame) throws Exception {
		for (int i = 0; i < 100 && frame.isDisplayable(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void dialogShowsFileNameAndButtonsInItsLanguage() throws Exception {
		JFrame english = open(page());
		assertEquals("A-100.txt", message(english));
		for (String label : new String[] {"Open", "Save", "Cancel"}) {
			assertNotNull(label, find(english, AbstractButton.class, label));
		}
		english.dispose();

		// With pdf set to printablePdf, the shown name takes a .pdf extension, so B-200.dwg
		// becomes B-200.pdf. saveFlag 0 leaves no Save button.
		JFrame japanese = open(page("language", "Japanese", "saveFlag", "0",
				"fileName", "B-200.dwg", "pdf", "printablePdf"));
		assertEquals("B-200.pdf", message(japanese));
		assertNotNull(find(japanese, AbstractButton.class, "開く(O)"));
		assertNotNull(find(japanese, AbstractButton.class, "取消し(C)"));
		assertNull(find(japanese, AbstractButton.class, "保存(S)"));
		japanese.dispose();
	}

	@Test
	public void openDownloadsToTempWithTheSession() throws Exception {
		JFrame frame = open(page());
		click(frame, "Open");

		assertArrayEquals(DRAWING, Files.readAllBytes(new File(TEMP, "A-100.txt").toPath()));
		// The test expects one more request after the download when the window is still open, so
		// it then reads one entry further back.
		String request = server.requests.get(server.requests.size() - (frame.isDisplayable() ? 2 : 1));
		assertTrue(request, request.contains("FILE_NAME=A-100.txt&PATH_NAME=drawings"));
		// Log entries are the URI, then " Cookie: ", then the header, so this checks both the last
		// query parameter and the session.
		assertTrue(request, request.endsWith("act=open Cookie: JSESSIONID=" + SID));
		// Whether the desktop can show the file depends on the machine.
		assertTrue(!frame.isDisplayable() || message(frame).startsWith("Failed to open the file."));
		frame.dispose();
	}

	@Test
	public void saveWritesTheChosenFileAndRemembersItsFolder() throws Exception {
		// Absolute, so it matches the chooser's directory and the text stored in the properties
		// file.
		final File folder = new File("target/saved").getAbsoluteFile();
		folder.mkdirs();
		final File saved = new File(folder, "copy.txt");
		// Removes any copy from an earlier run, so only this save can pass the check.
		saved.delete();

		JFrame frame = open(page());
		final JFileChooser chooser = saveChooser(frame);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
			}
		});
		waitClosed(frame);
		assertFalse(frame.isDisplayable());
		assertArrayEquals(DRAWING, Files.readAllBytes(saved.toPath()));
		assertTrue(lastRequest().contains("act=save"));
		String props = new String(Files.readAllBytes(new File(HOME, "DLManager.properties").toPath()),
				StandardCharsets.UTF_8);
		// The folder is expected as element content between > and <.
		assertTrue(props, props.contains(">" + folder + "<"));

		// The next dialog starts in that folder; the chooser's Cancel keeps the dialog open.
		JFrame next = open(page());
		final JFileChooser again = saveChooser(next);
		assertEquals(folder, again.getCurrentDirectory().getAbsoluteFile());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				again.cancelSelection();
			}
		});
		// The empty task runs after the events queued by cancelSelection, so the next check sees
		// the dialog after it handled the cancel.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(next.isDisplayable());
		assertEquals("A-100.txt", message(next));
		next.dispose();
	}

	@Test
	public void cancelRemovesTmpFilesStoresFolderAndClosesWindow() throws Exception {
		JFrame frame = open(page());
		File tmp = new File(TEMP, "left.tmp");
		File cached = new File(TEMP, "cached.txt");
		tmp.createNewFile();
		cached.createNewFile();
		// Deleted first, so the file existing afterwards shows that Cancel wrote it.
		new File(HOME, "DLManager.properties").delete();

		click(frame, "Cancel");

		assertFalse(frame.isDisplayable());
		assertFalse(tmp.exists());
		// Only .tmp files are expected to go; other cached files stay.
		assertTrue(cached.exists());
		assertTrue(new File(HOME, "DLManager.properties").exists());
	}

	@Test
	public void errorsShowTheirMessageKeepTheWindowAndReport() throws Exception {
		JFrame missing = open(page("fileName", "none.txt"));
		click(missing, "Open");
		assertEquals("The file was not found on the server.", message(missing));
		assertTrue(missing.isDisplayable());
		// The error report carries the page's prefix and page values and DLM_REQ=1 ahead of
		// act=error.
		assertTrue(lastRequest(), lastRequest().startsWith("/download?prefix=drwg&page=list&DLM_REQ=1&act=error "));
		missing.dispose();

		// The server answers 401 to this cookie.
		JFrame expired = open(page("sid", "expired"));
		click(expired, "Open");
		assertEquals("The login is no longer valid. Please log in again.", message(expired));
		expired.dispose();

		JFrame escaping = open(page("fileName", "../x", "pathName", "sub"));
		click(escaping, "Open");
		assertEquals("Failed to open the file. Invalid file name: ../x", message(escaping));
		assertTrue(lastRequest().contains("act=error"));
		escaping.dispose();

		// The failure shows as soon as the page opens, without a click, and the report still
		// carries the session cookie.
		JFrame broken = open(page("pathName", null));
		assertEquals("Failed to start the download.", message(broken));
		assertTrue(lastRequest(), lastRequest().endsWith("act=error Cookie: JSESSIONID=" + SID));
		broken.dispose();
	}
}
