/*
 * Lets the user pick a log level with radio buttons and saves the choice. onCreateView checks the
 * button that matches the stored level. onResume then attaches the change listener, which writes
 * the chosen level to LogLevelStore and notifies the LogLevelListener given by setListener.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.obralix.infra.LogLevelStore;

public class LogLevelFragment extends TitledFragment {
    private LogLevelListener levelListener;
    private View rootView;

    /**
     * Callback for a saved level change; it is called after the store write.
     */
    public interface LogLevelListener {

        void onLogLevelChanged(LogLevelStore.LogLevel newLevel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached here, after onCreateView has preset the checked button, so the
        // preset neither writes the store nor fires the listener.
        final LogLevelStore store = new LogLevelStore(getContext());
        RadioGroup group = rootView.findViewById(R.id.radio_group);

        group.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        LogLevelStore.LogLevel level;
                        // Mapping: Low gives LOW, Error gives HIGH, and Debug or any other id
                        // gives MEDIUM.
                        switch (checkedId) {
                            case R.id.radioLow:
                                level = LogLevelStore.LogLevel.LOW;
                                break;
                            case R.id.radioError:
                                level = LogLevelStore.LogLevel.HIGH;
                                break;
                            case R.id.radioDebug:
                                level = LogLevelStore.LogLevel.MEDIUM;
                                break;
                            default:
                                level = LogLevelStore.LogLevel.MEDIUM;
                                break;
                        }
                        store.setLevel(level);
                        // The level is saved either way; the listener is notified only if one was set.
                        if (levelListener != null) {
                            levelListener.onLogLevelChanged(level);
                        }
                    }
                }
        );

    }

    @Override
    protected String getTitle() {
        return getString(R.string.log_level_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_log_level, container, false);
        LogLevelStore store = new LogLevelStore(getContext());
        LogLevelStore.LogLevel level = store.getLevel();
        Context context = getContext();
        if (context != null) {
            // The stored level's ordinal indexes the array_log_level strings. That entry is
            // compared with the low and debug strings, and any other value checks the Error
            // button. With a null context no button is checked.
            String logLevels[] = context.getResources().getStringArray(R.array.array_log_level);
            String logLevel = logLevels[level.ordinal()];
            if (logLevel.equals(getString(R.string.low_log_level))) {
                ((RadioButton) rootView.findViewById(R.id.radioLow)).setChecked(true);
            } else if (logLevel.equals(getString(R.string.debug_log_level)))
                ((RadioButton) rootView.findViewById(R.id.radioDebug)).setChecked(true);
            else {
                ((RadioButton) rootView.findViewById(R.id.radioError)).setChecked(true);
            }
        }
        return rootView;
    }

    /**
     * Should be set before the fragment is shown. LogSettingsFragment passes itself so it can pop
     * this screen after a choice.
     */
    public void setListener(LogLevelListener listener) {
        levelListener = listener;
    }
}
