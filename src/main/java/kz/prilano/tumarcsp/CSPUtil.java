/*
 * Wraps CSP calls for changing a profile's password and for sorting a key's algorithm id into one
 * of two key types.
 */
package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;

public class CSPUtil {
    public void changePasswd(String profile, String oldPass, String newPass) {
        oldPass = oldPass == null ? "" : oldPass.trim();
        newPass = newPass == null ? "" : newPass.trim();

        Number hProv = 0;
        // The length check runs after trimming, so surrounding spaces do not count, and any
        // character counts, not only digits.
        if (newPass.length() < 7) {
            throw new IllegalArgumentException("The password must be more than 6 digits");
        }
        String newURL = UtilCM.getUrl(profile, oldPass, 0);
        hProv = TumarCspFunctions.cpAcquireContext(newURL, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
        TumarCspFunctions.cpSetProvParam(hProv, LibraryWrapper.PP_CHANGE_PASSWORD, newPass.getBytes(), 0);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
    }

    private int getAlgType(int x) {
        return (x & 0x00001E00);
    }

    public int getTypeKey(Number hProv, Number hKey) {
        byte[] algId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey,
                LibraryWrapper.KP_ALGID, 0);
        int result = UtilCM.byteToInt(algId, 0, 1);

        return getTypeKey(result);
    }

    /**
     * Returns 2 when the id masked by getAlgType equals 1024 or 2560, and 1 otherwise. For
     * example, 0x2203 masks to 0x0200 and gives 1. KeyParams passes the result to cpGetUserKey as
     * the key spec.
     */
    public int getTypeKey(int algId) {
        int type = 2;
        int isDH = 1024;

        int isRSA = 2560;
        if (getAlgType(algId) == isDH || getAlgType(algId) == isRSA) {
            type = 2;
        } else {
            type = 1;
        }
        return type;
    }

}
