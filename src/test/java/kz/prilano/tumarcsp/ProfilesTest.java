/*
 * Checks the profile layer over the CSP in several parts. It loads profiles by name with a
 * password or a serial number, changes a container's password, and lists profiles with their
 * certified keys. It also reads a container's key records, takes a profile's URL apart and
 * resolves the last error of a failed call. The helper rules for profile names, key dates and key
 * specs are checked too. Most tests reuse the alice party, made once before them; a failed profile
 * load is expected to show as a zero handle rather than an exception.
 */
package kz.prilano.tumarcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.params.StoreObjectParam;

public class ProfilesTest {

    private static Csp.Party alice;

    @BeforeClass
    public static void start() throws Exception {
        alice = Csp.party("alice", "bin", false);
    }

    @Test
    public void profileLoadsWithItsPasswordOrSerialNumberAndNotWithAWrongPassword() {
        ProfileLoader loader = new ProfileLoader();
        LoadProfileResult loaded = loader.loadProfile("alice", Csp.PASSWORD, null, 0);
        assertTrue(loaded.getHandleProv().longValue() != 0);
        assertTrue(loaded.getUrl().contains("://") && !loaded.getUrl().startsWith("profile://"));
        assertTrue(loader.loadProfile("profile://alice", "", alice.alias, 0).getHandleProv().longValue() != 0);
        assertEquals(0, loader.loadProfile("alice", "wrong-password", null, 0).getHandleProv().longValue());
    }

    @Test
    public void changedPasswordOpensTheContainerAndTheOldOneNoLonger() throws Exception {
        Csp.profile("passwd", "bin", Csp.PASSWORD);
        Csp.generate("ECGOST34310", "passwd", Csp.PASSWORD, LibraryWrapper.DEFAULT_ALG_SIGN);
        CSPUtil util = new CSPUtil();
        // The new password carries a space on each side. The next load with the bare new-secret is
        // expected to open, so the spaces are dropped.
        util.changePasswd("passwd", Csp.PASSWORD, " new-secret ");

        ProfileLoader loader = new ProfileLoader();
        assertEquals(0, loader.loadProfile("passwd", Csp.PASSWORD, null, 0).getHandleProv().longValue());
        assertTrue(loader.loadProfile("passwd", "new-secret", null, 0).getHandleProv().longValue() != 0);
        try {
            // "abc123 " has seven characters but only six without the space, and it is expected to
            // be refused, so the length is counted after trimming.
            util.changePasswd("passwd", "new-secret", "abc123 ");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The password must be more than 6 digits", e.getMessage());
        }
    }

    @Test
    public void profileParamsListEveryProfileAndItsCertifiedKeys() throws Exception {
        ProfileParams params = new ProfileParams();
        assertTrue(params.profileList.containsKey("profile://alice"));
        boolean listed = false;
        for (StoreObjectParam key : params.lst) {
            listed |= key.getProfile().equals("profile://alice") && key.getSn().equals(alice.alias);
        }
        assertTrue(listed);
    }

    @Test
    public void keyParamsReadTheContainersRecords() throws Exception {
        Number h = new ProfileLoader().loadProfile("alice", Csp.PASSWORD, null, 0).getHandleProv();
        KeyParams keys = new KeyParams(h);
        // alice's container is expected to hold exactly one key, so every list below is read at
        // index 0.
        assertEquals(1, keys.getLength());
        assertEquals(alice.alias, keys.getSerialNumList()[0]);
        assertEquals("1.2.643.2.2.19", keys.getSzOIDList()[0]);
        assertEquals(alice.certificate, keys.getCertificateList()[0]);
        assertEquals(LibraryWrapper.DEFAULT_ALG_SIGN, keys.getKeyAlgIDList()[0]);
        // The public key record is compared as the hex text that UtilCM.array2hex makes of the
        // key's encoding.
        assertEquals(UtilCM.array2hex(alice.keys.getPublic().getEncoded()), keys.getPublicKeyList()[0]);
        assertTrue(((Date) keys.getCreateTimeList()[0]).getTime() <= System.currentTimeMillis());
        assertEquals(alice.alias, ((StoreObjectParam) keys.getObjectParam().nextElement()).getSn());
    }

