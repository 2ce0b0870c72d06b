/*
 * Base fragment that, on resume, sets getTitle() as the screen title when the host is a
 * PSBaseActivity. It forwards permission results to listener when one is set. FragmentListener
 * lets a host show a fragment chosen by a child screen.
 */
package net.obralix.pws.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obralix.infra.permissions.PermissionRequester;

public class TitledFragment extends Fragment {
    protected PermissionRequester listener;

    public interface FragmentListener {
        /**
         * Notify listener that given fragment has been selected
         */
        void onFragmentSelected(Fragment fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity host = getActivity();
        if (host instanceof PSBaseActivity)
            ((PSBaseActivity) host).setScreenTitle(getTitle());
    }

    protected String getTitle() {
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener != null)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
