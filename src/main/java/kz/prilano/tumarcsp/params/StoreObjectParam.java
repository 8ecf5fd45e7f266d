package kz.prilano.tumarcsp.params;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.KeyParams;

/**
 * One key of a profile or container: what the key stores' aliases() enumerate.
 */
public class StoreObjectParam {

    private String profile;
    private KeyParams keyParams;
    private int index;

    public StoreObjectParam(String profile, KeyParams keyParams, int index) {
        this.profile = profile;
        this.keyParams = keyParams;
        this.index = index;
    }

    /**
     * The key's serial number in hex, which is its alias.
     */
    public String getSn() {
        // The cast assumes the list holds Strings, and index must lie within the list.
        return (String) keyParams.getSerialNumList()[index];
    }

    public String getProfile() {
        return profile;
    }

    /**
     * The profile or URL with this key's serial number merged in.
     */
    public String getFullProfile() {
        // Recomputed on each call from the profile and the key's serial number.
        return UtilCM.getUrl(profile, getSn(), 1);
    }
}
