package p2.fixup;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupP2ProfilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void strictNotThreeLinesBelowBootstrapIsKept() throws Exception {
		// STRICT two lines below the tag; the blank line would be dropped by a rewrite.
		String text = "\n" + FixupP2Test.BOOTSTRAP_PROFILE.replace("      <!-- rules -->\n", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File profile = FixupP2Test.write(tmp.getRoot(), "p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile/100.profile", text); //$NON-NLS-1$

		// The file must stay byte-identical: neither rewritten nor deleted.
		new FixupP2Profiles(tmp.getRoot()).fixup();

		assertEquals(text, FixupP2Test.read(profile));
	}
}
