/*
 * Checks that FixupConfigIni.fixup leaves config.ini byte for byte as it was when the framework
 * entry cannot be updated. Raw text is compared rather than loaded properties, so the comment line
 * and escapes must survive too.
 */
package p2.fixup;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupConfigIniTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newBundlesInfoWithoutOsgiLeavesConfigIniAsItWas() throws Exception {
		// In the file this is "file\:", a properties escape. A rewrite would have to reproduce it
		// exactly.
		String text = "# kept\nosgi.framework=file\\:plugins/org.eclipse.osgi_3.4.0.jar\n"; //$NON-NLS-1$
		File configIni = FixupP2Test.write(tmp.getRoot(), "config.ini", text); //$NON-NLS-1$
		// Neither bundle line is org.eclipse.osgi.
		File newInfo = FixupP2Test.write(tmp.getRoot(), "bundles.info", ",1.0,plugins/a_1.0.jar,4,false\ncom.example.app,1.1.0,plugins/com.example.app_1.1.0.jar,4,true\n"); //$NON-NLS-1$ //$NON-NLS-2$

		new FixupConfigIni(configIni, newInfo).fixup();

		assertEquals(text, FixupP2Test.read(configIni));
	}

	@Test
	public void configIniWithoutOsgiFrameworkIsLeftAsItWas() throws Exception {
		// The new bundles.info lists org.eclipse.osgi, but there is no osgi.framework key to
		// update.
		String text = "osgi.bundles.defaultStartLevel=4\n"; //$NON-NLS-1$
		File configIni = FixupP2Test.write(tmp.getRoot(), "config.ini", text); //$NON-NLS-1$
		File newInfo = FixupP2Test.write(tmp.getRoot(), "bundles.info", "org.eclipse.osgi,3.5.0,plugins/org.eclipse.osgi_3.5.0.jar,-1,true\n"); //$NON-NLS-1$ //$NON-NLS-2$

		new FixupConfigIni(configIni, newInfo).fixup();

		assertEquals(text, FixupP2Test.read(configIni));
	}
}
