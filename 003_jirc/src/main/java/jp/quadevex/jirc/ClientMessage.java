/*
 * Looks up localized interface strings by key from the jp.quadevex.jirc.jIRC resource bundle,
 * which is loaded once.
 */
package jp.quadevex.jirc;

import java.util.ResourceBundle;

public class ClientMessage {
	private static ResourceBundle bundle = ResourceBundle.getBundle("jp.quadevex.jirc.jIRC");

	static String getMessage(String key) {
		return bundle.getString(key);
	}
}
