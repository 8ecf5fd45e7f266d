package kz.prilano.tumarcsp;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kz.prilano.tumarcsp.params.StoreObjectParam;

public class ProfileParams {
	
	public Hashtable<String, KeyParams> profileList = new Hashtable<String, KeyParams>(); 
	public List<StoreObjectParam> lst = new ArrayList<StoreObjectParam>();
	
	public ProfileParams() throws NoSuchProviderException, ParseException, CertificateException {
		createList();		 
	}
	
	private void createList() throws NoSuchProviderException, ParseException, CertificateException {
		
		// If opening this context throws, no catch covers it, so the constructor fails.
		Number hProvEnum = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);	
		// Passed as the index to cpGetProvParamByte. It becomes 0 after the first attempt, whether
		// that attempt worked or threw, so later calls continue the listing.
		int dwFlags = LibraryWrapper.CRYPT_FIRST;
		
		// A non-null start value so the loop runs at least once; the loop stops when the
		// enumeration returns null or fails, and a profile that can't be read is skipped.
		byte[] result = new byte[1];
	    while (result != null) {
	    	
	    	Number hProv = 0;
	    	try {
	    		// Set to null before the call so that an exception from the listing call itself
	    		// leaves null and ends the loop. A failure after a name was read leaves it
	    		// non-null, and the loop goes on.
	    		result = null;
	    		result = TumarCspFunctions.cpGetProvParamByte(hProvEnum, LibraryWrapper.PP_ENUMPROFILES, dwFlags, LibraryWrapper.ZERO);
				
				if (result != null) {
					
					// Decodes bytes only up to getSize, which drops trailing nulls, and uses the
					// platform default charset.
					String profile = new String(result, 0, getSize(result, 0));
					profile = getProfileName(profile, true);
					
					hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
					
					KeyParams pKey = new KeyParams(hProv);
					profileList.put(profile, pKey);
					
					Object[] oidList = pKey.getSzOIDList();
					Object[] certList = pKey.getCertificateList();
					Object[] snList = pKey.getSerialNumList();
					
			        // getLength sets the number of key slots; a slot is kept only if all three
			        // arrays have a non-null entry at that index.
			        for (int i = 0; i < pKey.getLength(); i++) {						
				        if (oidList[i] != null && certList[i] != null && snList[i] != null) {
							StoreObjectParam prm = new StoreObjectParam(profile, pKey, i);
							lst.add(prm);
				        }
			        } //for				        	
					
					TumarCspFunctions.cpReleaseContext(hProv, LibraryWrapper.ZERO);				
			    	dwFlags = 0;
			    }
	    	} catch (Exception ex) {
	    		dwFlags = 0;
	    		// Releases the profile only if it was opened, and ignores release errors so the
	    		// loop can go on.
	    		if (hProv.longValue() != 0) try {TumarCspFunctions.cpReleaseContext(hProv, LibraryWrapper.ZERO);} catch(Exception e){}
	    	}
						
	    }		
	    TumarCspFunctions.cpReleaseContext(hProvEnum, LibraryWrapper.ZERO);
	}

	public int getSize(byte[] data, int offset) {
		return DataConverter.getSizeWithoutNulls(data, offset);
	}
	
    public static String getProfileName(String profile, Boolean isPrefixNeed) {
        if (profile == null) {
            return null;
        }
        if (profile.trim().length() == 0) return profile;
        if (isProfile(profile)) {
            if (isPrefixNeed) {
                if (!profile.trim().startsWith("profile://")) {
                    return "profile://" + profile;
                } else {
                    return profile;
                }
            } else if (!isPrefixNeed) {
                if (profile.trim().startsWith("profile://")) {
                    return profile.substring("profile://".length());
                } else {
                    return profile;
                }
            } //if(!isPrefixNeed)
        } else {//if isProfile
            return profile;
        }//else.if isProfile
        return profile;
    }//end of getProfileName

    private static boolean isProfile(String profile) {
        boolean m = true;
        if (profile.contains("://")) {
            if (profile.contains("profile://")) {
                m = true;
            } else {
                m = false;
            }
        } else {
            m = true;
        }
        return m;
    }//end of isProfile
}
