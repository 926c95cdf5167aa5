package lotus.alg.conf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a java.util.Properties file.
 */
public class PropertiesConf {
	Properties mProps = new Properties();

	public static PropertiesConf getInstance(String file) throws Exception {
		PropertiesConf ret = new PropertiesConf();
		InputStream in = new FileInputStream(file);
		try {
			ret.mProps.load(in);
		} finally {
			in.close();
		}
		return ret;
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public String getProp(String name) {
		return mProps.getProperty(name);
	}

	public int getIntProp(String name) {
		return Integer.parseInt(getProp(name).trim());
	}
}
