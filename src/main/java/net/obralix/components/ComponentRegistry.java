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

/**
 * Hands out one lazily built instance of each service, so every caller shares the same objects.
 * None of the getters lock, so the first call to each must not race with another thread.
 */
public class ComponentRegistry {

	private static ComponentRegistry instance;

	private final Context context;

	private DefaultConnectionSetter configService;
	private ConnectionResolver ztaService;
	private ConnectionListBuilder sdpService;
	private LogServiceImpl profileManager;
	private LogLevelStore connectionService;
	private ConnectionCreator enrollmentService;
	private JunosDbAdapter dbAdapter;
	
	public static String getString2(int resourceId, Object... args) {
		return JunosApplication.getApplication().getResources().getString(resourceId, args);
	}
	/**
	 * The instance is created on first use and never cleared. The check is unsynchronized, so two
	 * threads calling this at once could each build one.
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
	 * Unlike the getters, this returns a new store on every call, so each service gets its own
	 * store instance.
	 */
	public ConnectionProfileStore createDataSource() { 
		return new ConnectionProfileStoreImpl(); 
	}
	private ApplicableActionsSource createRepository() {
		return new ConnectionsApplicableActions();
	}
	private UrlValidator createUploader() {
		return new WebUrlValidator();
	}

	public DefaultConnectionSetter getConfigService() {
		if(configService == null ) {
			configService  = new DefaultConnectionSetter(this.createDataSource());
		}
		return configService;
	}

	public ConnectionResolver getZtaService() {
		if(ztaService == null ) {
			ztaService  = new ConnectionResolver(this.createDataSource(), this.createRepository());
		}
		return ztaService;
	}

	public ConnectionListBuilder getSdpService() {
		if(sdpService == null ) {
			// Calls getZtaService() rather than building a new ConnectionResolver, so the list
			// builder and direct callers share one resolver.
			sdpService  = new ConnectionListBuilder(this.createDataSource(), this.getZtaService());
		}
		return sdpService;
	}

	public JunosDbAdapter getDbAdapter() { 
		if(dbAdapter == null) {
			dbAdapter = new JunosDbAdapter(this.context);
		}
		return dbAdapter;
	}

    public LogService getProfileManager() {
        if(profileManager == null) {
            // Goes through the getters so the log service shares the cached level store and
            // database adapter instead of getting copies.
            profileManager = new LogServiceImpl(this.context, this.getConnectionService(), this.getDbAdapter());
        }
        return profileManager;
    }

	public LogLevelStore getConnectionService() { 
		if(connectionService == null) {
			connectionService = new LogLevelStore(this.context);
		}
		return connectionService;
	}
	public ConnectionCreator getEnrollmentService() {
		if(enrollmentService == null ) {
			enrollmentService = new ConnectionCreator(createUploader(), this.createDataSource());
		}
		return enrollmentService;
	}

}
