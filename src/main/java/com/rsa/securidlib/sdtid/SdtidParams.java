/*
 * Supplies the block size and key length, plus factories for keyed cipher engines;
 * CbcMacCalculator sizes its arrays from getBlockSize and gets its cipher from createEngine.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface SdtidParams {

	public SymmetricCipher createKeyedEngine(byte[] key, byte[] iv)
		throws EncryptFailException, InvalidParameterException;

	public SymmetricCipher createEngine(byte[] key)
		throws EncryptFailException, InvalidParameterException;

	public SymmetricCipher createIvEngine(byte[] key, byte[] iv)
		throws EncryptFailException, InvalidParameterException;

	public int getKeyLength();

	public int getBlockSize();
}
