package kz.prilano.asn1.cms;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;

/**
 * Reads an EnvelopedData in its order: version, originator's certificates, recipient infos,
 * encrypted content info, unprotected attributes.
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version CMSVersion,
 *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo,
 *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL
 * }
 * </pre>
 */
public class EnvelopedDataParser {

    /**
     * The fields are read in sequence from this stream parser, so the getters must be called in
     * the order of the EnvelopedData fields.
     */
    private ASN1SequenceParser _seq;
    private DERInteger _version;
    /**
     * Holds one object read ahead. A getter that finds it isn't its own field leaves it here for
     * the next getter.
     */
    private DEREncodable _nextObject;
    /**
     * Set by getCertificates, so getRecipientInfos looks past the optional [0] field at most once.
     */
    private boolean _originatorInfoCalled;

    public EnvelopedDataParser(ASN1SequenceParser seq) throws IOException {
        this._seq = seq;
        // The version is the first field, so it is read here and every getter reads after it.
        this._version = (DERInteger) seq.readObject();
    }

    public DERInteger getVersion() {
        return _version;
    }

    /**
     * The fields of the originator info, in memory: its [0] certificates field comes back from
     * readObject() as a tagged object. Null when the originator info is absent.
     */
    public ASN1SetParser getCertificates() throws IOException {
        _originatorInfoCalled = true;
        if (_nextObject == null) {
            _nextObject = _seq.readObject();
        }
        // Only a [0] tag is originator info. Any other object stays in _nextObject to be taken as
        // the recipient infos.
        if (_nextObject instanceof ASN1TaggedObjectParser && ((ASN1TaggedObjectParser) _nextObject).getTagNo() == 0) {
            ASN1SequenceParser originatorInfo = (ASN1SequenceParser) ((ASN1TaggedObjectParser) _nextObject)
                    .getObjectParser(DERTags.SEQUENCE, false);
            _nextObject = null;
            ASN1EncodableVector fields = new ASN1EncodableVector();
            // The whole originator info is read into memory, and its fields are copied into a
            // DERSet so the caller gets a set parser over them.
            for (Enumeration<?> e = ((ASN1Sequence) originatorInfo.getDERObject()).getObjects(); e.hasMoreElements();) {
                fields.add((DEREncodable) e.nextElement());
            }
            return new DERSet(fields).parser();
        }
        return null;
    }

    public ASN1SetParser getRecipientInfos() throws IOException {
        if (!_originatorInfoCalled) {
            getCertificates();
        }
        if (_nextObject == null) {
            _nextObject = _seq.readObject();
        }
        // The recipient infos are mandatory. A field of any other type fails this cast.
        ASN1SetParser recipientInfos = (ASN1SetParser) _nextObject;
        _nextObject = null;
        return recipientInfos;
    }

    public EncryptedContentInfoParser getEncryptedContentInfo() throws IOException {
        if (_nextObject == null) {
            _nextObject = _seq.readObject();
        }
        // Null means the sequence has ended.
        if (_nextObject != null) {
            ASN1SequenceParser o = (ASN1SequenceParser) _nextObject;
            _nextObject = null;
            return new EncryptedContentInfoParser(o);
        }
        return null;
    }

    /**
     * The unprotected attributes, read into memory so that each one stays readable after the next.
     */
    public ASN1SetParser getUnprotectedAttrs() throws IOException {
        if (_nextObject == null) {
            _nextObject = _seq.readObject();
        }
        if (_nextObject != null) {
            DEREncodable o = _nextObject;
            _nextObject = null;
            // The [1] field is implicitly tagged, so its contents are read as a SET under the tag.
            // Call this only after getEncryptedContentInfo; otherwise that field is read here and
            // the cast to a tagged object fails.
            ASN1SetParser attributes = (ASN1SetParser) ((ASN1TaggedObjectParser) o).getObjectParser(DERTags.SET, false);
            return ((DERSet) attributes.getDERObject()).parser();
        }
        return null;
    }
}
