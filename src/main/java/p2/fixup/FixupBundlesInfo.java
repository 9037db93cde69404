/*
 * Merges two bundles.info files: entries of the existing file whose name also appears in the new
 * file are removed, and every data line of the new file is added after the remaining existing
 * lines. fixup parses both files with readBundlesInfo into BundleInfo lists and collects the
 * existing entries that match by name. It passes them to writeBundlesInfo, which builds the result
 * in a sibling ".new" file before swapping it in. Comment lines starting with # and blank lines
 * are dropped from the output, and kept lines are written trimmed.
 */
package p2.fixup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class FixupBundlesInfo {

	// name,version
	File existingBundlesInfoFile;
	File newBundlesInfoFile;
	
	public FixupBundlesInfo(File existingBundlesInfoFile, File newBundlesInfoFile){
		super();
		this.existingBundlesInfoFile = existingBundlesInfoFile;
		this.newBundlesInfoFile = newBundlesInfoFile;
	}
	
	public void fixup() throws IOException{
		// A null or absent file makes the whole fixup a no-op rather than an error.
		if(existingBundlesInfoFile ==null || !existingBundlesInfoFile.exists() || newBundlesInfoFile==null || !newBundlesInfoFile.exists()){
			return;
		}
		
		List existingBundleInfo = readBundlesInfo(existingBundlesInfoFile);
		List newBundleInfo = readBundlesInfo(newBundlesInfoFile);
		
		List replacedBundleInfo = new ArrayList();
		for(Iterator iter = newBundleInfo.iterator(); iter.hasNext(); ){
			BundleInfo newBI = (BundleInfo) iter.next();
			
			// An existing entry is added once for each new entry with the same name, so the list
			// may hold duplicates; writeBundlesInfo only tests whether a line equals some element,
			// so duplicates do not change the output.
			for(Iterator iter2 = existingBundleInfo.iterator(); iter2.hasNext(); ){
				BundleInfo existingBI = (BundleInfo) iter2.next();
				if(newBI.equalsByName(existingBI)){
					replacedBundleInfo.add(existingBI);
				}
			}
		}
		writeBundlesInfo(existingBundlesInfoFile, newBundlesInfoFile, replacedBundleInfo);
	}
	
	/**
	 * Returns one BundleInfo per data line, in file order, built from only the first two
	 * comma-separated fields; any later fields are ignored.
	 */
	public static List readBundlesInfo(File bundlesInfo) throws IOException {
		List ret = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bundlesInfo)));
		try {
			String line = null;
			while((line = reader.readLine()) != null) {
				// The # test runs before trimming, so only lines whose very first character is #
				// are skipped.
				if(line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}
				String trim = line.trim();
				if(trim.length()==0) {
					continue;
				}
				
				// Delimiters come back as tokens, so an empty field shows up as a "," token:
				// "a,1.0,plugins/a.jar" yields "a", ",", "1.0", ",", ... giving id "a" and version
				// "1.0", while ",,x" gives a null id and a null version.
				StringTokenizer stk = new StringTokenizer(trim, ",", true); //$NON-NLS-1$
				String id = stk.nextToken();
				if(id.equals(",")){ //$NON-NLS-1$
					id = null;
				} else {
					stk.nextToken();
				}
				
				String version = stk.nextToken();
				if(version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else if(stk.hasMoreTokens()) {
					stk.nextToken();
				}					
				
				ret.add(new BundleInfo(id, version));
			}
		} finally {
			try {
				reader.close();
			} catch(IOException xcp) {
				// eat
			}
		}
		return ret;
	}

	/**
	 * Writes to existingInfo + ".new", then replaces existingInfo only if every line was copied and
	 * deleting it succeeds; otherwise the ".new" file is left behind.
	 */
	public void writeBundlesInfo(File existingInfo, File newInfo, List replacedBundleInfo) throws IOException{
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(existingInfo)));
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(existingInfo.getAbsolutePath() + ".new")));
		try {
			String line = null;
			while((line = reader.readLine()) != null) {
				if(line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}
				String trim = line.trim();
				if(trim.length()==0) {
					continue;
				}
				
				StringTokenizer stk = new StringTokenizer(trim, ",", true); //$NON-NLS-1$
				String id = stk.nextToken();
				if(id.equals(",")){ //$NON-NLS-1$
					id = null;
				} else {
					stk.nextToken();
				}
				
				String version = stk.nextToken();
				if(version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else if(stk.hasMoreTokens()) {
					stk.nextToken();
				}					
				
				BundleInfo bi = new BundleInfo(id, version);
				boolean keep = true;
				for(Iterator iter = replacedBundleInfo.iterator(); iter.hasNext(); ){
					BundleInfo ebi = (BundleInfo) iter.next();
					// Full equality is used here, so only entries from replacedBundleInfo are removed;
					// replacedBundleInfo holds existing entries, so each matching line is dropped.
					if(ebi.equals(bi)){
						keep = false;
					}
				}
				if(keep){
					// All surviving existing lines are written before any line from newInfo, so
					// they keep their original order at the top of the result.
					writer.append(trim);
					writer.append(System.getProperty("line.separator")); //$NON-NLS-1$
				}
			}
		} catch(Exception xcp) {
			// The writer is closed before rethrowing so its file handle is released; the second
			// phase and the replacement of existingInfo never run.
			writer.close();
			throw xcp;
		} finally {
			try {
				reader.close();
				reader=null;
			} catch(IOException xcp) {
				// eat
			}
		}
		
		// Second phase: every data line of newInfo is appended, whether or not its name matched an
		// existing entry.
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(newInfo)));
		boolean copied = false;
		try {
			String line = null;
			while((line = reader.readLine()) != null) {
				if(line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}
				String trim = line.trim();
				if(trim.length()==0) {
					continue;
				}
				
				StringTokenizer stk = new StringTokenizer(trim, ",", true); //$NON-NLS-1$
				String id = stk.nextToken();
				if(id.equals(",")){ //$NON-NLS-1$
					id = null;
				} else {
					stk.nextToken();
				}
				
				String version = stk.nextToken();
				if(version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else if(stk.hasMoreTokens()) {
					stk.nextToken();
				}			
				
				writer.append(trim);
				writer.append(System.getProperty("line.separator")); //$NON-NLS-1$
			}
			// Reached only if the loop ends without an exception; a read failure leaves this
			// false, so the finally block keeps the existing file and the exception still
			// propagates.
			copied = true;
		} finally {
			try {
				reader.close();
				reader = null;
				// Flushing and closing here, before the delete and rename below, makes the ".new"
				// file complete when it takes the place of existingInfo.
				writer.flush();
				writer.close();
			} catch(IOException xcp) {
				// eat
			}
			
			// Replaces the original only once all lines were copied.
			if(copied && existingInfo.delete()) {
				File newFile = new File(existingInfo.getAbsolutePath()+".new");
				newFile.renameTo(existingInfo);
			}
		}
	}
}
