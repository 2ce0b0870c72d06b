/*
 * Binds one secret key to device identifiers by storing copies of it, wrapped under each
 * identifier, in a single row of the "datas" table, and recovers it by unwrapping with whichever
 * current identifier still works. readKeyRow and writeKeyRow move a four-slot Vector between that
 * row and the callers. The key-handling methods each read the row, fetch identifiers from
 * CryptoEngine, unwrap or generate a key, rewrap it, and write the row back with only slots 0 and
 * 3 filled. They also record in AppSettingsStore which identifiers carry a binding, and wipe the
 * wrapped buffers in finally blocks.
 */
package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class DeviceBinder {
    /**
     * Shared TokenDatabase instance; readKey closes it after each use, so later database access
     * goes back through this helper.
     */
    private TokenDatabase dbHelper;
    private AppSettingsStore settings = null;
    
    /**
     * A null context is rejected before any singleton lookup, so every constructed instance has
     * non-null dbHelper and settings.
     */
    public DeviceBinder(Context cx) throws InvalidParameterException {
        if (null != cx) {
            dbHelper = TokenDatabase.getInstance(cx);
            settings = AppSettingsStore.getInstance(cx);
        } else {
            throw new InvalidParameterException(); 
        }
    }

    /**
     * Returns exactly four entries, with null for SQL NULL columns or an empty table, so callers
     * can always get and set indexes 0 to 3. Columns are read by position from a select-all query,
     * so the table's column order decides which slot each blob lands in.
     */
    private Vector readKeyRow(SQLiteDatabase db) throws DatabaseException {
        Cursor c = null;

        Vector parms = new Vector(4);
        try {
            if (dbHelper == null) throw new DatabaseException();

            if (db == null) {
                throw new DatabaseException();
            }

            c = db.query("datas",
                    null, null, null, null, null, null);

            // Only the first row is read; writeKeyRow keeps the table at one row by updating rowid
            // 1 whenever any row exists.
            if (c.getCount() > 0) {
                if (!c.isFirst()) {
                    c.moveToFirst();
                }

                if (!c.isNull(0)) {
                    parms.add(c.getBlob(0));
                } else {
                    parms.add(null);
                }

                if (!c.isNull(1)) {
                    parms.add(c.getBlob(1));
                } else {
                    parms.add(null);
                }

                if (!c.isNull(2)) {
                    parms.add(c.getBlob(2));
                } else {
                    parms.add(null);
                }

                if (!c.isNull(3)) {
                    parms.add(c.getBlob(3));
                } else {
                    parms.add(null);
                }

                if (!c.isClosed()) {
                    c.close();
                }

            } else {
                // With no row yet, slots 0 and 3 are both null, which resolveKey and
                // fillMissingIds treat as nothing stored.
                parms.add(null);
                parms.add(null);
                parms.add(null);
                parms.add(null);
            }

            return parms;
        } catch (SQLException e) {
            throw new DatabaseException();
        } 
    }

    /**
     * Expects at least four entries, each a byte[] or null; ContentValues stores null as SQL NULL.
     * Argument checks run before the dbHelper check, so a null vector or database gives
     * InvalidParameterException rather than DatabaseException.
     */
    private void writeKeyRow(SQLiteDatabase db, Vector parms)
            throws DatabaseException, InvalidParameterException {

        try {
            if (parms == null) {
                throw new InvalidParameterException();
            }

            if (db == null) {
                throw new InvalidParameterException();
            }

            if (dbHelper == null) {
                throw new DatabaseException();
            }

            // Initialize the key row
            ContentValues key_row = new ContentValues();
            // Slot order 0 to 3 maps to the IMEI, MAC, ALTIMEI and HWSN columns; a non-byte[]
            // element fails the cast here.
            key_row.put("KEYVALUEIMEI",    (byte[]) parms.get(0));
            key_row.put("KEYVALUEMAC",     (byte[]) parms.get(1));
            key_row.put("KEYVALUEALTIMEI", (byte[]) parms.get(2));
            key_row.put("KEYVALUEHWSN",    (byte[]) parms.get(3));

            /* If the key row already exists in the table,
             * update it; otherwise insert it as a new row.
             */
            Cursor c = db.query("datas", null,
                    null, null, null, null, null);

            // Any existing row means the single key row is updated in place; a -1 result from
            // update or insert is reported as DatabaseException.
            if (c.getCount() > 0) {
                if (-1 == db.update("datas",
                        key_row, "rowid=1", null)) {
                    throw new DatabaseException();
                }
            } else {
                if (-1 == db.insert("datas", null, key_row)) {
                    throw new DatabaseException();
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        } 
    }

    /**
     * Opens a writable database because resolveKey may rewrite the key row. The helper is closed
     * in finally on success and failure alike, and database errors reach the caller as
     * DecryptFailException.
     */
    protected byte[] readKey() throws DecryptFailException, InvalidParameterException {

        byte[] keyValue = null;
        try {
            if (dbHelper == null) throw new DatabaseException();

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            keyValue = resolveKey(db);
        } catch (DatabaseException e) {
            throw new DecryptFailException();
        } finally {
            if (null != dbHelper)
                dbHelper.close();
        }

        return keyValue;
    }

    /**
     * Has three outcomes: an empty row gets new bindings and returns null; a stored binding that
     * unwraps returns the key; anything else ends in DecryptFailException. A
     * DeviceIDInaccessibleException message, such as "1001", is carried into the
     * DecryptFailException.
     */
    protected byte[] resolveKey(SQLiteDatabase db) throws 
        DecryptFailException, InvalidParameterException {
        byte[] kval = null;
        byte[] kvalimei_t = null;
        byte[] kvalhwsn_t = null;
        byte[] retBytes = null;

        try {
            Vector parms = readKeyRow(db);

            kvalimei_t = (byte[]) parms.get(0);
            kvalhwsn_t = (byte[]) parms.get(3);

            Vector ids = CryptoEngine.getInstance().getDeviceIds();

            // Identifiers are read by index 0 to 2, so fewer than three entries counts as
            // inaccessible.
            if (null == ids || ids.size() < 3)
                throw new DeviceIDInaccessibleException();

            byte[] kvalimei = (byte[]) ids.get(0);
            byte[] kvalmac  = (byte[]) ids.get(1);
            byte[] kvalhwsn = (byte[]) ids.get(2);

            // First use: wrap a key under each available identifier and store it. This branch
            // returns null, so callers must handle a null result.
            if (null == kvalimei_t && null == kvalhwsn_t) {
                // Nothing stored yet: bind a key to the available identifiers
                CryptoEngine.getInstance().generateKey(null);

                if (null != kvalimei) {
                    kvalimei_t = CryptoEngine.getInstance().wrapKey(null, kvalimei);
                    settings.setIdentifierBlob(DeviceIdSource.IMEI, true);
                }

                // No MAC-wrapped copy is kept, so its flag is set false whenever a MAC is present.
                if (null != kvalmac)
                    settings.setIdentifierBlob(DeviceIdSource.MAC, false);

                if (null != kvalhwsn) {
                    kvalhwsn_t = CryptoEngine.getInstance().wrapKey(null, kvalhwsn);
                    settings.setIdentifierBlob(DeviceIdSource.HWSN, true);
                }

                // Slots 1 and 2 are always cleared, dropping any MAC or AltIMEI copies left in the
                // row.
                parms.set(0, kvalimei_t);
                parms.set(1, null);
                parms.set(2, null);
                parms.set(3, kvalhwsn_t);

                writeKeyRow(db, parms);

                return null;
            }

            // The IMEI-bound key is tried first
            if (null != kvalimei_t && null != kvalimei) {
                try {
                    kval = CryptoEngine.getInstance().unwrapKey(kvalimei_t, kvalimei);
                } catch (DecryptFailException dex) {
                    kval = null;
                }
            }

            // Fall back to the HWSN-bound key
            byte[] kvalfromhwsn = null;
            // HWSN is tried only when the IMEI step produced null; a failure here is final and
            // becomes DeviceIDInaccessibleException.
            if (null == kval && null != kvalhwsn_t && null != kvalhwsn) {
                try {
                    kvalfromhwsn = CryptoEngine.getInstance().unwrapKey(kvalhwsn_t, kvalhwsn);
                } catch (DecryptFailException dex) {
                    throw new DeviceIDInaccessibleException();
                }
            }

            // An empty array counts as no key. For example, if the IMEI unwrap returns zero bytes,
            // kval is non-null, so the HWSN step is skipped; kvalfromhwsn stays null, kval becomes
            // null, and the next check throws.
            if (null == kval || kval.length == 0) {
                if (null != kvalfromhwsn && kvalfromhwsn.length > 0)
                    kval = kvalfromhwsn;
                else
                    kval = null;
            }

            if (null == kval)
                throw new DeviceIDInaccessibleException("1001");

            // Bind the key to the HWSN if it is not bound yet
            if (null != kval && null == kvalhwsn_t && null != kvalhwsn) {
                // Adds the missing HWSN copy, so a key recovered through IMEI alone gains a second
                // binding for later runs.
                kvalhwsn_t = CryptoEngine.getInstance().wrapKey(kval, kvalhwsn);
                settings.setIdentifierBlob(DeviceIdSource.HWSN, true);
            }

            parms.set(0, kvalimei_t);
            parms.set(1, null);
            parms.set(2, null);
            parms.set(3, kvalhwsn_t);

            // The row is rewritten even when neither slot changed.
            writeKeyRow(db, parms);

            // The plain key is returned unwiped; only the wrapped buffers are wiped below, so the
            // caller owns the returned array.
            retBytes = kval;
        } catch (EncryptFailException e) {
            throw new DecryptFailException();
        } catch (DeviceIDInaccessibleException e) {
            throw new DecryptFailException(e.getMessage());
        } catch (DatabaseException e) {
            throw new DecryptFailException();
        } finally {
            // Runs after the row has been written, so wiping these arrays does not affect the
            // stored values; a wipe failure becomes DecryptFailException.
            try {
                if (null != kvalimei_t)
                    SecureBuffer.wipe(kvalimei_t);

                if (null != kvalhwsn_t)
                    SecureBuffer.wipe(kvalhwsn_t);
            } catch (EncryptFailException e) {
                throw new DecryptFailException();
            }
        }

        return retBytes; 
    }

    /**
     * Tries every stored wrapped copy against every current identifier plus one extended
     * identifier, stopping at an IMEI match. It then adds a missing HWSN binding, clears the MAC
     * and AltIMEI flags and slots, and rewrites the row. Encryption, parameter and database
     * failures end the method silently; only all-null identifiers raise
     * DeviceIDInaccessibleException.
     */
    void reconcileIds(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte []  kval, kvalimei_t,kvalmac_t,kvalaltimei_t,kvalhwsn_t;
        kval=
        kvalimei_t=
        kvalmac_t=
        kvalaltimei_t=
        kvalhwsn_t = null;

        try {
            Vector parms = readKeyRow(db);

            kvalimei_t = (byte[]) parms.get(0);
            kvalmac_t = (byte[]) parms.get(1);
            kvalaltimei_t = (byte[]) parms.get(2);
            kvalhwsn_t = (byte[]) parms.get(3);

            Vector ids = CryptoEngine.getInstance().getDeviceIds();

            byte[] kvalimei = (byte[]) ids.get(0);
            byte[] kvalmac = (byte[]) ids.get(1);
            byte[] kvalhwsn = (byte[]) ids.get(2);

            // The extended identifier is index 1 of getExtendedDeviceIds and becomes a fourth
            // unwrap candidate.
            byte[] kvalextid = (byte[]) CryptoEngine.getInstance().getExtendedDeviceIds().get(1);

            // If all device identifiers are null then give up
            if (null == kvalimei
                    && null == kvalmac
                    && null == kvalhwsn
                    && null == kvalextid)
                throw new DeviceIDInaccessibleException();

            // Appending to the vector from getDeviceIds makes the inner loop try the extended
            // identifier last.
            ids.add(kvalextid);

            // Try every stored wrapped key against every current
            // device identifier; stop once the IMEI unwraps one
            Iterator kt = parms.iterator();
            // Labelled so that an IMEI match leaves both loops at once.
            search:
            while (kt.hasNext()) {
                byte[] t = (byte[]) kt.next();
                if (null == t) continue;

                Iterator ct = ids.iterator();
                while (ct.hasNext()) {
                    byte[] cid = (byte[]) ct.next();
                    if (null == cid)
                        continue;

                    try {
                        // Each successful unwrap overwrites kval. Without an IMEI match, kval
                        // keeps the last success; for example, a slot 3 copy that unwraps under
                        // the current HWSN leaves that key in kval after the loops end.
                        kval = CryptoEngine.getInstance().unwrapKey(t, cid);
                    } catch (DecryptFailException defe) {
                        continue;
                    }

                    // The matching wrapped copy, from whichever slot, becomes the IMEI slot value.
                    // Copying it keeps it a separate array from the parms entry, so the wipes in
                    // finally act on distinct buffers.
                    if (Arrays.equals(cid, kvalimei)) {
                        kvalimei_t = Arrays.copyOf(t, t.length);
                        break search;
                    }
                }
            }

            // Bind the unwrapped key to the HWSN if it is not bound yet
            if (null != kval && null == kvalhwsn_t && null != kvalhwsn) {
                // The same kval found by the search is wrapped under HWSN, so both stored slots
                // hold the one recovered key.
                kvalhwsn_t = CryptoEngine.getInstance().wrapKey(kval, kvalhwsn);
                settings.setIdentifierBlob(DeviceIdSource.HWSN, true);
            }

            // MAC and alternate identifier bindings are no longer kept
            settings.setIdentifierBlob(DeviceIdSource.MAC, false);
            settings.setIdentifierBlob(DeviceIdSource.AltIMEI, false);

            // Slot 0 keeps the value read from the row unless an IMEI match replaced it.
            parms.set(0, kvalimei_t);
            parms.set(1, null);
            parms.set(2, null);
            parms.set(3, kvalhwsn_t);

            writeKeyRow(db, parms);
        } catch (EncryptFailException e) {
            return;
        } catch (InvalidParameterException e) {
            return;
        } catch (DatabaseException e) {
            return;
        } finally {
            // Wipes the recovered key and all wrapped buffers; wipe errors are ignored so the
            // method still returns normally.
            try {
                if (null != kval)
                    SecureBuffer.wipe(kval);

                if (null != kvalimei_t)
                    SecureBuffer.wipe(kvalimei_t);

                if (null != kvalmac_t)
                    SecureBuffer.wipe(kvalmac_t);

                if (null != kvalaltimei_t)
                    SecureBuffer.wipe(kvalaltimei_t);

                if (null != kvalhwsn_t)
                    SecureBuffer.wipe(kvalhwsn_t);
            } catch (SecurIDLibException e) {
            }
        }
    }

    /**
     * Acts only when both the IMEI and HWSN slots are empty: it generates a key, wraps it under
     * the available identifiers and stores the row. Existing bindings are left untouched.
     * Parameter, database and encryption failures are swallowed, so only missing identifiers are
     * reported.
     */
    void fillMissingIds(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        // generateKey fills this 16-byte buffer, which is then wrapped under each identifier.
        byte[] kval = new byte[16];
        byte[] kvalimei_t = null;
        byte[] kvalhwsn_t = null;

        try {
            Vector parms = readKeyRow(db);

            kvalimei_t = (byte[]) parms.get(0);
            kvalhwsn_t = (byte[]) parms.get(3);

            if ((null == kvalimei_t) && (null == kvalhwsn_t)) {
                Vector ids = CryptoEngine.getInstance().getDeviceIds();

                if (null == ids || ids.size() < 3)
                    throw new DeviceIDInaccessibleException();

                byte[] kvalimei = (byte[]) ids.get(0);
                byte[] kvalmac = (byte[]) ids.get(1);
                byte[] kvalhwsn = (byte[]) ids.get(2);

                // At least one of the three identifiers must exist; a MAC alone passes this check
                // but produces no wrapped copy, only a false flag.
                if (null == kvalimei
                        && null == kvalmac
                        && null == kvalhwsn)
                    throw new DeviceIDInaccessibleException();

                // generate a new key and bind it to the available identifiers
                CryptoEngine.getInstance().generateKey(kval);

                if (null != kvalimei) {
                    kvalimei_t = CryptoEngine.getInstance().wrapKey(kval, kvalimei);
                    settings.setIdentifierBlob(DeviceIdSource.IMEI, true);
                }

                if (null != kvalmac)
                    settings.setIdentifierBlob(DeviceIdSource.MAC, false);

                if (null != kvalhwsn) {
                    kvalhwsn_t = CryptoEngine.getInstance().wrapKey(kval, kvalhwsn);
                    settings.setIdentifierBlob(DeviceIdSource.HWSN, true);
                }

                // As in the other writers, slots 1 and 2 are cleared and only the IMEI and HWSN
                // copies are stored.
                parms.set(0, kvalimei_t);
                parms.set(1, null);
                parms.set(2, null);
                parms.set(3, kvalhwsn_t);

                writeKeyRow(db, parms);
            }
        } catch (InvalidParameterException e) {
        } catch (DatabaseException e) {
        } catch (EncryptFailException e) {
        } finally {
            try {
                // The wrapped buffers are wiped only after writeKeyRow has stored them.
                if (null != kvalimei_t)
                    SecureBuffer.wipe(kvalimei_t);

                if (null != kvalhwsn_t)
                    SecureBuffer.wipe(kvalhwsn_t);
            } catch (SecurIDLibException e) {
            }
        }
    }

    /**
     * Recovers the key through resolveKey, then rewraps it under the current HWSN and IMEI and
     * rewrites the row. DecryptFailException from resolveKey is swallowed like the others. When
     * resolveKey returns null on a fresh row, no rewrap happens and the row is written back as it
     * was read.
     */
    void initialize(Context cx, SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte []  kval, kvalimei_t, kvalhwsn_t;
        kval=
        kvalimei_t=
        kvalhwsn_t = null;

        try {
            kval = resolveKey(db);

            // The row is read again because resolveKey may have rewritten it and has wiped its own
            // copies of the wrapped blobs.
            Vector parms = readKeyRow(db);

            kvalimei_t = (byte[]) parms.get(0);
            kvalhwsn_t = (byte[]) parms.get(3);

            // Set before the identifier check, so the algorithm name is stored even when the
            // method later throws.
            AppSettingsStore.getInstance(cx).setBiometricKeyAlg("PBKDF");

            Vector ids = CryptoEngine.getInstance().getDeviceIds();

            byte[] kvalimei = (byte[]) ids.get(0);
            byte[] kvalhwsn = (byte[]) ids.get(2);

            // Both identifiers missing is the only failure reported to the caller.
            if (null == kvalimei && null == kvalhwsn)
                throw new DeviceIDInaccessibleException();

            // Re-bind the key to the current identifiers
            if (null != kval && null != kvalhwsn)
                kvalhwsn_t = CryptoEngine.getInstance().wrapKey(kval, kvalhwsn);

            // The HWSN rewrap above leaves settings unchanged, while this IMEI rewrap also sets
            // the IMEI flag.
            if (null != kval && null != kvalimei) {
                kvalimei_t = CryptoEngine.getInstance().wrapKey(kval, kvalimei);
                settings.setIdentifierBlob(DeviceIdSource.IMEI, true);
            }

            parms.set(0, kvalimei_t);
            parms.set(1, null);
            parms.set(2, null);
            parms.set(3, kvalhwsn_t);
            writeKeyRow(db, parms);
        } catch (InvalidParameterException e) {
        } catch (DatabaseException e) {
        } catch (EncryptFailException e) {
        } catch (DecryptFailException e) {
        } finally {
            // Wipes the recovered key and both wrapped buffers after the write; wipe errors are
            // ignored.
            try {
                if (null != kval)
                    SecureBuffer.wipe(kval);

                if (null != kvalimei_t)
                    SecureBuffer.wipe(kvalimei_t);

                if (null != kvalhwsn_t)
                    SecureBuffer.wipe(kvalhwsn_t);
            } catch (SecurIDLibException e) {
            }
        }
    }
}
