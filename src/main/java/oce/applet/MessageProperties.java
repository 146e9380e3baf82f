/*
 * Loads and caches one set of UI messages per language, chosen from the applet's locale, and
 * formats them with MessageFormat. getInstance maps a Japanese locale to message_ja.properties and
 * any other locale to message_en.properties, loaded from resources/ on the class path; getMessage
 * returns the text with {0}-style arguments filled in, or an empty string for a missing key.
 */
package oce.applet;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JApplet;

/**
 * JApplet用メッセージリソースのシングルトンクラス.
 */
public class MessageProperties {
	
	/**
	 * ターゲットファイルを保持する静的変数.
	 */
	private static final String[] TARGET_FILE_NAME = new String[] {
		"message_ja.properties",
		"message_en.properties"};
	
	/**
	 * JApplet用メッセージリソースのインスタンスを言語毎に1つ保持する静的変数.
	 */
	private static MessageProperties[] instances = new MessageProperties[TARGET_FILE_NAME.length];
	
	/**
	 * プロパティ.
	 */
	private Properties messageProp = null;
	
	/**
	 * デフォルトコンストラクタ.
	 */
	protected MessageProperties() {
		super();
	}

	/**
	 * インスタンスを取得する.
	 * @param applet JApplet
	 * @return MessageProperties
	 */
	public static MessageProperties getInstance(JApplet applet) {
		Locale locale = applet.getLocale();
	    // ja_JP or ja picks index 0; any other locale, such as en, picks index 1.
	    int index = (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) ? 0 : 1;
		if (instances[index] == null) {
            instances[index] = new MessageProperties();
            // Each language's instance keeps its own messages.
            Properties messageProp = new Properties();
            instances[index].messageProp = messageProp;
            try (InputStream is = instances[index].getClass().getClassLoader().getResourceAsStream
            			("resources/" + TARGET_FILE_NAME[index])) {
            	messageProp.load(is);
            } catch (IOException e) {
            	// A read failure leaves this language's instance with no messages.
            	instances[index].messageProp = null;
            }
        }
        return instances[index];
	}
	
	/**
	 * メッセージを取得する.
	 * @param key メッセージキー
	 * @param args 書き換え対象文字列
	 * @return String
	 */
	public String getMessage(String key, Object... args) {
		String message = messageProp.getProperty(key);
		if (message == null) {
			return "";
		}
		// Without arguments the raw text is returned, so MessageFormat never processes its quotes
		// or braces.
		if (args != null && args.length > 0) {
			message = MessageFormat.format(message, args);
		}
		return message;
	}

}
