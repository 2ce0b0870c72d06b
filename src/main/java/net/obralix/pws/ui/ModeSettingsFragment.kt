/*
 * Lets the user pick a UI mode with three radio buttons and stores the choice through
 * UiModeManager. The current mode is checked when the view is built, but the change listener is
 * attached only in onResume, so that first check does not write a mode back; each later change is
 * saved, then reported to the optional ModeChangeListener.
 */
package net.obralix.pws.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import net.obralix.infra.UiModeManager
import net.obralix.pws.R

class ModeSettingsFragment : TitledFragment() {
    /*---------------------------------------------------------------------
            Interface for receiving mode changes.
    ----------------------------------------------------------------------*/
    interface ModeChangeListener {
        fun onSettingsChanged()
    }

    private lateinit var rootView: View
    private var listener: ModeChangeListener? = null

    override fun getTitle(): String {
        return getString(R.string.ui_mode_settings)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.mode_settings_fragment, container, false)
        // The lookup assumes getUiMode() is at least 70 and within the array's length; for
        // example, 72 reads index 2.
        if (context != null) {
            // Mode values start at 70, matching the first entry of the array
            val selectedMode = context?.resources?.getStringArray(R.array.pref_mode_array)
                ?.get(UiModeManager.getUiMode() - 70)
            if (selectedMode == getString(R.string.mode_start_simple)) {
                rootView.findViewById<RadioButton>(R.id.simple_mode_option)!!.isChecked = true
            } else if (selectedMode == getString(R.string.mode_advanced)) {
                rootView.findViewById<RadioButton>(R.id.advanced_mode_option)!!.isChecked = true
            } else {
                // Any other array entry, or a null lookup when resources are unavailable, checks
                // the auto option.
                rootView.findViewById<RadioButton>(R.id.auto_mode_option)!!.isChecked = true
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        rootView.findViewById<RadioGroup>(R.id.mode_group)!!
            .setOnCheckedChangeListener { radioGroup, checkedId ->
                handleModeChange(
                    radioGroup, checkedId
                )
            }
    }

    fun setListener(changeListener: ModeChangeListener?) {
        listener = changeListener
    }

    private fun handleModeChange(group: RadioGroup, checkedId: Int) {
        // Auto maps to 71, advanced to 72, and any other id, including the simple option, to 70.
        val mode: Int = when (checkedId) {
            R.id.auto_mode_option -> 71
            R.id.advanced_mode_option -> 72
            else -> 70
        }
        UiModeManager.setUiMode(mode)
        // Only mode 70 asks an activity-bound UiModeManager to check for a mode change;
        // requireActivity throws if the fragment is detached.
        if (mode == 70) {
            UiModeManager(requireActivity()).checkUiModeChange()
        }
        listener?.onSettingsChanged()
    }
}
