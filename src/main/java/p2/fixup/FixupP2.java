/*
 * Command-line entry that takes an existing and a new configuration directory: it merges
 * bundles.info from the new one into the existing one, updates the existing config.ini from the
 * new bundles.info, then prunes and patches the boot profile in the directory above the existing
 * one.
 */
package p2.fixup;

import java.io.File;

public class FixupP2 {
	static String SIMPLE_CONFIGURATOR = "org.eclipse.equinox.simpleconfigurator";
	static String BUNDLES_INFO = "bundles.info";
	static String CONFIG_INI = "config.ini";
	
	
	public static void main(String[] args) {

		// Any other argument count does nothing; exceptions from the three steps are wrapped in
		// RuntimeException.
		if (args.length == 2) {
			try {
				File existingBundlesInfo = new File(args[0], SIMPLE_CONFIGURATOR + File.separator
						+ BUNDLES_INFO);
				File newBundlesInfo = new File(args[1], SIMPLE_CONFIGURATOR + File.separator
						+ BUNDLES_INFO);
				new FixupBundlesInfo(existingBundlesInfo, newBundlesInfo).fixup();

				File existingConfigIni = new File(args[0], CONFIG_INI);
				// config.ini is fixed from the new bundles.info.
				new FixupConfigIni(existingConfigIni, newBundlesInfo).fixup();

				// profiles are looked up from the parent directory of args[0]
				new FixupP2Profiles(new File(args[0]).getParentFile()).fixup();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} 
	}
}
