package net.jalnero.junos.pulse.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.JunosLog;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The VPN profile store (Room database "obralix", reached through AppDatabaseProvider as the
 * profile manager's JunosDbAdapter reaches it): profiles written in one run are what the next run
 * reads, and a database from an older version is migrated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnProfileStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the provider has no open database yet. */
    @Before
    public void newProcess() throws Exception {
        Field instance = AppDatabaseProvider.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        AppDatabaseImpl open = (AppDatabaseImpl) instance.get(null);
        if (open != null) {
            open.close();
        }
        instance.set(null, null);
    }

    private static Profile2 profile(String name, String url, int trigger) {
        Profile2 p = new Profile2();
        p.setName(name);
        p.setUrl(url);
        p.setUsername("alice");
        p.setType(trigger);
        return p;
    }

    @Test
    public void profilesCreatedUpdatedAndDeletedAreWhatTheNextStartSees() throws Exception {
        RecordDao dao = AppDatabaseProvider.getDatabase(app).profileDao();
        long office = dao.insert(profile("Office", "https://vpn.example.net", 0));
        long lab = dao.insert(profile("Lab", "https://lab.example.net", 2));
        Profile2 stored = dao.getByName("Office").get(0);
        stored.setUrl("https://vpn2.example.net");
        stored.setIdleTimeout(30);
        assertEquals(1, dao.update(stored));
        assertEquals(1, dao.deleteById(lab));
        assertEquals(0, dao.deleteById(lab));

        newProcess();
        List<Profile2> all = AppDatabaseProvider.getDatabase(app).profileDao().getAll();
        assertEquals(1, all.size());
        assertEquals(office, (long) all.get(0).getId());
        assertEquals("https://vpn2.example.net", all.get(0).getUrl());
        assertEquals(30, (int) all.get(0).getIdleTimeout());
        assertNull(AppDatabaseProvider.getDatabase(app).profileDao().getById(lab));
    }

    @Test
    public void upgradeFromVersion13SplitsAConnectionSetUrl() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("obralix"), null);
        old.execSQL("CREATE TABLE `logs` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_length` TEXT NOT NULL, `field_number` TEXT NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `log_level` TEXT NOT NULL, `user` TEXT NOT NULL, `process_name` TEXT NOT NULL, `module_name` TEXT NOT NULL, `process_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `message` TEXT NOT NULL, `millis` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `history` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `link_name` TEXT NOT NULL, `link_url` TEXT NOT NULL, `connection_url` TEXT NOT NULL, `user_name` TEXT, `date` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_url` TEXT NOT NULL, `profile_username` TEXT, `profile_cert_path` TEXT, `profile_key_path` TEXT, `profile_realm` TEXT, `profile_cert_alias` TEXT, `profile_uuid` TEXT, `profile_name` TEXT NOT NULL, `profile_role` TEXT, `profile_mdm` INTEGER NOT NULL, `profile_hash` TEXT, `third_party_pkg_name` TEXT, `profile_type` INTEGER NOT NULL, `profile_idle_timeout` INTEGER, `profile_connection_set` TEXT)");
        old.execSQL("INSERT INTO profiles (profile_url, profile_name, profile_mdm, profile_type) VALUES (?, ?, 0, 0)",
                new Object[] {"gw1.example.org|not a host|http://gw2.example.org", "Set"});
        old.execSQL("INSERT INTO profiles (profile_url, profile_name, profile_mdm, profile_type) VALUES (?, ?, 0, 0)",
                new Object[] {"https://single.example.org", "Single"});
        old.setVersion(13);
        old.close();

        RecordDao dao = AppDatabaseProvider.getDatabase(app).profileDao();
        Profile2 set = dao.getByName("Set").get(0);
        assertEquals("https://gw1.example.org", set.getUrl());
        assertEquals("https://gw1.example.org|https://gw2.example.org", set.getConnectionSet());
        Profile2 single = dao.getByName("Single").get(0);
        assertEquals("https://single.example.org", single.getUrl());
        assertNull(single.getConnectionSet());
    }

    /** The history and log tables as JunosDbAdapter writes them (link history screens, event log). */
    @Test
    public void historyLinksAndEventLogsGoThroughTheSameDatabase() {
        JunosDbAdapter db = new JunosDbAdapter(app);
        ViewHolderInfo link = new ViewHolderInfo("Wiki", "https://wiki.intra/start");
        link.setLastAccess(1700000000000L);
        db.addLinkToHistory(link, "gw.example.org", "alice");
        link.setLinkURL("https://wiki.intra/moved");
        db.updateHistory(link, "gw2.example.org", "bob");
        HistoryEntity row = AppDatabaseProvider.getDatabase(app).historyDao().getHistoryByID(link.getLinkId());
        assertEquals("https://wiki.intra/moved", row.getLink_url());
        assertEquals("gw2.example.org", row.getConnection_url());
        assertEquals("bob", row.getUser_name());

        JunosLog log = new JunosLog(app);
        log.fillLog("tunnel up", JunosLog.USER_LOG, app);
        db.createLog(log);
        log.fillLog("handshake failed", JunosLog.EXCEPTION_LOG, app);
        db.createLog(log);
        try (Cursor errors = db.fetchTypeLogs("ERROR"); Cursor all = db.fetchTypeLogs(null)) {
            assertEquals(2, all.getCount());
            assertEquals(1, errors.getCount());
            errors.moveToFirst();
            assertEquals("handshake failed", errors.getString(errors.getColumnIndexOrThrow("message")));
            assertEquals("system", errors.getString(errors.getColumnIndexOrThrow("user")));
        }
        assertEquals(true, db.deleteAllLogs());
    }
}
