/*
 * Builds lookup tables of the algorithms a CSP reports, using verify-only contexts that each
 * enumeration acquires and releases itself. The constructor first fills alg and algName from the
 * extended algorithm enumeration, then algKey and algKeyName from the signature and exchange key
 * enumerations; getOID reverse-searches algKey. The tables are public and mutable, and a later
 * entry with an equal key replaces an earlier one.
 */
package kz.prilano.tumarcsp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;

public class AlgParamUtil {
    public Hashtable<String, Integer> alg = new Hashtable<>();
    public Hashtable<String, String> algName = new Hashtable<>();
    public Hashtable<String, Integer> algKey = new Hashtable<>();
    public Hashtable<String, String> algKeyName = new Hashtable<>();

    private int halg;

    public AlgParamUtil() {
        setAlgoritm();
        setKey();
    }
    
    public void setAlgoritm() {        
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT,
                LibraryWrapper.PV_TABLE);
        byte[] data = null;
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        // CRYPT_FIRST asks for the first entry and 0 for the next ones; the loop ends at the first
        // null result.
        do {            
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, 
                    LibraryWrapper.PP_ENUMALGS_EX, dwFlags, 0);
            if (data != null) {
                dwFlags = 0;
                // halg only carries the current record's id into the alg table below; the record's
                // name text starts at byte 24 and its OID at byte 48, each ending at the first
                // zero byte.
                halg = UtilCM.byteToInt(data,0,1);
                String name = new String(data,24,getSize(data,24));
                String oid = new String(data,48,getSize(data,48));
                alg.put(oid, halg);
                algName.put(name, oid);
            }
        } while (data!=null);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
    }
    
    /**
     * Counts bytes from offset up to the first zero byte or the array end, which gives the length
     * of a NUL-terminated string: for the bytes 'R','S','A',0 starting at offset it returns 3, and
     * an offset at or past the end gives 0.
     */
    public int getSize(byte[] data, int offset) {
        int size = 0;
        for (int i = offset; i < data.length; i++) {            
            if (data[i] != 0)
                size++;
            else
                break;
        }
        return size;
    }

    /**
     * Searches algKey, not alg, for the first entry in the table's iteration order whose id equals
     * algID, and returns an empty string when none matches.
     */
    public String getOID(int algID) {
        String oid = "";
        for(Map.Entry<String, Integer> entry : algKey.entrySet())
            if (entry.getValue() == algID) {
                oid = entry.getKey();
                break;
        }
       return oid;
    }
    
    public List<byte[]> getAttribute(int param, int type) {
        List<byte[]> ret = new ArrayList<>();
        byte[] data = null;
       Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT,
               LibraryWrapper.PV_TABLE);
       int dwFlags = LibraryWrapper.CRYPT_FIRST;
       // CRYPT_FIRST starts the enumeration for this param and 0 continues it; every non-null
       // record is kept in order, and an empty enumeration gives an empty list.
       do {            
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, type,
                    dwFlags, param);
            if (data != null) {
                dwFlags = 0;
                ret.add(data);
            }
        } while (data!=null);
       TumarCspFunctions.cpReleaseContext(hProvLocal,0);
       return(ret);
    }    
    /**
     * The three lists of each kind come from separate enumerations and are paired by index, so
     * algID and name must hold at least as many records as oid. Exchange entries are added after
     * the signature ones and overwrite any equal OID or name.
     */
    public void setKey() {
        List<byte[]> oid = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
        List<byte[]> algID = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
        List<byte[]> name = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
        List<byte[]> oidEX = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
        List<byte[]> algIDEX = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
        List<byte[]> nameEX = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
        for (int i = 0;i < oid.size();i++) {
            algKey.put(new String(oid.get(i)), UtilCM.byteToInt(algID.get(i),0,1));
            algKeyName.put(new String(name.get(i)), new String(oid.get(i)));
        }
        for (int i = 0;i < oidEX.size();i++) {
            algKey.put(new String(oidEX.get(i)), UtilCM.byteToInt(algIDEX.get(i),0,1));
            algKeyName.put(new String(nameEX.get(i)), new String(oidEX.get(i)));
        }
    }
}
