/*
 * Stores encrypted tokens in the tokens table of a SQLite database and implements load, list,
 * save, remove and update for TokenStore. Each public operation locks the class object and gets a
 * writable database from the shared TokenDatabase helper. It then runs one query or change and
 * closes the cursor and helper in a finally block. TokenRowMapper converts between rows and
 * EncryptedToken, encrypting and hashing on write and decrypting and verifying on read, keyed by
 * the DeviceBinder created here. Serial arguments must be 1 to 12 ASCII digits, and SQLException
 * is rethrown as DatabaseException.
 */
package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

public class SqliteTokenStorage implements TokenStore
{
    /**
     * Shared helper from TokenDatabase.getInstance; it is closed at the end of every operation,
     * and the next operation asks it for a writable database again.
     */
    private TokenDatabase dbHelper;
    /**
     * The database and cursor are instance fields reused by every operation; the class-wide lock
     * keeps operations from overlapping, even across instances.
     */
    private SQLiteDatabase database;
    private DeviceBinder keyProvider;
    private TokenRowMapper rowMapper;
    /**
     * Cursor of the read in progress, released by closeCursor.
     */
    private Cursor cursor;

    public SqliteTokenStorage(Context context) throws InvalidParameterException
    {
        if (context == null)
        {
            throw new InvalidParameterException();
        }

        dbHelper = TokenDatabase.getInstance(context);
        keyProvider = new DeviceBinder(context);
        rowMapper = new TokenRowMapper(context, keyProvider);
        cursor = null;
        // Set before the first getWritableDatabase call, so the helper already holds the binder
        // when the database is opened.
        dbHelper.setDeviceBinder(keyProvider);

        // Opens the database, creating it if needed
        dbHelper.getWritableDatabase();
    }

    /**
     * Closes the cursor only if it is still open and then clears the field, so a second call, or a
     * call with no cursor, does nothing.
     */
    private void closeCursor()
    {
        if (cursor != null)
        {
            if (cursor.isClosed() == false)
            {
                cursor.close();
            }
            cursor = null;
        }
    }

