/*
 * Holds one PropertyRepository, created when the class loads, and forwards each static typed
 * lookup to it; getConfigRepository hands out that same instance so a configurator can fill it.
 */
package ta.push.library.property;

public class PropertyManager {

	private static PropertyRepository repository = null;

	static {
		repository = new PropertyRepository();
	}

	public static PropertyRepository getConfigRepository() {
		return repository;
	}

	/**
	 * Until a configurator has set properties, every lookup here fails, since the repository's
	 * Properties is still null.
	 */
	public static boolean getBooleanValue(String key) {
		return repository.getBooleanValue(key);
	}

	public static String getStringValue(String key) {
		return repository.getStringValue(key);
	}

	public static int getIntValue(String key) {
		return repository.getIntValue(key);
	}

	public static int getIntValue(String key, int defaultValue) {
		return repository.getIntValue(key, defaultValue);
	}

	public static long getLongValue(String key) {
		return repository.getLongValue(key);
	}

	public static long getLongValue(String key, long defaultValue) {
		return repository.getLongValue(key, defaultValue);
	}
}
