/*
 * Describes the columns of a token table. Each constant pairs a column name with an SQL type name
 * from SqlType and records its declaration index as its position. Moving a constant therefore
 * shifts the positions of the constants after it.
 */
package com.rsa.securidlib.android.database;

public enum TokenColumn {

	SERIAL_NUMBER(			"SERIALNUMBER",			SqlType.SQL_TEXT.getSqlName()),    
	NICKNAME(				"NICKNAME",				SqlType.SQL_TEXT.getSqlName()),
	EXPIRATION_DATE(		"EXPIRATIONDATE",		SqlType.SQL_TEXT.getSqlName()),
	PIN_TYPE(				"PINTYPE",				SqlType.SQL_INTEGER.getSqlName()),
	PRN_PERIOD(				"PRNPERIOD",			SqlType.SQL_INTEGER.getSqlName()),
	PRN_LENGTH(				"PRNLENGTH",			SqlType.SQL_INTEGER.getSqlName()),
	/**
	 * ROOT_SEED and TOKEN_HASH are the only blob-typed columns.
	 */
	ROOT_SEED(				"ROOTSEED",				SqlType.SQL_BLOB.getSqlName()),
	OTP_MODE(				"OTPMODE",				SqlType.SQL_INTEGER.getSqlName()),
	DEVICE_BINDING_DATA(	"DEVICEBINDINGDATA",	SqlType.SQL_TEXT.getSqlName()),
	ALGORITHM(				"ALGORITHM",			SqlType.SQL_INTEGER.getSqlName()),
	BIRTH_DATE(				"BIRTHDATE",			SqlType.SQL_INTEGER.getSqlName()),
	MAX_TXCOUNT(			"MAXTXCOUNT",			SqlType.SQL_INTEGER.getSqlName()),
	SIGNATURE_COUNT(		"SIGNATURECOUNT",		SqlType.SQL_INTEGER.getSqlName()),
	LAST_TX_TIME(			"LASTTXTIME",			SqlType.SQL_INTEGER.getSqlName()),
	TOKEN_HASH(				"TOKENHASH",			SqlType.SQL_BLOB.getSqlName());
	
	private final String columnName;
	private final int position;
	private final String sqlType;
	
	private TokenColumn(String columnName, String sqlType) {
		this.columnName = columnName;
		// ordinal() is already set when the constructor body runs, so PIN_TYPE, the fourth
		// constant, gets position 3.
		this.position = ordinal();
		this.sqlType = sqlType;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public String getSqlType(){
		return this.sqlType;
	}
	
	public String getColumnName() {
		return this.columnName;
	}
}
