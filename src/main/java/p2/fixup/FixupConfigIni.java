/*
 * Sets the org.eclipse.osgi version inside the osgi.framework property of a config.ini to the
 * version of the first org.eclipse.osgi entry in a bundles.info file. fixup loads the properties,
 * reads the bundles.info through FixupBundlesInfo.readBundlesInfo, rewrites that one property and
 * stores the whole file back. It returns without writing when either file is missing, no such
 * bundle is listed, or the property does not contain the bundle name.
 */
package p2.fixup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FixupConfigIni {

	private static final String OSGI_FWK = "osgi.framework"; //$NON-NLS-1$
	private static final String OSGI_BUNDLE = "org.eclipse.osgi"; //$NON-NLS-1$
	
	File existingConfigIniFile;
	File newBundleInfoFile;

	
	public FixupConfigIni(File existingConfigIniFile, File newBundleInfoFile){
		this.existingConfigIniFile = existingConfigIniFile;
		this.newBundleInfoFile = newBundleInfoFile;
	}

	public void fixup() throws Exception{
		if(existingConfigIniFile ==null || newBundleInfoFile==null || !existingConfigIniFile.exists() || !newBundleInfoFile.exists()){
			return;
		}
		
		Properties existingConfigIni = loadConfigIni(existingConfigIniFile);
		List newBundleInfo = FixupBundlesInfo.readBundlesInfo(newBundleInfoFile);

		// only one bundle
		BundleInfo newOSGI = null;
		for(Iterator iter = newBundleInfo.iterator(); iter.hasNext();){
			BundleInfo bi = (BundleInfo) iter.next();
			if(OSGI_BUNDLE.equals(bi.name)){
				newOSGI = bi;
				break;
			}
		}
		if(newOSGI==null){
			return;
		}
		
		String curNameVersion = existingConfigIni.getProperty(OSGI_FWK, ""); //$NON-NLS-1$
		int index = curNameVersion.indexOf(OSGI_BUNDLE);
		if(index<0){
			return; 
		}
		
		// The version runs from one character after the bundle name up to the value's last four
		// characters, the length of ".jar"; for "file:plugins/org.eclipse.osgi_3.5.0.jar" this
		// gives "3.5.0", and a new version "3.6.0" then yields
		// "file:plugins/org.eclipse.osgi_3.6.0.jar".
		String curVersion = curNameVersion.substring(index+OSGI_BUNDLE.length()+1,curNameVersion.length() - ".jar".length());
		// String.replace changes every occurrence of the old version text in the value, not only
		// the one after the bundle name.
		curNameVersion = curNameVersion.replace(curVersion, newOSGI.getVersion());
		existingConfigIni.setProperty(OSGI_FWK, curNameVersion);
		
		// store
		storeConfigIni(existingConfigIniFile, existingConfigIni);
	}
	
		
	Properties loadConfigIni(File file) throws Exception{
		
    	InputStream is = null;
    	Properties result;
    	try {
			result = new Properties();		
    		is = new BufferedInputStream(new FileInputStream(file));
    		result.load(is);
    	} finally {
    		if (is != null){
    			is.close();
    			is = null;
    		}
    	}
    	return result;		
	}
	
	void storeConfigIni(File file, Properties configIni) throws Exception{
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try {
			// Properties.store rewrites the whole file with escaped keys and values and its own
			// header comments, so the comments and layout of the original config.ini are lost.
			configIni.store(os, "");
		} finally {
			os.close();
			os = null;
		}
	}
}
