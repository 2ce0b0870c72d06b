/*
 * Shows bookmarks in two cards, one for the user's own and one for standard bookmarks, and
 * rebuilds both from the BookmarksAdapter whenever the adapter reports a data change. The adapter
 * is created in onCreate and the cards in onCreateView. The adapter's onResume and onPause calls
 * follow the fragment's lifecycle. Tapping a line passes that bookmark to the adapter's refreshDB
 * and then opens it in WebActivity.
 */
package net.obralix.pws.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.jalnero.junos.pulse.android.adapter.BookmarksAdapter;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.ClickableTextLine;
import net.obralix.pws.R;

public class BookmarksTabFragment extends Fragment {
    private BookmarksAdapter mBookmarksAdapter;
    private PSCardList mBookmarksCardList;
    private PSCard mMyBookmarksCard;
    private PSCard mStandardBookmarksCard;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initComponents();
    }

    /**
     * The observer is registered once, at creation. Each onChanged redraws both cards, and
     * renderPage uses the cards built in onCreateView, so a change reported before the view exists
     * would find them null.
     */
    private void initComponents() {
        this.mBookmarksAdapter = new BookmarksAdapter(getActivity());
        this.mBookmarksAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                BookmarksTabFragment.this.renderPage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_bookmarks, viewGroup, false);
        this.mBookmarksCardList = PSCardList.attach(view, R.id.bookmarks_cardlist);
        // Cards show in the order they are added: my bookmarks on top, standard bookmarks below.
        this.mMyBookmarksCard = this.mBookmarksCardList.addCard().setHeader(R.string.my_bookmarks);
        this.mStandardBookmarksCard = this.mBookmarksCardList.addCard().setHeader(R.string.standard_bookmarks);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter's own resume and pause hooks are called in step with the fragment's.
        this.mBookmarksAdapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mBookmarksAdapter.onPause();
    }

    /**
     * Captures the name and URL for one line's click. A null or empty URL does nothing beyond the
     * log line. Otherwise the pair goes to refreshDB before WebActivity starts, with the URL under
     * the extra key "URL".
     */
    private Runnable browseRunnable(final String linkName, final String linkUrl) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("opening link " + linkUrl);
                if (linkUrl != null && linkUrl.length() > 0) {
                    ViewHolderInfo viewHolderInfo = new ViewHolderInfo(linkName, linkUrl);
                    BookmarksTabFragment.this.mBookmarksAdapter.refreshDB(viewHolderInfo);
                    Intent intent = new Intent(BookmarksTabFragment.this.getActivity(), WebActivity.class);
                    intent.putExtra("URL", linkUrl);
                    BookmarksTabFragment.this.getActivity().startActivity(intent);
                }
            }
        };
    }

    /**
     * Both cards are cleared first so that repeated change notifications replace lines rather than
     * append duplicates. For example, three own bookmarks and no standard ones give three
     * clickable lines in the first card and a header-only second card. The lists are fetched again
     * from the adapter for each index.
     */
    private void renderPage() {
        this.mMyBookmarksCard.clearLines();
        this.mStandardBookmarksCard.clearLines();
        int myBookmarkCount = this.mBookmarksAdapter.getMyBookmarks().size();
        int standardBookmarkCount = this.mBookmarksAdapter.getStandardBookMarks().size();
        if (myBookmarkCount > 0) {
            for (int i = 0; i < myBookmarkCount; i++) {
                String linkName = this.mBookmarksAdapter.getMyBookmarks().get(i).getLinkName();
                this.mMyBookmarksCard.addLine(new ClickableTextLine(linkName, browseRunnable(linkName, this.mBookmarksAdapter.getMyBookmarks().get(i).getLinkURL())));
            }
        }
        if (standardBookmarkCount > 0) {
            for (int i = 0; i < standardBookmarkCount; i++) {
                String linkName = this.mBookmarksAdapter.getStandardBookMarks().get(i).getLinkName();
                this.mStandardBookmarksCard.addLine(new ClickableTextLine(linkName, browseRunnable(linkName, this.mBookmarksAdapter.getStandardBookMarks().get(i).getLinkURL())));
            }
        }
    }
}