    /**
     * True when every byte of the default-charset encoding lies in ASCII '0' to '9'. Non-ASCII
     * characters encode to bytes outside that range and fail. For example 00123 passes, and 12a3
     * stops at a. An empty string returns true, so callers check the length first.
     */
    private boolean isNumeric(String runtime)
    {
        byte[] chars = runtime.getBytes();
        boolean result = false;

        result = true;
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] < (byte)0x30 || chars[i] > (byte)0x39)
            {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public EncryptedToken load(Object serialNumber) throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException
    {
        EncryptedToken token = null;

        // The lock is on the class object, so every instance shares it.
        synchronized (SqliteTokenStorage.class)
        {
            // The serial's string form must be 1 to 12 digits. A 13-digit value or a sign
            // character throws InvalidParameterException before the database is touched.
            if (serialNumber == null || serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || isNumeric(serialNumber.toString()) == false)
            {
                throw new InvalidParameterException();
            }

            try
            {
                if (dbHelper == null)
                {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null)
                {
                    throw new DatabaseException();
                }

                // Returns a Cursor over all rows matching serialNumber
                String dbSelection = TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] dbSelectionArgs = { serialNumber.toString() };
                // A null projection returns all columns, which TokenRowMapper reads by their
                // TokenColumn positions.
                cursor = database.query("tokens", null, dbSelection, dbSelectionArgs, null, null, null);

                if (cursor == null)
                {
                    throw new DatabaseException();
                }

                if (cursor.getCount() == 0)
                {
                    throw new TokenNotFoundException();
                }

                // When several rows share the serial, only the first is read.
                cursor.moveToFirst();

                // Decrypts the seed and checks the stored hash; a mismatch surfaces from here as
                // DecryptFailException.
                token = rowMapper.readCurrentToken(cursor);
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                // Runs on success and on every exception, so no cursor or open helper outlives the
                // call.
                closeCursor();
                if (dbHelper != null)
                {
                    dbHelper.close();
                }
            }
        }

        return token;
    }

    @Override
    public Enumeration listAll() throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        synchronized (SqliteTokenStorage.class)
        {
            Vector tokenList = new Vector();
            try
            {
                if (dbHelper == null)
                {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null)
                {
                    throw new DatabaseException();
                }

                cursor = database.query("tokens", null, null, null, null, null, null);

                if (cursor == null)
                {
                    throw new DatabaseException();
                }
                // readAllTokens rejects an empty cursor, so an empty table skips it and the method
                // returns an empty enumeration.
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    tokenList = rowMapper.readAllTokens(cursor);
                }
                else
                {
                    tokenList.clear();
                }
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                closeCursor();
                if (dbHelper != null)
                {
                    dbHelper.close();
                }
            }

            // Keep the metadata, then destroy the token secrets
            Vector metaDataList = new Vector();
            metaDataList.clear();

            // Metadata is gathered in a full pass before any secret is destroyed, and callers
            // receive these metadata objects rather than the tokens.
            for (int i = 0; i < tokenList.size(); i++)
            {
                EncryptedToken token = (EncryptedToken)tokenList.elementAt(i);
                metaDataList.addElement(token.getMetadata());
            }

            for (int i = 0; i < tokenList.size(); i++)
            {
                EncryptedToken token = (EncryptedToken)tokenList.elementAt(i);
                // Every decrypted seed is destroyed after the database is closed and before
                // returning.
                token.getSecret().destroy();
            }

            tokenList.clear();

            return metaDataList.elements();
        }
    }

    @Override
    public void save(EncryptedToken token) throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        synchronized (SqliteTokenStorage.class)
        {
            if (token == null)
            {
                throw new InvalidParameterException();
            }

            try
            {
                if (dbHelper == null)
                {
                    throw new DatabaseException();
                }

                // key-value pairs
                ContentValues values = new ContentValues();
                // Encryption and hashing happen here, before the database is opened; a crypto
                // failure throws without opening it.
                rowMapper.toContentValues(token, values);

                database = dbHelper.getWritableDatabase();
                if (database == null)
                {
                    throw new DatabaseException();
                }

                // insert signals failure by returning -1 rather than throwing, so that case is
                // also mapped to DatabaseException.
                long dbRetVal = database.insert("tokens", null, values);

                if (-1 == dbRetVal)
                {
                    throw new DatabaseException();
                }
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                if (dbHelper != null)
                {
                    dbHelper.close();
                }
            }
        }
    }

    @Override
    public void remove(Object serialNumber) throws DatabaseException, InvalidParameterException, TokenNotFoundException
    {
        synchronized (SqliteTokenStorage.class)
        {
            if (serialNumber == null || serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || isNumeric(serialNumber.toString()) == false)
            {
                throw new InvalidParameterException();
            }

            try
            {
                if (dbHelper == null)
                {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null)
                {
                    throw new DatabaseException();
                }

                String dbWhereClause = TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] dbWhereArgs = { serialNumber.toString() };

                // delete returns the number of removed rows; zero means no row had that serial,
                // and every matching row is removed.
                if (database.delete("tokens", dbWhereClause, dbWhereArgs) == 0)
                {
                    throw new TokenNotFoundException();
                }
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                if (dbHelper != null)
                {
                    dbHelper.close();
                }
            }
        }
    }

    @Override
    public void update(Object serialNumber, EncryptedToken token) throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException
    {
        synchronized (SqliteTokenStorage.class)
        {
            if (token == null || serialNumber == null || serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || isNumeric(serialNumber.toString()) == false)
            {
                throw new InvalidParameterException();
            }

            try
            {
                if (dbHelper == null)
                {
                    throw new DatabaseException();
                }

                // key-value pairs
                ContentValues values = new ContentValues();
                // The new values include the token's own serial, so the row's serial column is
                // overwritten with it even if it differs from the lookup argument.
                rowMapper.toContentValues(token, values);
                database = dbHelper.getWritableDatabase();

                if (database == null)
                {
                    throw new DatabaseException();
                }

                String dbWhereClause = TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] dbWhereArgs = { serialNumber.toString() };

                // update returns the number of matched rows; zero becomes TokenNotFoundException,
                // and every row with that serial is rewritten.
                if (database.update("tokens", values, dbWhereClause, dbWhereArgs) == 0)
                {
                    throw new TokenNotFoundException();
                }
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                if (dbHelper != null)
                {
                    dbHelper.close();
                }
            }
        }
    }
}