    @Test
    public void urlOfAProfileCarriesItsParts() throws Exception {
        String url = UtilCM.getUrl("profile://alice", "", 1);
        Number h = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        assertEquals("file", new String(TumarCspFunctions.cpGetDataFromUrl(h, url, LibraryWrapper.URL_DEV)));
        assertEquals(Csp.PASSWORD, new String(TumarCspFunctions.cpGetDataFromUrl(h, url, LibraryWrapper.URL_PASS)));
        assertEquals(LibraryWrapper.DEFAULT_ALG_SIGN, UtilCM.byteToInt(TumarCspFunctions.cpGetDataFromUrl(h, url, LibraryWrapper.URL_ALG_SIGN), 0, 1));
        String withSerial = UtilCM.getUrl(url, alice.alias, 1);
        // The serial part is upper-cased before comparing, so a lowercase answer also passes.
        assertEquals(alice.alias, new String(TumarCspFunctions.cpGetDataFromUrl(h, withSerial, LibraryWrapper.URL_SN)).toUpperCase());
        TumarCspFunctions.cpReleaseContext(h, 0);
    }

    @Test
    public void errorResolverGivesTheLastErrorOfAFailedCall() {
        Number h = new ProfileLoader().loadProfile("alice", Csp.PASSWORD, null, 0).getHandleProv();
        Number hKey = TumarCspFunctions.cpGetUserKey(h, LibraryWrapper.AT_SIGNATURE);
        // alice's key has no CA certificate, so the read gives null and leaves an error for
        // ErrorResolver to fetch from the same handle.
        assertNull(TumarCspFunctions.cpGetKeyParamData(h, hKey, LibraryWrapper.KP_CERTIFICATE_CA, 0));
        ErrorResolver error = new ErrorResolver(h);
        // The code 0x80090011 is shown as its eight hex digits with no prefix.
        assertEquals("80090011", error.toString());
        assertEquals(0x80090011, error.getError());
    }

    @Test
    public void profileNamesGetOrLoseThePrefix() {
        assertNull(ProfileParams.getProfileName(null, true));
        assertEquals("  ", ProfileParams.getProfileName("  ", true));
        assertEquals("profile://alice", ProfileParams.getProfileName("alice", true));
        assertEquals("profile://alice", ProfileParams.getProfileName("profile://alice", true));
        assertEquals("alice", ProfileParams.getProfileName("profile://alice", false));
        assertEquals("alice", ProfileParams.getProfileName("alice", false));
        assertEquals("file://x", ProfileParams.getProfileName("file://x", true));
        assertEquals("file://x", ProfileParams.getProfileName("file://x", false));
    }

    @Test
    public void keyDatesTakeFourFormsAndRefuseOthers() throws Exception {
        KeyParams keys = new KeyParams(new ProfileLoader().loadProfile("alice", Csp.PASSWORD, null, 0).getHandleProv());
        // The four accepted forms differ only in a two- or four-digit year and an optional
        // trailing Z. Each must give the same instant, the millisecond value asserted here.
        Date date = keys.getDate("240131120000Z");
        assertEquals(1706702400000L, date.getTime());
        assertEquals(date, keys.getDate("20240131120000Z"));
        assertEquals(date, keys.getDate("240131120000"));
        assertEquals(date, keys.getDate("20240131120000"));
        // Dropping the seconds leaves ten digits. Both such forms must be refused with a
        // RuntimeException whose message ends with the input.
        for (String bad : new String[] {"2401311200Z", "2401311200"}) {
            try {
                keys.getDate(bad);
                fail(bad);
            } catch (RuntimeException e) {
                assertEquals("Bad time format: " + bad, e.getMessage());
            }
        }
    }

    @Test
    public void keySpecFollowsTheAlgorithmClass() {
        CSPUtil util = new CSPUtil();
        // The key spec must be 2 for DEFAULT_ALG_SIGN and for 0x2400, and 1 for DEFAULT_ALG_EXCH
        // and for 26655.
        assertEquals(2, util.getTypeKey(LibraryWrapper.DEFAULT_ALG_SIGN));
        assertEquals(2, util.getTypeKey(0x2400));
        assertEquals(1, util.getTypeKey(LibraryWrapper.DEFAULT_ALG_EXCH));
        assertEquals(1, util.getTypeKey(26655));
    }
}
