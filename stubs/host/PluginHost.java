/*
 * Stand-in for a web browser with the Java Plug-in (no registry serves it). It reads the
 * <param> values of the <applet> tag in a page file, creates oce.applet.DLManager with an
 * AppletStub, puts it in a window, calls init() and start(), and calls stop() and destroy()
 * when that window closes, as a browser leaving the page does.
 */
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import oce.applet.DLManager;

public class PluginHost {

	private static final Pattern PARAM = Pattern.compile(
			"<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Shows DLManager with the given page parameters and returns the window that holds it.
	 */
	public static JFrame open(final Map<String, String> params) {
		final DLManager applet = new DLManager();
		final JFrame frame = new JFrame("DLManager");
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return frame.isDisplayable();
			}
			public URL getDocumentBase() {
				// This is null here, where a browser gives the page's URL.
				return null;
			}
			public URL getCodeBase() {
				return null;
			}
			public String getParameter(String name) {
				return params.get(name);
			}
			public AppletContext getAppletContext() {
				// This is null here, where a browser gives the applet an AppletContext.
				return null;
			}
			public void appletResize(int width, int height) {
				applet.setPreferredSize(new Dimension(width, height));
			}
		});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws Exception {
		String page = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		final Map<String, String> params = new HashMap<String, String>();
		Matcher m = PARAM.matcher(page);
		while (m.find()) {
			params.put(m.group(1), m.group(2));
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				open(params);
			}
		});
	}
}
