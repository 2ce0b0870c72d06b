package net.obralix.pws.ui;

import android.os.Bundle;

import net.obralix.navigation.PageRouter;

/**
 * Host of a single page opened on top of the main pages (settings, connections, apps,
 * bookmarks...): shows the page that PageRouter maps to the intent's page_id; back closes it.
 */
public class PSSubActivity extends PSBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The id is -1 when the extra is missing. With no route, no fragment is given and the
        // error text is shown.
        int pageId = getIntent().getIntExtra("page_id", -1);
        PageRouter.Route route = PageRouter.getRouteFromIntent(getIntent());
        showRoutePage(pageId, route == null ? null : route.fragmentClass);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this page, returning to the screen below it.
        finish();
        return true;
    }
}
