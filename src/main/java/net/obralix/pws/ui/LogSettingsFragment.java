/*
 * Shows a log settings screen with two rows: log level and clear logs. The level row shows the
 * stored level's label and opens a LogLevelFragment through the host activity. When that screen
 * reports a change, this fragment pops it off the back stack and refreshes the label. The clear
 * row asks for confirmation in a dialog and then deletes logs on a worker thread. The host is
 * taken in onAttach and dropped in onDetach.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.obralix.infra.LogLevelStore;

public class LogSettingsFragment extends TitledFragment implements LogLevelFragment.LogLevelListener {

    /**
     * The attached activity when it implements FragmentListener, otherwise null; the level row
     * does nothing while it is null.
     */
    private TitledFragment.FragmentListener host;

    View rootView;

    private LogLevelFragment levelFragment;

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Refreshing on each resume keeps the label in step with the store after returning from
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLogLevel();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.log_settings_fragment_title);
    }

    /**
     * Reads the stored level and shows its array_log_level label. It also sends the level's
     * ordinal to the VPN service when a connection exists and is connected. It needs rootView, so
     * it only works after onCreateView; with a null context it does nothing.
     */
    public void refreshLogLevel() {
        LogLevelStore store = new LogLevelStore(getContext());
        LogLevelStore.LogLevel level = store.getLevel();
        Context context = getContext();
        if (context != null) {
            String logLevels[] = context.getResources().getStringArray(R.array.array_log_level);
            String logLevel = logLevels[level.ordinal()];
            LinkedLine logLevelLabel = rootView.findViewById(R.id.menuLogLevel);
            logLevelLabel.setSelectedText(logLevel);
            IJunosApplication app = JunosApplication.getApplication();
            VpnServiceConnection vpnConn = app.getVpnConn();
            if ((vpnConn != null) && (vpnConn.isVpnServiceConnected())) {
                vpnConn.setLoglevel(level.ordinal());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_log_settings, container, false);

        // Both rows are LinkedLine views from the inflated layout, and setAction attaches their
        // tap handlers.
        LinkedLine logLevelLabel = rootView.findViewById(R.id.menuLogLevel);
        logLevelLabel.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level screen is created once and reused on later taps, with this fragment as
                // its listener.
                if (levelFragment == null) {
                    levelFragment = new LogLevelFragment();
                    levelFragment.setListener((LogLevelFragment.LogLevelListener) LogSettingsFragment.this);
                }
                if (host != null) {
                    host.onFragmentSelected(levelFragment);
                }
            }
        });

        LinkedLine clearLogsLabel = rootView.findViewById(R.id.menuClearLogs);
        clearLogsLabel.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.basic_sigin_prompt_title))
                        .setMessage(getString(R.string.confirm_clear_logs_desc))
                        .setNegativeButton(
                                getString(R.string.cancel)
                                , new DialogInterface.OnClickListener() {
                                    // Cancel does nothing beyond closing the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                    }
                                })
                        .setPositiveButton(
                                getString(R.string.ok)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        Log.d("Request for Clear Logs");
                                        // The deletes run off the UI thread and clear app storage,
                                        // external storage and database logs, in that order. Any
                                        // exception stops the remaining steps and is only printed.
                                        Thread thread = new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // getContext() is read again inside the thread, so it can
                                                    // return null if the fragment detaches before the
                                                    // thread runs.
                                                    SMUtility.clearAppStorageLogs(getContext());
                                                    SMUtility.deleteExternalStorageLogs(getContext());
                                                    JunosDbAdapter dbAdapter = new JunosDbAdapter(getContext());
                                                    dbAdapter.open();
                                                    dbAdapter.deleteAllLogs();
                                                    dbAdapter.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        thread.start();
                                    }
                                });
                builder.create();
                builder.show();
            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // keep the attached activity as fragment selection listener if it implements it
        if (context instanceof TitledFragment.FragmentListener) {
            host = (TitledFragment.FragmentListener) context;
        }
    }

    /**
     * Called by LogLevelFragment after it saves a level; requireNonNull throws if the fragment has
     * no activity. Popping first returns to this screen, and then the label is refreshed from the
     * store.
     */
    @Override
    public void onLogLevelChanged(LogLevelStore.LogLevel newLevel) {
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
        refreshLogLevel();
    }
}
