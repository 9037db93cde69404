/*
 * Keeps only the newest timestamp-named ".profile" file in the boot profile directory of an
 * installation. In that file it changes the STRICT value that follows the bootstrap iuProperties
 * element to OPTIONAL. The result is written to a ".fixup" copy that replaces the profile only
 * when the rewrite succeeded; otherwise the copy is deleted.
 */
package p2.fixup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FixupP2Profiles {
	File installLocation;

	// lines left to write before the writer is flushed
	private int numLines = 512;

	public FixupP2Profiles(File installLocation) {
		this.installLocation = installLocation;
	}

	public void fixup() {
		File p2Location = new File(installLocation,
				"p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile");
		if (!p2Location.exists()) {
			return;
		}

		File[] children = p2Location.listFiles();
		File recent = null;
		for (int i = 0; i < children.length; i++) {
			if (!children[i].isFile()
					|| !children[i].getName().endsWith(".profile")) {
				continue;
			}

			if (recent == null) {
				recent = children[i];
			} else {
				try {
					// Names without the suffix must parse as long timestamps: with "100.profile"
					// and "200.profile" the 100 file is deleted and 200 kept, and with equal times
					// the later-listed file is deleted. A parse failure is swallowed, so that pair
					// is left alone.
					long recentTime = Long.parseLong(recent.getName()
							.substring(0,
									recent.getName().length() - ".profile".length()));
					long thisTime = Long.parseLong(children[i].getName()
							.substring(0,
									children[i].getName().length() - ".profile".length()));
					if (recentTime < thisTime) {
						recent.delete();
						recent = children[i];
					} else {
						children[i].delete();
					}
				} catch (Exception e) {
				}
			}
		}

		// now we fix the most recent one, if there is one.
		if (recent != null) {
			fixup(recent);
		}
	}

	private void fixup(File src) {
		File dst = new File(src.getAbsolutePath() + ".fixup");
		BufferedReader br = null;
		PrintWriter pw = null;
		boolean canFixup = false;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					src), "utf-8"));
			pw = new PrintWriter(dst, "utf-8");
			String line;
			// matches needs the whole line to fit, so the bootstrap line must end with ">", while
			// the STRICT pattern accepts any line containing value='STRICT'.
			String bootstrapPattern = "(.*)(<iuProperties id='bootstrap' version='1.0.0')(.*)>";
			String strictPattern = "(.*)(value='STRICT')(.*)";
			while ((line = br.readLine()) != null) {
				if (line.matches(bootstrapPattern)) {
					// The matching line and the next two are copied unchanged; the STRICT value is
					// expected on the fourth line of the block.
					writeLine(pw, line);
					line = br.readLine();
					writeLine(pw, line);
					line = br.readLine();
					writeLine(pw, line);
					line = br.readLine();
					if (line == null || !line.matches(strictPattern)) {
						// If that line is missing or lacks STRICT, copying stops here and no later
						// lines are written.
						break;
					}
					canFixup = true;
					line = line.replaceAll("STRICT", "OPTIONAL");
				}
				writeLine(pw, line);
			}
		} catch (Exception e) {
			canFixup = false;
		} finally {
			try {
				br.close();
				pw.flush();
				pw.close();
			} catch (Exception e) {
				canFixup = false;
			}
		}

		if (canFixup) {
			// rename file
			if (src.delete()) {
				dst.renameTo(src);
			}
		} else {
			// remove dst
			dst.delete();
		}
	}

	private void writeLine(PrintWriter pw, String line) {
		// Null and empty lines are dropped, so blank lines of the profile are not copied and a
		// null read past the end of the file is ignored.
		if (line == null || line.length() == 0) {
			return;
		}
		pw.append(line);
		pw.append(System.getProperty("line.separator"));

		// numLines is kept across calls and counts down from 512, so a flush happens once every
		// 513 written lines.
		if (numLines == 0) {
			pw.flush();
			numLines = 512;
		} else {
			numLines--;
		}
	}
}
