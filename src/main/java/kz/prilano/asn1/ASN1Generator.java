/*
 * Holds a caller-supplied output stream for subclasses, which must also expose a raw stream.
 */
package kz.prilano.asn1;

import java.io.OutputStream;

/**
 * ASN.1 Generator.
 */
public abstract class ASN1Generator {

	protected OutputStream _out;

	public ASN1Generator(OutputStream out) {
		_out = out;
	}

	public abstract OutputStream getRawOutputStream();

}
