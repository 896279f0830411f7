package i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the bundle i18n/messages, formatted with MessageFormat when arguments are given.
 */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n.messages");

	private Messages() {
	}

	public static String getMessage(String key, Object... args) {
		String text = BUNDLE.getString(key);
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
