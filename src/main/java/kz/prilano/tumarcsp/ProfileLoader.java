package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;

public class ProfileLoader {
    public LoadProfileResult loadProfile(String profileParam, String password, String serialNumber, int dwFlags) {

        Number hProv = 0;
        // getProfileName returns null for null input, so the null check on the next line is still
        // needed.
        profileParam = ProfileParams.getProfileName(profileParam, true);

        profileParam = profileParam == null ? "" : profileParam.trim();
        password = password == null ? "" : password.trim();
        serialNumber = serialNumber == null ? "" : serialNumber.trim();

        // A non-empty serial number is built into the URL in mode 1. If that throws, the method
        // returns an empty result at once, without trying to open anything.
        if (serialNumber.length() != 0) {
            try {
                profileParam = UtilCM.getUrl(profileParam, serialNumber, 1);
            } catch (Throwable t) {
                return new LoadProfileResult();
            }
        } //(serialNumber<>'')

        // The attempt without a password runs only when no password was given.
        if (password.length() == 0) {
            try {
                hProv = TumarCspFunctions.cpAcquireContext(profileParam, dwFlags, LibraryWrapper.PV_TABLE);
            } catch (Throwable t) {
                hProv = 0;
            }
        } //(password = '')

        // This also runs when the password is empty but the first attempt returned 0, so it
        // retries with an empty password built in. The returned URL is the last one tried, and it
        // holds the password if this branch ran.
        if (hProv.longValue() == 0) {
            try {
                profileParam = UtilCM.getUrl(profileParam, password, 0);
                hProv = TumarCspFunctions.cpAcquireContext(profileParam, dwFlags, LibraryWrapper.PV_TABLE);
            } catch (Throwable t) {
                hProv = 0;
            }
        } //(hProv = 0)

        LoadProfileResult result = new LoadProfileResult(hProv, profileParam);
        return result;

    }// end of loadProfile
}
