package com.rsa.securidlib.android.log;

import java.util.Date;

/**
 * Represents a securid log entry record from the db.
 */
public class AuditLogEntry {

    /**
     * Log level.
     */
    private int level;

    /**
     * Null when the row's CREATED_ON was null.
     */
    private Date createdOn;

    /**
     * Null when the stored message was null, which the column allows.
     */
    private String message;

    /**
     * @return the createdOn
     */
    public final Date getCreatedOn() {
	return createdOn;
    }

    /**
     * @return the level
     */
    public final int getLevel() {
	// Stays 0 when the row's level was null, which matches none of the AuditLog LEVEL constants.
	return level;
    }

    /**
     * @return the message
     */
    public final String getMessage() {
	return message;
    }

    /**
     * @param createdOn the createdOn to set
     */
    public final void setCreatedOn(Date createdOn) {
	this.createdOn = createdOn;
    }

    /**
     * @param level the level to set
     */
    public final void setLevel(int level) {
	this.level = level;
    }

    /**
     * @param message the message to set
     */
    public final void setMessage(String message) {
	this.message = message;
    }
}
