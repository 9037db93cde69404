/*
 * End-to-end tests of FixupP2.main on a small install tree that makeInstall builds in a temporary
 * folder before each test. It also holds the write and read helpers and the BOOTSTRAP_PROFILE text
 * that the other test classes use. With two arguments, the configuration folder and a folder
 * holding the new bundles.info, the tests expect main to merge bundles.info, point config.ini at
 * the new framework jar, and reduce the boot profiles to one rewritten file. With one argument,
 * every file must stay unchanged.
 */
package p2.fixup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupP2Test {

	/**
	 * The rules comment line lets FixupP2ProfilesTest cut it out, which moves the STRICT line
	 * closer to the tag.
	 */
	static final String BOOTSTRAP_PROFILE = "<profile>\n  <iuProperties id='bootstrap' version='1.0.0'>\n    <properties size='1'>\n      <!-- rules -->\n      <property name='rules' value='STRICT'/>\n    </properties>\n  </iuProperties>\n</profile>\n"; //$NON-NLS-1$

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set fresh by makeInstall for each test.
	 */
	File conf;
	File newConf;
	File profiles;

	/** Writes text to dir/name, making the missing directories. */
	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// Creates nested folders such as org.eclipse.equinox.simpleconfigurator. The parent is
		// never null because a dir is always passed.
		file.getParentFile().mkdirs();
		// Files.write with no options creates or truncates, so calling it again replaces the whole
		// file.
		Files.write(file.toPath(), text.getBytes("utf-8")); //$NON-NLS-1$
		return file;
	}

	static String read(File file) throws IOException {
		// Decodes with the same charset that write uses, so exact string comparisons are
		// meaningful.
		return new String(Files.readAllBytes(file.toPath()), "utf-8"); //$NON-NLS-1$
	}

	@Before
	public void makeInstall() throws IOException {
		// Only "eclipse" is created here. The configuration folder comes into being through
		// write's mkdirs.
		File install = tmp.newFolder("eclipse"); //$NON-NLS-1$
		conf = new File(install, "configuration"); //$NON-NLS-1$
		newConf = tmp.newFolder("new"); //$NON-NLS-1$
		// Old state: the framework at 3.4.0, app at 1.0.0, and keep, which exists only here.
		write(conf, "org.eclipse.equinox.simpleconfigurator/bundles.info", "#version=1\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "org.eclipse.osgi,3.4.0,plugins/org.eclipse.osgi_3.4.0.jar,-1,true\n" //$NON-NLS-1$
				+ "com.example.app,1.0.0,plugins/com.example.app_1.0.0.jar,4,true\n" //$NON-NLS-1$
				+ "com.example.keep,1.0.0,plugins/com.example.keep_1.0.0.jar,4,false\n"); //$NON-NLS-1$
		write(conf, "config.ini", "osgi.framework=file\\:plugins/org.eclipse.osgi_3.4.0.jar\n"); //$NON-NLS-1$ //$NON-NLS-2$
		profiles = new File(install, "p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile"); //$NON-NLS-1$
		// Two identical profiles. The main test expects 100.profile to be removed and 200.profile
		// to be rewritten.
		write(profiles, "100.profile", BOOTSTRAP_PROFILE); //$NON-NLS-1$
		write(profiles, "200.profile", BOOTSTRAP_PROFILE); //$NON-NLS-1$
		// New state: the framework and app are upgraded, keep is absent, and added appears.
		write(newConf, "org.eclipse.equinox.simpleconfigurator/bundles.info", "#version=1\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "org.eclipse.osgi,3.5.0,plugins/org.eclipse.osgi_3.5.0.jar,-1,true\n" //$NON-NLS-1$
				+ "com.example.app,1.1.0,plugins/com.example.app_1.1.0.jar,4,true\n" //$NON-NLS-1$
				+ "com.example.added,1.0.0,plugins/com.example.added_1.0.0.jar,4,false\n"); //$NON-NLS-1$
	}

	@Test
	public void fixesBundlesInfoConfigIniAndBootProfile() throws Exception {
		FixupP2.main(new String[] { conf.getPath(), newConf.getPath() });

		// keep survives first because the new file has no entry by that name. The new lines follow
		// in their own order, and the "#version=1" header is gone.
		assertEquals(Arrays.asList(new String[] {
				"com.example.keep,1.0.0,plugins/com.example.keep_1.0.0.jar,4,false", //$NON-NLS-1$
				"org.eclipse.osgi,3.5.0,plugins/org.eclipse.osgi_3.5.0.jar,-1,true", //$NON-NLS-1$
				"com.example.app,1.1.0,plugins/com.example.app_1.1.0.jar,4,true", //$NON-NLS-1$
				"com.example.added,1.0.0,plugins/com.example.added_1.0.0.jar,4,false" }), //$NON-NLS-1$
				Files.readAllLines(new File(conf, "org.eclipse.equinox.simpleconfigurator/bundles.info").toPath())); //$NON-NLS-1$

		// Null paths are enough because only loadConfigIni is used. Loading through Properties
		// unescapes "\:" to the plain colon expected below.
		Properties configIni = new FixupConfigIni(null, null).loadConfigIni(new File(conf, "config.ini")); //$NON-NLS-1$
		assertEquals("file:plugins/org.eclipse.osgi_3.5.0.jar", configIni.getProperty("osgi.framework")); //$NON-NLS-1$ //$NON-NLS-2$

		assertArrayEquals(new String[] { "200.profile" }, profiles.list()); //$NON-NLS-1$
		String profile = read(new File(profiles, "200.profile")); //$NON-NLS-1$
		// Passing the profile text as the message shows it if the check fails. STRICT must be
		// replaced by OPTIONAL, not kept next to it.
		assertTrue(profile, profile.contains("value='OPTIONAL'") && !profile.contains("STRICT")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void oneArgumentChangesNothing() throws IOException {
		// Covers every file that a two-argument run changes, so an edit anywhere would show.
		File[] files = new File[] { new File(conf, "org.eclipse.equinox.simpleconfigurator/bundles.info"), //$NON-NLS-1$
				new File(conf, "config.ini"), new File(profiles, "100.profile"), new File(profiles, "200.profile") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String[] before = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			before[i] = read(files[i]);
		}

		FixupP2.main(new String[] { conf.getPath() });

		for (int i = 0; i < files.length; i++) {
			assertEquals(before[i], read(files[i]));
		}
	}
}
