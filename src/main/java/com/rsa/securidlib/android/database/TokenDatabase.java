package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenSerializer;

import java.util.Arrays;

/**
 * The persistent storage module for the SecurID Tokens.
 *
 * <p>
 * The Token database implements a single-ton object that creates the token schema, migrates it across versions and
 * verifies or recomputes the hash stored with each token.
 * </p>
 */

public class TokenDatabase extends SQLiteOpenHelper {

    /** A static instance of the tokeDatabase */
    private static TokenDatabase instance;

    // / The context to which this database is bound to
    Context context;

    /** A pointer to the device binder */
    private DeviceBinder mTokenDeviceBinder = null;

    /**
     * 1 - Initial Database Version.
     */

    private static final int DATABASE_V1 = 1;

    /**
     * 2 - Rename DATAVALUE to KEYVALUEIMEI
     */
    private static final int DATABASE_V2 = 2;

    /**
     * 3 - tokens table rebuilt with defaults for the algorithm, birth date, max tx count, signature count and last
     * tx time columns
     */
    private static final int DATABASE_V3 = 3;

    /**
     * 4 - added HWSN to datas table
     */
    private static final int DATABASE_V4 = 4;

    /**
     * 5 - Replace AES with PBKDF
     */
    private static final int DATABASE_V5 = 5;

    /** The current database version */
    private static final int DATABASE_VERSION = DATABASE_V5;

    /**
     * The database name this provider is providing access to.
     */
    private static final String DATABASE_NAME = "securidDB";

    /**
     * Private constructor to enforce singleton access.
     *
     * @param context
     *            - The context in which the singleton is being created
     */
    private TokenDatabase(Context context) {
        // The database name and DATABASE_VERSION decide when Android calls onCreate or onUpgrade.
        // Raising the version needs a matching branch in every phase of onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Migration step that currently does nothing.
     */
    private void migrateV4(SQLiteDatabase db) {
    }

    /**
     * Migration step that currently does nothing.
     *
     * @param db
     *            The database to manipulate
     */
    private void migrateV2(SQLiteDatabase db) {
    }

    /**
     * Migration step that currently does nothing.
     *
     * @param db
     *            The database to manipulate
     */
    private void migrateV3(SQLiteDatabase db) {
    }

    /**
     * Checks if the DeviceBinder has been set. If so, calls in to perform physical binding.
     *
     * @param db
     *            Database to modify
     */
    private void bindDevice(SQLiteDatabase db) {
        // With no binder set, binding is skipped and the upgrade carries on unbound.
        if (mTokenDeviceBinder == null) {
            return;
        }
        try {
            // If the device ID can't be read, the error is absorbed, so the upgrade's bind phase
            // still commits.
            mTokenDeviceBinder.initialize(context, db);
        } catch (DeviceIDInaccessibleException die) {
            return;
        }
    }

    /**
     * This method migrates the data in the database to include hardwareSerialNumber in all instances
     *
     * @param db - The database to manipulate
     */
    private void addHwsnColumn(SQLiteDatabase db
    ) {
        // The datas rows are copied out and back so that the rebuilt table has the four-column
        // layout. Column order in both tables must match the positional select lists.
        db.execSQL("create temporary table datas_temp" + "(KEYVALUEIMEI blob "
                + "null, KEYVALUEMAC blob " + "null, KEYVALUEALTIMEI blob "
                + "null, KEYVALUEHWSN blob " + "null);");

        // Existing rows get a null KEYVALUEHWSN here. reconcileIds below is the only step
        // that fills it.
        db.execSQL("insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null"
                + " from datas;");

        db.execSQL("drop table datas;");

        db.execSQL("create table datas" + "(KEYVALUEIMEI blob "
                + "null, KEYVALUEMAC blob " + "null, KEYVALUEALTIMEI blob "
                + "null, KEYVALUEHWSN blob " + "null);");

        db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,"
                + "KEYVALUEHWSN from datas_temp;");

        db.execSQL("drop table datas_temp;");

        // Bind the hardware serial number column to the local device
        if (mTokenDeviceBinder != null) {
            try {
                mTokenDeviceBinder.reconcileIds(db);
            } catch (DeviceIDInaccessibleException die) {
            }
        }
    }



