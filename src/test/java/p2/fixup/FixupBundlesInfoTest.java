/*
 * Tests for merging a new bundles.info into an existing one with FixupBundlesInfo. Each test
 * writes both files into a temporary folder through FixupP2Test.write, runs the merge, and
 * compares the existing file's lines or raw text afterwards. The expected output keeps unmatched
 * old lines first and then appends the new file's lines. The last two tests check that a bad or
 * missing new file leaves the old text byte for byte.
 */
package p2.fixup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupBundlesInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entryWithEmptyNameIsReplaced() throws IOException {
		// Both files hold an entry with an empty name. The expected result drops the old one, so
		// two empty names count as the same bundle.
		File existing = FixupP2Test.write(tmp.getRoot(), "old.info", ",1.0,plugins/a_1.0.jar,4,false\nb,1.0,plugins/b_1.0.jar,4,false\n"); //$NON-NLS-1$ //$NON-NLS-2$
		File newInfo = FixupP2Test.write(tmp.getRoot(), "new.info", ",2.0,plugins/a_2.0.jar,4,false\n"); //$NON-NLS-1$ //$NON-NLS-2$

		new FixupBundlesInfo(existing, newInfo).fixup();

		assertEquals(Arrays.asList(new String[] { "b,1.0,plugins/b_1.0.jar,4,false", ",2.0,plugins/a_2.0.jar,4,false" }), //$NON-NLS-1$ //$NON-NLS-2$
				Files.readAllLines(existing.toPath()));
	}

	@Test
	public void linesWithOnlyNameAndVersionAreMerged() throws IOException {
		// Lines with just a name and a version, without path, start level or flag, are still
		// merged: a 1.0 gives way to a 2.0.
		File existing = FixupP2Test.write(tmp.getRoot(), "old.info", "a,1.0\nb,1.0\n"); //$NON-NLS-1$ //$NON-NLS-2$
		File newInfo = FixupP2Test.write(tmp.getRoot(), "new.info", "a,2.0\n"); //$NON-NLS-1$ //$NON-NLS-2$

		new FixupBundlesInfo(existing, newInfo).fixup();

		assertEquals(Arrays.asList(new String[] { "b,1.0", "a,2.0" }), Files.readAllLines(existing.toPath())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void failedCopyLeavesExistingUntouched() throws IOException {
		String text = "b,1.0,plugins/b_1.0.jar,4,false\n"; //$NON-NLS-1$
		File existing = FixupP2Test.write(tmp.getRoot(), "old.info", text); //$NON-NLS-1$
		// The line "broken" has no comma.
		File newInfo = FixupP2Test.write(tmp.getRoot(), "new.info", "a,2.0,plugins/a_2.0.jar,4,false\nbroken\n"); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			// Calls writeBundlesInfo directly with an empty list instead of going through fixup,
			// so the NoSuchElementException from the bad line reaches the test.
			new FixupBundlesInfo(existing, newInfo).writeBundlesInfo(existing, newInfo, new ArrayList());
			fail();
		} catch (NoSuchElementException expected) {
		}
		// The exception must come before anything touches the existing file.
		assertEquals(text, FixupP2Test.read(existing));
	}

	@Test
	public void missingNewFileLeavesExistingUntouched() throws IOException {
		// The header and blank line would be absent from a rewritten file, so finding them proves
		// nothing was written.
		String text = "#version=1\n\nb,1.0,plugins/b_1.0.jar,4,false\n"; //$NON-NLS-1$
		File existing = FixupP2Test.write(tmp.getRoot(), "old.info", text); //$NON-NLS-1$

		// The new file never exists. fixup must return without throwing and without editing.
		new FixupBundlesInfo(existing, new File(tmp.getRoot(), "missing.info")).fixup(); //$NON-NLS-1$

		assertEquals(text, FixupP2Test.read(existing));
	}
}
