package net.obralix.pws.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.obralix.navigation.PageRouter;
import net.obralix.pws.R;

/**
 * Base of the screens that host the pages (PSActivity, PSSubActivity): a title row with an
 * optional details button, and a container the page fragments are shown in. Fragments that open
 * a further fragment (settings entries, token lists) push it onto the back stack here.
 */
public abstract class PSBaseActivity extends AppCompatActivity
        implements BaseFragment.IBaseFragmentListener, TitledFragment.FragmentListener {

    /** Shown by pages that offer a details view (VPN status), hidden otherwise. */
    public View detailsButton;
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here provides the title, error and container views. Subclasses therefore
        // call super.onCreate before using them.
        setContentView(R.layout.ps_activity);
        mTitleView = findViewById(R.id.ps_screen_title);
        detailsButton = findViewById(R.id.ps_details_button);
    }

    public void setScreenTitle(String title) {
        // A null title leaves the current title in place.
        if (title != null) {
            mTitleView.setText(title);
            setTitle(title);
        }
    }

    public void initTitle(String title) {
        setScreenTitle(title);
    }

    public String getScreenTitle() {
        return mTitleView.getText().toString();
    }

    /**
     * Shows the page mapped to the id (PageRouter), or the error text when nothing can be shown.
     * Returns false when the id has no page.
     */
    protected boolean showRoutePage(int pageId, Class fragmentClass) {
        TextView error = findViewById(R.id.ps_page_error);
        if (fragmentClass == null) {
            // An error_str extra in the intent replaces the default error text.
            String text = getIntent().getStringExtra("error_str");
            error.setText(text != null ? text : "No page mapped to menu-id: " + PageRouter.getResourceName(this, pageId));
            error.setVisibility(View.VISIBLE);
            return false;
        }
        error.setVisibility(View.GONE);
        Fragment page = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ps_page_container, page, String.valueOf(pageId))
                .commitNow();
        return true;
    }

    public Fragment getCurrentPage() {
        return getSupportFragmentManager().findFragmentById(R.id.ps_page_container);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Added to the back stack, so back returns to the page it came from. Unlike showRoutePage,
        // the commit runs later.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ps_page_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentSelected(Fragment fragment) {
        showFragment(fragment);
    }
}
