package com.obmetra.webcamdrivers.cameras;

import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * ARIA block cipher (RFC 5794) over BouncyCastle's engine: a key size in bits, setKey takes the
 * first keySize/8 bytes of the master key, encrypt works on one 16-byte block.
 */
public class ARIAEngine {
	int _iKeySizeBits;
	org.bouncycastle.crypto.engines.ARIAEngine _engine = new org.bouncycastle.crypto.engines.ARIAEngine();

	public ARIAEngine(int iKeySizeBits) {
		_iKeySizeBits = iKeySizeBits;
	}

	public void setKey(byte[] masterKey) {
		_engine.init(true, new KeyParameter(Arrays.copyOf(masterKey, _iKeySizeBits / 8)));
	}

	public void encrypt(byte[] in, int iInOffset, byte[] out, int iOutOffset) {
		_engine.processBlock(in, iInOffset, out, iOutOffset);
	}
}
