/*
 * Wraps one Properties object, set by setProperites, and turns its string values into booleans,
 * numbers or re-decoded strings.
 */
package ta.push.library.property;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PropertyRepository {

	private Properties props = null;

	public PropertyRepository() {
		;
	}

	/**
	 * A missing key gives a null value and a NullPointerException; only "true", in any letter
	 * case, yields true.
	 */
	public boolean getBooleanValue(String key) {
		String value = props.getProperty(key);
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	public String getStringValue(String key) {
		return this.toKor(props.getProperty(key), true);
	}

	public int getIntValue(String key) {
		// A missing key passes null to parseInt, which throws NumberFormatException, as does any
		// non-numeric value.
		String value = props.getProperty(key);
		return Integer.parseInt(value);
	}

	public int getIntValue(String key, int defaultValue) {
		// The default applies only when the key is absent; a present but non-numeric value still
		// throws.
		String value = props.getProperty(key, Integer.toString(defaultValue));
		return Integer.parseInt(value);
	}

	public long getLongValue(String key) {
		String value = props.getProperty(key);
		return Long.parseLong(value);
	}

	public long getLongValue(String key, long defaultValue) {
		String value = props.getProperty(key, Long.toString(defaultValue));
		return Long.parseLong(value);
	}

	public void setProperites(Properties props) {
		this.props = props;
	}

	public String toKor(String en, boolean convert) {
		String new_str = null;

		if(convert) {
			if(en == null) {
				return null;
			}

			try {
				// Turns the string's characters back into ISO-8859-1 bytes and decodes them with
				// the platform default charset.
				new_str = new String(en.getBytes("8859_1"));
			}catch(UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			return new_str;
		}

		return en;
	}
}
