/*
 * Builds the app's connection, logging and database helpers on first request and caches one
 * instance of each, so later getters return the same object. getInstance keeps one process-wide
 * registry. The constructor is public, so a registry built directly keeps its own separate caches.
 * Profile stores, action sources and URL validators are not cached: a new one is made on every
 * call, so each cached helper gets its own store object. Getters build on each other, so the first
 * call to one getter may construct several helpers.
 */
package net.obralix.components;

import android.content.Context;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.obralix.infra.LogLevelStore;
import net.obralix.connection.ConnectionCreator;
import net.obralix.connection.ConnectionListBuilder;
import net.obralix.connection.ConnectionResolver;
import net.obralix.connection.DefaultConnectionSetter;
import net.obralix.react.actions.ApplicableActionsSource;
import net.obralix.react.actions.ConnectionsApplicableActions;
import net.obralix.react.profiles.ConnectionProfileStore;
import net.obralix.react.profiles.ConnectionProfileStoreImpl;
import net.obralix.react.validation.UrlValidator;
import net.obralix.react.validation.WebUrlValidator;
import net.obralix.logging.LogService;
import net.obralix.logging.LogServiceImpl;

public class ComponentRegistry {

	/**
	 * Stays null until the first getInstance call creates the registry.
	 */
	private static ComponentRegistry instance;

	/**
	 * The application context, read once at construction and passed to the database adapter, the
	 * log level store and the log service.
	 */
	private final Context context;

	private DefaultConnectionSetter defaultConnectionSetter;
	private ConnectionResolver connectionResolver;
	private ConnectionListBuilder connectionListBuilder;
	private LogServiceImpl logService;
	private LogLevelStore logLevelStore;
	private ConnectionCreator connectionCreator;
	private JunosDbAdapter dbAdapter;
	
	/**
	 * Formats a string resource with the given arguments through the application's resources, so
	 * callers need no Context of their own.
	 */
	public static String getString(int resourceId, Object... args) {
		return JunosApplication.getApplication().getResources().getString(resourceId, args);
	}
	/**
	 * Creates the registry on the first call and returns that same object on every later call.
	 */
	public static ComponentRegistry getInstance() {
		if(instance == null ) {
			instance = new ComponentRegistry();
		}
		return instance;
	}

	public ComponentRegistry() { 
		this.context = JunosApplication.getApplication();
	}


	/**
	 * Returns a new store on every call; each cached getter below calls this once, when it first
	 * builds its helper.
	 */
	public ConnectionProfileStore createConnectionProfileStore() { 
		return new ConnectionProfileStoreImpl(); 
	}
	private ApplicableActionsSource createApplicableActionsSource() {
		return new ConnectionsApplicableActions();
	}
	private UrlValidator createUrlValidator() {
		return new WebUrlValidator();
	}

	/**
	 * Built once with its own profile store, then reused.
	 */
	public DefaultConnectionSetter getDefaultConnectionSetter() {
		if(defaultConnectionSetter == null ) {
			defaultConnectionSetter  = new DefaultConnectionSetter(this.createConnectionProfileStore());
		}
		return defaultConnectionSetter;
	}

	/**
	 * Built once from a new profile store and a new applicable-actions source; the list builder
	 * also reuses this resolver.
	 */
	public ConnectionResolver getConnectionResolver() {
		if(connectionResolver == null ) {
			connectionResolver  = new ConnectionResolver(this.createConnectionProfileStore(), this.createApplicableActionsSource());
		}
		return connectionResolver;
	}

	public ConnectionListBuilder getConnectionListBuilder() {
		if(connectionListBuilder == null ) {
			// Calls getConnectionResolver() rather than building a new ConnectionResolver, so the list
			// builder and direct callers share one resolver.
			connectionListBuilder  = new ConnectionListBuilder(this.createConnectionProfileStore(), this.getConnectionResolver());
		}
		return connectionListBuilder;
	}

	/**
	 * One adapter over the application context, shared with the log service.
	 */
	public JunosDbAdapter getDbAdapter() { 
		if(dbAdapter == null) {
			dbAdapter = new JunosDbAdapter(this.context);
		}
		return dbAdapter;
	}

    /**
     * On the first call, also builds the log level store and the database adapter if they do not
     * exist yet; later calls return the same service.
     */
    public LogService getLogService() {
        if(logService == null) {
            logService = new LogServiceImpl(this.context, this.getLogLevelStore(), this.getDbAdapter());
        }
        return logService;
    }

	public LogLevelStore getLogLevelStore() { 
		if(logLevelStore == null) {
			logLevelStore = new LogLevelStore(this.context);
		}
		return logLevelStore;
	}
	/**
	 * Built once from a web URL validator and its own new profile store.
	 */
	public ConnectionCreator getConnectionCreator() {
		if(connectionCreator == null ) {
			connectionCreator = new ConnectionCreator(createUrlValidator(), this.createConnectionProfileStore());
		}
		return connectionCreator;
	}

}