    /**
     * This method returns the current instance of the token database
     *
     * @param context
     *            - The context in which the database is being accessed
     * @return - The static instance of the database for usage outside of this module
     */
    public static TokenDatabase getInstance(Context context) {
        // The first caller's context is kept for the life of the process, and later contexts are
        // ignored. The check isn't synchronized, so the first call should come from a single
        // thread.
        if (instance == null) {
            instance = new TokenDatabase(context);
        }
        return instance;
    }

    /**
     * Renames the datas table column DATAVALUE to KEYVALUEIMEI
     *
     * @param db
     *            The database to operate on
     */
    private void renameDataValueColumn(SQLiteDatabase db) {
        // The only change is that DATAVALUE moves into KEYVALUEIMEI. The MAC and alternate-IMEI
        // columns start null for every existing row.
        db.execSQL("create temporary table datas_temp" + "(KEYVALUEIMEI blob "
                + "null, KEYVALUEMAC blob " + "null, KEYVALUEALTIMEI blob "
                + "null);");
        db.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");
        db.execSQL("drop table datas;");
        db.execSQL("create table datas" + "(KEYVALUEIMEI blob "
                + "null, KEYVALUEMAC blob " + "null, KEYVALUEALTIMEI blob "
                + "null);");
        db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from "
                + "datas_temp;");
        db.execSQL("drop table datas_temp;");
    }


    /**
     * Walks every row of the tokens table and, depending on whatToDo, either verifies the stored token hash (1) or
     * recomputes and stores it (2).
     *
     * @throws DatabaseException
     *             Thrown when an error occurs with the database.
     */
    private void reencryptTokens(SQLiteDatabase db, int whatToDo)
            throws DatabaseException {
        // Local vars
        Cursor cursor = null;
        // whatToDo 1 verifies each row's hash and 2 recomputes it. Any other value leaves success
        // false, so the first row throws.
        boolean success = false;

        try {
            if (db == null) {
                throw new DatabaseException();
            }


            // Get the token information and move to first row
            cursor = db.query("tokens", null, null, null, null, null, null);
            if (cursor == null) {
                throw new DatabaseException();
            }
            // An empty tokens table counts as success and returns without touching any row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            } else {
                return;
            }

            // Parse rows and process each token on the row
            while (cursor != null) {
                // Success is reset for each row, so one failing row is never hidden by an earlier
                // success.
                success = false;
                try {
                    // Verify hash of records matches
                    if (1 == whatToDo) {
                        success = verifyTokenHash(cursor, db);
                    }
                    // Recompute the token hash
                    if (2 == whatToDo) {
                        success = reencryptToken(db, cursor);
                    }
                } catch (Exception e) {
                    // Any per-row exception counts as a failure for that row. Processing stops
                    // there with a DatabaseException, and rows already updated stay written within
                    // the caller's transaction.
                    success = false;
                }
                // The loop ends normally only when the last row succeeds and moveToNext returns
                // false.
                if ((success == true) && cursor.moveToNext()) {
                    continue;
                } else if (!success) {
                    throw new DatabaseException();
                } else {
                    break;
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Constructs an EncryptedToken from databaseRowCursor, re-encrypts its secret and stores the token hash computed
     * over the metadata and the re-encrypted secret.
     *
     * @param db database to operate on
     * @param databaseRowCursor Cursor pointing to the row in the token database to be processed.
     * @return success result
     * @throws CryptoInitializationException
     *             Thrown when an error occurs initializing the crypto provider.
     * @throws DecryptFailException
     *             Thrown when an error occurs with the decryption operation.
     * @throws DeserializationException
     *             Thrown when a Token cannot be deserialized.
     * @throws EncryptFailException
     *             Thrown when an error occurs with the encryption operation.
     * @throws InvalidParameterException
     *             Thrown when an invalid parameter is provided.
     */
    private boolean reencryptToken(SQLiteDatabase db, Cursor databaseRowCursor)
            throws CryptoInitializationException, DecryptFailException,
            DeserializationException, EncryptFailException,
            InvalidParameterException {
        // Local vars
        byte[] secretHash = null;
        byte[] encryptedSecretData = null;
        EncryptedToken secret = null;
        String where;

        // get an encrypted token from persistent storage
        secret = readToken(databaseRowCursor, db);

        where = TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";

        // Re-encrypt the plain secret
        byte[] plainSeed = secret.getSecret().getPlainData();
        // The seed is encrypted with the current database key from the binder, so a binder must be
        // set before this runs.
        encryptedSecretData = CryptoEngine.getInstance().encrypt(plainSeed, mTokenDeviceBinder.resolveKey(db));

        // Zero out plainSeed ASAP
        SecureBuffer.wipe(plainSeed);

        // Compute the token hash over the metadata and the re-encrypted secret
        secretHash = computeTokenHash(secret, encryptedSecretData, 0, db);

        // Persist the re-encrypted seed and the new token hash
        ContentValues values = new ContentValues();
        values.put(TokenColumn.ROOT_SEED.getColumnName(), encryptedSecretData);
        values.put(TokenColumn.TOKEN_HASH.getColumnName(), secretHash);

        // The update matches on the serial number, which is the tokens primary key, so it touches
        // at most one row.
        db.update(
                "tokens",
                values,
                where,
                new String[]{secret.getMetadata().getSerialNumber()
                        .toString()});

        return true;
    }

    /**
     * Calculates HMAC SHA-256 of token metadata and secret seed data
     *
     * @param tokenSecretData the encrypted token seed data read from the token database
     * @param version the token serializer version used for the metadata
     * @return the hash
     * @throws CryptoInitializationException
     *             Thrown when an error occurs initializing the crypto provider.
     * @throws DecryptFailException
     *             Thrown when an error occurs with the decryption operation.
     * @throws DeserializationException
     *             Thrown when a Token cannot be deserialized.
     * @throws InvalidParameterException
     *             Thrown when an invalid parameter is provided.
     */
    private byte[] computeTokenHash(EncryptedToken encryptToken,
                                    byte[] tokenSecretData, int version, SQLiteDatabase db)
            throws CryptoInitializationException, DecryptFailException,
            DeserializationException, InvalidParameterException {
        // Validate input parameters
        if (encryptToken == null || tokenSecretData == null) {
            // A null token or null secret data is rejected before any key is fetched.
            throw new InvalidParameterException();
        }

        HmacSha256 mac = null;
        try {
            TokenMetadata metaData = encryptToken.getMetadata();
            // Version 0 hashes metaData.serialize(). Any other value hashes serializeV2() passed
            // through TokenSerializer, so a hash made with one version never matches the other.
            if (version == 0) {
                mac = new HmacSha256(mTokenDeviceBinder.resolveKey(db));
                mac.update(metaData.serialize());
            } else {
                mac = new HmacSha256(mTokenDeviceBinder.resolveKey(db));

                // Calculate HMAC
                TokenSerializer serialize = new TokenSerializer(
                        metaData.serializeV2());
                mac.update(serialize.serialize());
            }
        } catch (SerializationException e) {
            throw new InvalidParameterException();
        } catch (DeserializationException e) {
            throw new DeserializationException();
        }

        // The secret bytes are always fed after the metadata. Swapping the order changes every
        // hash.
        mac.update(tokenSecretData);
        return mac.doFinal();
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
    	// A freshly created database always records PBKDF as the biometric key algorithm.
    	AppSettingsStore appSettings = AppSettingsStore.getInstance(context);
    	appSettings.setBiometricKeyAlg("PBKDF");
    	
        // Create the token table with all of it's columns, etc...
        db.execSQL("create table tokens ("
                + TokenColumn.SERIAL_NUMBER.getColumnName() + " " + TokenColumn.SERIAL_NUMBER.getSqlType()
                + " primary key not null,"
                + TokenColumn.NICKNAME.getColumnName() + " " + TokenColumn.NICKNAME.getSqlType() + " not null,"
                + TokenColumn.EXPIRATION_DATE.getColumnName() + " " + TokenColumn.EXPIRATION_DATE.getSqlType() + " not null,"
                + TokenColumn.PIN_TYPE.getColumnName() + " " + TokenColumn.PIN_TYPE.getSqlType() + " not null,"
                + TokenColumn.PRN_PERIOD.getColumnName() + " " + TokenColumn.PRN_PERIOD.getSqlType() + " not null,"
                + TokenColumn.PRN_LENGTH.getColumnName() + " " + TokenColumn.PRN_LENGTH.getSqlType() + " not null,"
                + TokenColumn.ROOT_SEED.getColumnName() + " " + TokenColumn.ROOT_SEED.getSqlType() + " not null,"
                + TokenColumn.OTP_MODE.getColumnName() + " " + TokenColumn.OTP_MODE.getSqlType() + " not null,"
                + TokenColumn.DEVICE_BINDING_DATA.getColumnName() + " " + TokenColumn.DEVICE_BINDING_DATA.getSqlType() + " not null,"
                + TokenColumn.ALGORITHM.getColumnName() + " " + TokenColumn.ALGORITHM.getSqlType() + " not null,"
                + TokenColumn.BIRTH_DATE.getColumnName() + " " + TokenColumn.BIRTH_DATE.getSqlType() + " not null,"
                + TokenColumn.MAX_TXCOUNT.getColumnName() + " " + TokenColumn.MAX_TXCOUNT.getSqlType() + " not null,"
                + TokenColumn.SIGNATURE_COUNT.getColumnName() + " " + TokenColumn.SIGNATURE_COUNT.getSqlType() + " not null,"
                + TokenColumn.LAST_TX_TIME.getColumnName() + " " + TokenColumn.LAST_TX_TIME.getSqlType() + " not null,"
                + TokenColumn.TOKEN_HASH.getColumnName() + " " + TokenColumn.TOKEN_HASH.getSqlType() + " not null);");

        // Now, create the table for the datas column
        db.execSQL("create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,"
                + "KEYVALUEALTIMEI blob  null,KEYVALUEHWSN blob  null);");

        // Attempt to bind the new token database to the local device
        if (mTokenDeviceBinder != null) {
            try {
                // If the device ID can't be read, the new database is left unbound and creation
                // still succeeds.
                mTokenDeviceBinder.fillMissingIds(db);
            } catch (DeviceIDInaccessibleException die) {
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	AppSettingsStore appSettings = AppSettingsStore.getInstance(context);
    	// Databases older than V5 are marked AES128 and V5 ones PBKDF. This is written before, and
    	// regardless of, the migration results.
    	appSettings.setBiometricKeyAlg(oldVersion < DATABASE_V5 ? "AES128" : "PBKDF");
        // Migrate the datas table
        db.beginTransaction();
        try {
            // Only the listed old/new pairs do any work. For example, V4 to V5 matches nothing
            // here or in the tokens phase and only runs the bind phase.
            if (oldVersion == DATABASE_V1 && newVersion == DATABASE_V2) {
                renameDataValueColumn(db);
            } else if (DATABASE_V1 == oldVersion && DATABASE_V3 == newVersion) {
                // Rename datas column
                renameDataValueColumn(db);
                migrateV2(db);
            } else if (DATABASE_V1 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                // Rename datas column
                renameDataValueColumn(db);
                migrateV2(db);
                // Add hwsn column to datas table
                addHwsnColumn(db);
            } else if (DATABASE_V2 == oldVersion && DATABASE_V3 == newVersion) {
                migrateV2(db);
            } else if (DATABASE_V2 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                migrateV2(db);
                // Add hwsn column to datas table
                addHwsnColumn(db);
            } else if (DATABASE_V3 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                // Add hwsn column to datas table
                addHwsnColumn(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {}
        db.endTransaction();

        // Migrate the tokens table
        db.beginTransaction();
        try {
            // This phase runs after the datas phase has committed or rolled back. The token hashes
            // it recomputes use the database key the binder derives from datas.
            if (oldVersion == DATABASE_V1 && newVersion == DATABASE_V2) {
                migrateV3(db);
            } else if (DATABASE_V1 == oldVersion && DATABASE_V3 == newVersion) {
                migrateV3(db);
                // Rebuild tokens table
                rebuildTokensTable(db);
            } else if (DATABASE_V1 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                migrateV3(db);
                // Rebuild tokens table
                rebuildTokensTable(db);
                migrateV4(db);
            } else if (DATABASE_V2 == oldVersion && DATABASE_V3 == newVersion) {
                // Rebuild tokens table
                rebuildTokensTable(db);
            } else if (DATABASE_V2 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                // Rebuild tokens table
                rebuildTokensTable(db);
                migrateV4(db);
            } else if (DATABASE_V3 == oldVersion && ((DATABASE_V4 == newVersion
                       || DATABASE_V5 == newVersion))) {
                migrateV4(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {}
        db.endTransaction();
      
        // Attempt to bind the token database once an upgrade has completed
        db.beginTransaction();
        try {
        	// Binding runs for every upgrade to V5, including from V4, and only after both table
        	// phases have finished.
        	if (oldVersion <= DATABASE_V4 && newVersion == DATABASE_V5) {
                bindDevice(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {}
        db.endTransaction();
    }


    /**
     * This method rebuilds the tokens table with column defaults and recomputes the token hashes
     *
     * @param db
     *            The database to manipulate
     */
    private void rebuildTokensTable(SQLiteDatabase db) {
        // Exceptions are absorbed here, so the enclosing onUpgrade transaction still commits
        // whatever statements completed.
        try {
            // Create new temp table
            db.execSQL("create table tokens_temp ( "
                    + TokenColumn.SERIAL_NUMBER.getColumnName() + " "
                    + TokenColumn.SERIAL_NUMBER.getSqlType()
                    + " primary key not null,"
                    + TokenColumn.NICKNAME.getColumnName() + " "
                    + TokenColumn.NICKNAME.getSqlType() + " not null,"
                    + TokenColumn.EXPIRATION_DATE.getColumnName() + " "
                    + TokenColumn.EXPIRATION_DATE.getSqlType()
                    + " not null,"
                    + TokenColumn.PIN_TYPE.getColumnName() + " "
                    + TokenColumn.PIN_TYPE.getSqlType() + " not null,"
                    + TokenColumn.PRN_PERIOD.getColumnName() + " "
                    + TokenColumn.PRN_PERIOD.getSqlType() + " not null,"
                    + TokenColumn.PRN_LENGTH.getColumnName() + " "
                    + TokenColumn.PRN_LENGTH.getSqlType() + " not null,"
                    + TokenColumn.ROOT_SEED.getColumnName() + " "
                    + TokenColumn.ROOT_SEED.getSqlType() + " not null,"
                    + TokenColumn.OTP_MODE.getColumnName() + " "
                    + TokenColumn.OTP_MODE.getSqlType() + " not null,"
                    + TokenColumn.DEVICE_BINDING_DATA.getColumnName() + " "
                    + TokenColumn.DEVICE_BINDING_DATA.getSqlType() + " not null,"
                    + TokenColumn.ALGORITHM.getColumnName() + " "
                    + TokenColumn.ALGORITHM.getSqlType()
                    + " default 1 not null,"
                    + TokenColumn.BIRTH_DATE.getColumnName() + " "
                    + TokenColumn.BIRTH_DATE.getSqlType() + " default 0 not null,"
                    + TokenColumn.MAX_TXCOUNT.getColumnName() + " "
                    + TokenColumn.MAX_TXCOUNT.getSqlType() + " default 0 not null,"
                    + TokenColumn.SIGNATURE_COUNT.getColumnName() + " "
                    + TokenColumn.SIGNATURE_COUNT.getSqlType() + " default 0 not null,"
                    + TokenColumn.LAST_TX_TIME.getColumnName() + " "
                    + TokenColumn.LAST_TX_TIME.getSqlType() + " default 0 not null,"
                    + TokenColumn.TOKEN_HASH.getColumnName() + " "
                    + TokenColumn.TOKEN_HASH.getSqlType() + " not null );");

            // Populate temp table
            db.execSQL("insert into tokens_temp ( "
                    + TokenColumn.SERIAL_NUMBER.getColumnName()
                    + ", "
                    + TokenColumn.NICKNAME.getColumnName()
                    + ", "
                    + TokenColumn.EXPIRATION_DATE.getColumnName()
                    + ", "
                    + TokenColumn.PIN_TYPE.getColumnName()
                    + ", "
                    + TokenColumn.PRN_PERIOD.getColumnName()
                    + ", "
                    + TokenColumn.PRN_LENGTH.getColumnName()
                    + ", "
                    + TokenColumn.ROOT_SEED.getColumnName()
                    + ", "
                    + TokenColumn.OTP_MODE.getColumnName()
                    + ", "
                    + TokenColumn.DEVICE_BINDING_DATA.getColumnName()
                    + ", "
                    + TokenColumn.TOKEN_HASH.getColumnName()
                    + " )  select p."
                    + TokenColumn.SERIAL_NUMBER.getColumnName()
                    + ", p."
                    + TokenColumn.NICKNAME.getColumnName()
                    + ", p."
                    + TokenColumn.EXPIRATION_DATE.getColumnName()
                    + ", p."
                    + TokenColumn.PIN_TYPE.getColumnName()
                    + ", p."
                    + TokenColumn.PRN_PERIOD.getColumnName()
                    + ", p."
                    + TokenColumn.PRN_LENGTH.getColumnName()
                    + ", p."
                    + TokenColumn.ROOT_SEED.getColumnName()
                    + ", p."
                    + TokenColumn.OTP_MODE.getColumnName()
                    + ", p."
                    + TokenColumn.DEVICE_BINDING_DATA.getColumnName()
                    + ", p."
                    + TokenColumn.TOKEN_HASH.getColumnName()
                    + " from tokens p;");

            // Drop current tokens table, replace with temp table
            db.execSQL("drop table tokens;");
            // The rename must happen before reencryptTokens, which queries the table by the name
            // tokens.
            db.execSQL("alter table tokens_temp rename to tokens;");
            // Mode 2 recomputes each stored hash over the rebuilt rows.
            reencryptTokens(db, 2);
        } catch (Exception e) {

        }
    }

    // A private method to verify the token hash db.

    /**
     * @param db database that cursor is derived from
     * @param verifyCursor cursor to the row to verify the token hash.
     * @return true if the stored hash matches the recomputed one
     * @throws EncryptFailException
     *             Thrown when an error occurs with the encryption operation.
     */
    private boolean verifyTokenHash(Cursor verifyCursor, SQLiteDatabase db)
            throws EncryptFailException {
        String nickname, serialNumber;
        byte[] rootSeed = null;
        int pinType, prnPeriod, prnLength;
        String deviceBindingData;

        byte[] secretHash = null;
        byte[] temp = null;
        EncryptedToken encryptedToken = null;

        // Validate cursorRow
        if (verifyCursor == null || verifyCursor.getCount() == 0
                || verifyCursor.isBeforeFirst() || verifyCursor.isAfterLast()) {
            // The cursor must sit on a real row. Otherwise the row counts as not verified, with no
            // exception.
            return false;
        }
        try {

            // Get and Process Data
            nickname = null;
            int index = TokenColumn.NICKNAME.getPosition();
            if (!verifyCursor.isNull(index)) {
                nickname = verifyCursor.getString(TokenColumn.NICKNAME.getPosition());
            }

            serialNumber = null;
            index = TokenColumn.SERIAL_NUMBER.getPosition();
            if (!verifyCursor.isNull(index)) {
                serialNumber = verifyCursor.getString(TokenColumn.SERIAL_NUMBER.getPosition());
            }

            long expiration = 0;
            index = TokenColumn.EXPIRATION_DATE.getPosition();
            if (!verifyCursor.isNull(index)) {
                expiration = verifyCursor.getLong(TokenColumn.EXPIRATION_DATE.getPosition());
            }

            pinType = 0;
            index = TokenColumn.PIN_TYPE.getPosition();
            if (!verifyCursor.isNull(index)) {
                pinType = verifyCursor.getInt(TokenColumn.PIN_TYPE.getPosition());
            }

            prnPeriod = 0;
            index = TokenColumn.PRN_PERIOD.getPosition();
            if (!verifyCursor.isNull(index)) {
                prnPeriod = verifyCursor.getInt(TokenColumn.PRN_PERIOD.getPosition());
            }

            prnLength = 0;
            index = TokenColumn.PRN_LENGTH.getPosition();
            if (!verifyCursor.isNull(index)) {
                prnLength = verifyCursor.getInt(TokenColumn.PRN_LENGTH.getPosition());
            }
            
            // Complete encrypted token
            SecureBuffer seed = null;
            index = TokenColumn.ROOT_SEED.getPosition();
            if (!verifyCursor.isNull(index)) {
            	// The hash is computed over this stored encrypted blob, not the decrypted seed.
            	// Decryption only rebuilds the token for its metadata.
            	rootSeed = verifyCursor.getBlob(TokenColumn.ROOT_SEED.getPosition());
                 seed = new SecureBuffer(CryptoEngine.getInstance()
                            .decrypt(rootSeed, mTokenDeviceBinder.resolveKey(db)));
            }
          
            int otpMode = 0;
            index = TokenColumn.OTP_MODE.getPosition();
            if (!verifyCursor.isNull(index)) {
                otpMode = verifyCursor.getInt(TokenColumn.OTP_MODE.getPosition());
            }

            deviceBindingData = null;
            index = TokenColumn.DEVICE_BINDING_DATA.getPosition();
            if (!verifyCursor.isNull(index)) {
                deviceBindingData = verifyCursor.getString(TokenColumn.DEVICE_BINDING_DATA.getPosition());
            }

            temp = null;
            index = TokenColumn.TOKEN_HASH.getPosition();
            if (!verifyCursor.isNull(index)) {
                temp = verifyCursor.getBlob(TokenColumn.TOKEN_HASH.getPosition());
            }

            // Complete encrypted token
            encryptedToken = new EncryptedToken(seed, nickname,
                    serialNumber, expiration, prnLength, prnPeriod, otpMode, pinType,
                    deviceBindingData);

            // Calculate hash of the secret & metadata
            secretHash = computeTokenHash(encryptedToken, rootSeed, 0, db);

            
            // Zero out rootSeed ASAP
            SecureBuffer.wipe(rootSeed);
            // A null stored hash never equals the computed non-null hash, so the row fails
            // verification.
            if(!Arrays.equals(temp, secretHash)) {
            	return false;
            }
            
            // if we made it this far then it's a valid token           
        } catch (Exception e) {
            // Zero out rootSeed on failure as well
            SecureBuffer.wipe(rootSeed);
            return false;
        }
        return true;
    }

    /**
     * This method constructs an encrypted token from a Database Cursor object
     *
     * @param cursorRow - The Cursor object resulting from the token database query
     * @return The Encrypted Token Object
     * @throws InvalidParameterException
     *             Thrown when an invalid parameter is provided.
     * @throws DecryptFailException
     *             Thrown when an error occurs with the decryption operation.
     */
    private EncryptedToken readToken(Cursor cursorRow, SQLiteDatabase db)
            throws DecryptFailException, EncryptFailException,
            InvalidParameterException {
        // Local vars
        String nickname;
        String serialNumber;
        long expirationDate;
        int pinType;
        int prnPeriod;
        int prnLength;
        int algorithmId;
        byte[] secret;
        int otpMode;
        String deviceBindingData;
        long birthDate;
        long txTime;
        int maxtxCount;
        byte[] secretHash;
        int sigCount;

        // Validate cursorRow
        if (cursorRow == null || cursorRow.getCount() == 0
                || cursorRow.isBeforeFirst() || cursorRow.isAfterLast()) {
            // The cursor must be on a real row, or an InvalidParameterException is thrown.
            throw new InvalidParameterException();
        }

        // Get and Process Data
        nickname = null;
        int index = TokenColumn.NICKNAME.getPosition();
        if (!cursorRow.isNull(index)) {
            nickname = cursorRow.getString(TokenColumn.NICKNAME.getPosition());
        }

        serialNumber = null;
        index = TokenColumn.SERIAL_NUMBER.getPosition();
        if (!cursorRow.isNull(index)) {
            serialNumber = cursorRow.getString(TokenColumn.SERIAL_NUMBER.getPosition());
        }

        expirationDate = 0;
        index = TokenColumn.EXPIRATION_DATE.getPosition();
        if (!cursorRow.isNull(index)) {
            expirationDate = cursorRow.getLong(TokenColumn.EXPIRATION_DATE.getPosition());
        }

        pinType = 0;
        index = TokenColumn.PIN_TYPE.getPosition();
        if (!cursorRow.isNull(index)) {
            pinType = cursorRow.getInt(TokenColumn.PIN_TYPE.getPosition());
        }

        prnPeriod = 0;
        index = TokenColumn.PRN_PERIOD.getPosition();
        if (!cursorRow.isNull(index)) {
            prnPeriod = cursorRow.getInt(TokenColumn.PRN_PERIOD.getPosition());
        }

        prnLength = 0;
        index = TokenColumn.PRN_LENGTH.getPosition();
        if (!cursorRow.isNull(index)) {
            prnLength = cursorRow.getInt(TokenColumn.PRN_LENGTH.getPosition());
        }

        secret = null;
        SecureBuffer seed = null;
        index = TokenColumn.ROOT_SEED.getPosition();
        if (!cursorRow.isNull(index)) {
        	secret = cursorRow.getBlob(TokenColumn.ROOT_SEED.getPosition());
            // Decryption needs a binder, and the seed is held decrypted inside a SecureBuffer.
            seed = new SecureBuffer(CryptoEngine.getInstance()
                           .decrypt(secret, mTokenDeviceBinder.resolveKey(db)));
        }


     
        // -1 marks a row with no algorithm value. Rebuilt tables default this column to 1, so -1
        // only appears if a null reaches it.
        algorithmId = -1;
        index = TokenColumn.ALGORITHM.getPosition();
        if (!cursorRow.isNull(index)) {
            algorithmId = cursorRow.getInt(TokenColumn.ALGORITHM.getPosition());
        }
        otpMode = 0;
        index = TokenColumn.OTP_MODE.getPosition();
        if (!cursorRow.isNull(index)) {
            otpMode = cursorRow.getInt(TokenColumn.OTP_MODE.getPosition());
        }
        deviceBindingData = null;
        index = TokenColumn.DEVICE_BINDING_DATA.getPosition();
        if (!cursorRow.isNull(index)) {
            deviceBindingData = cursorRow.getString(TokenColumn.DEVICE_BINDING_DATA.getPosition());
        }

        birthDate = 0;
        index = TokenColumn.BIRTH_DATE.getPosition();
        if (!cursorRow.isNull(index)) {
            birthDate = cursorRow.getLong(TokenColumn.BIRTH_DATE.getPosition());
        }
        
        maxtxCount = 0;
        index = TokenColumn.MAX_TXCOUNT.getPosition();
        if (!cursorRow.isNull(index)) {
            maxtxCount = cursorRow.getInt(TokenColumn.MAX_TXCOUNT.getPosition());
        }
        sigCount = 0;
        index = TokenColumn.SIGNATURE_COUNT.getPosition();
        if (!cursorRow.isNull(index)) {
            sigCount = cursorRow.getInt(TokenColumn.SIGNATURE_COUNT.getPosition());
        }
        txTime = 0;
        index = TokenColumn.LAST_TX_TIME.getPosition();
        if (!cursorRow.isNull(index)) {
            txTime = cursorRow.getLong(TokenColumn.LAST_TX_TIME.getPosition());
        }

        secretHash = null;
        index = TokenColumn.TOKEN_HASH.getPosition();
        if (!cursorRow.isNull(index)) {
            secretHash = cursorRow.getBlob(TokenColumn.TOKEN_HASH.getPosition());
        }

        // Complete encrypted token
        EncryptedToken encryptedToken = new EncryptedToken(seed,
                nickname, serialNumber, birthDate, expirationDate, prnLength, prnPeriod, otpMode,
                pinType, deviceBindingData, algorithmId, maxtxCount, sigCount, txTime);
        // Zero out the stored seed blob
        SecureBuffer.wipe(secret);

        return encryptedToken;
    }
    
    /**
     * Sets the device binder that will be used by the database when bind and login operations are performed
     * @param dbDeviceBinder The binder to use going forward
     */
    void setDeviceBinder(DeviceBinder dbDeviceBinder) {
    	// The binder is used for every key lookup, so it must be set before onCreate or onUpgrade
    	// run for binding and before any token is read.
    	mTokenDeviceBinder = dbDeviceBinder;
    }
}
