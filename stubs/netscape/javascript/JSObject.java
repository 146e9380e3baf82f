/*
 * Stand-in for the browser window that LiveConnect hands to an applet (no registry serves the
 * Java Plug-in). It holds only what DLManager calls: getWindow(Applet) and call("close", ...),
 * which closes the window that holds the applet, as closing the page's window would.
 */
package netscape.javascript;

import java.applet.Applet;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class JSObject {

	private final Window window;

	private JSObject(Window window) {
		this.window = window;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject(SwingUtilities.getWindowAncestor(applet));
	}

	public Object call(String methodName, Object... args) {
		// Unlike the real class, any method but close throws.
		if (!"close".equals(methodName)) {
			throw new UnsupportedOperationException(methodName);
		}
		window.dispose();
		return null;
	}
}
