/*
 * Holds a message's signers; getSigners gives each caller a new list, so changing it never alters
 * the store.
 */
package kz.prilano.cms;

import java.util.ArrayList;
import java.util.Collection;

public class SignerInformationStore {

    private Collection<SignerInformation> signers;

    SignerInformationStore(Collection<SignerInformation> signers) {
        this.signers = signers;
    }

    public Collection<SignerInformation> getSigners() {
        return new ArrayList<SignerInformation>(signers);
    }
}
