/*
 * Checks that MessageProperties instances obtained for Japanese and English applets keep separate
 * texts, even when the English one is fetched second. It also checks that a message argument is
 * appended after the text ("boom") and that an unknown key gives an empty string.
 */
package oce.applet;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MessagePropertiesTest {

	private static DLManager applet(Locale locale) {
		DLManager applet = new DLManager();
		applet.setLocale(locale);
		return applet;
	}

	@Test
	public void eachLanguageKeepsItsOwnMessages() {
		MessageProperties japanese = MessageProperties.getInstance(applet(Locale.JAPANESE));
		MessageProperties english = MessageProperties.getInstance(applet(Locale.ENGLISH));

		assertEquals("サーバーにファイルがありません。", japanese.getMessage("message.http.response.nofile.data"));
		assertEquals("The file was not found on the server.", english.getMessage("message.http.response.nofile.data"));
		assertEquals("Failed to open the file. boom", english.getMessage("message.open.failed", "boom"));
		assertEquals("", english.getMessage("no.such.key"));
	}
}
