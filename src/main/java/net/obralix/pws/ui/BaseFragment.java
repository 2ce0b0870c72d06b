/*
 * Base fragment that, on every resume, passes its title to the hosting activity when that activity
 * is a PSBaseActivity. It also forwards runtime permission results to a PermissionPresenter that a
 * subclass may set.
 */
package net.obralix.pws.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obralix.infra.permission.PermissionPresenter;

public class BaseFragment extends Fragment {
    /**
     * Stays null unless a subclass assigns it; while null, permission results are ignored.
     */
    protected PermissionPresenter mPermissionPresenter;

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof PSBaseActivity) {
            ((PSBaseActivity) activity).initTitle(getTitle());
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strArr, @NonNull int[] iArr) {
        PermissionPresenter permissionPresenter = this.mPermissionPresenter;
        if (permissionPresenter != null) {
            permissionPresenter.handlePermissionsResult(i, strArr, iArr);
        }
    }

    /**
     * Subclasses override this to supply a title; the default null is passed to initTitle
     * unchanged.
     */
    protected String getTitle() {
        return null;
    }

    public interface IBaseFragmentListener {
        void showFragment(Fragment fragment);
    }
}
