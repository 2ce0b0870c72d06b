/*
 * Wraps the token generator with fixed defaults (algorithm 0, mode 0, no time-derived seeds).
 * Generation is refused until both a seed and a start time have been supplied. Each flag is raised
 * before its value is passed on to the parent.
 */
package com.rsa.securidlib.crypto;

public class CheckedTokenGenerator extends TokenGenerator {
	private boolean seedSet;
	private boolean startTimeSet;
	
	public CheckedTokenGenerator() {
		super();
		setAlgorithm(0);
		setTimeDerivedSeeds(false);
		setMode(0);
		seedSet = false;
		startTimeSet = false;
		
	}
	
	@Override
	public void setStartTime(ISOTime startTime) {
		startTimeSet = true;
		super.setStartTime(startTime);
	}
	
	@Override
	public void setSeed(byte[] bytes) {
		seedSet = true;
		super.setSeed(bytes);
	}
	
	@Override
	public String generateToken(int iDelta) {
		if (!seedSet) {
			throw new IllegalArgumentException();
		}
		if (!startTimeSet) {
			throw new IllegalArgumentException();
		}
		return super.generateToken(iDelta);
	}
}
