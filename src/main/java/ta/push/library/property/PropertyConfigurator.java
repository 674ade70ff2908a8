/*
 * Loads a properties stream into the repository shared through PropertyManager, so later
 * PropertyManager lookups read these values; each call replaces whatever properties that
 * repository held before.
 */
package ta.push.library.property;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyConfigurator {

	public static void configure(InputStream istream) throws Exception {
		(new PropertyConfigurator()).doConfigure(istream, PropertyManager.getConfigRepository());
	}

	public void doConfigure(InputStream istream, PropertyRepository repository) throws Exception {
		Properties props = new Properties();
		try {
			// An IOException here is wrapped with its cause; the stream is not closed, so the
			// caller must close it.
			props.load(istream);
		} catch ( IOException e ) {
			throw new Exception("acme property file load failure", e);
		}
		doConfigure(props, repository);
	}

	public void doConfigure(Properties props, PropertyRepository repository) {
		repository.setProperites(props);
	}
}
