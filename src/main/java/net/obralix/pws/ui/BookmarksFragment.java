/*
 * Shows the adapter's personal and standard bookmarks as two titled cards of clickable text lines,
 * and opens a tapped bookmark's URL in WebActivity. onCreate builds the adapter and registers an
 * observer. onCreateView creates both cards. Each adapter change then rebuilds both cards through
 * refreshSections, so a change notified before onCreateView has run would find the cards still
 * null. Tapping a line passes the entry to the adapter's refreshDB before starting the activity.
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
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.lines.ClickableTextLine;

public class BookmarksFragment extends Fragment {
    private BookmarksAdapter bookmarksAdapter;
    private CardManager sectionFactory;
    private Card myBookmarksSection;
    private Card standardBookmarksSection;

    private void setupAdapter() {
        bookmarksAdapter = new BookmarksAdapter(getActivity());
        // Only onChanged triggers a rebuild; onInvalidated is not overridden, so an invalidation
        // leaves the cards showing their last lines.
        bookmarksAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                refreshSections();
            }
        });
    }

    private void refreshSections() {
        // Both cards are emptied first so that each rebuild replaces the lines instead of
        // appending to them: going from 3 to 2 personal bookmarks leaves 2 lines, not 5.
        myBookmarksSection.clearLines();
        standardBookmarksSection.clearLines();

        String linkName;
        String linkURL;

        int myBookmarkSize = bookmarksAdapter.getMyBookmarks().size();
        int standardBookmarkSize = bookmarksAdapter.getStandardBookMarks().size();

        if (myBookmarkSize > 0) {
            int i;
            for (i = 0; i < myBookmarkSize; i++) {
                linkName = bookmarksAdapter.getMyBookmarks().get(i).getLinkName();
                linkURL = bookmarksAdapter.getMyBookmarks().get(i).getLinkURL();

                // The name and URL are read now and captured in the click action, so a line keeps
                // opening the URL it was built with until the next rebuild.
                myBookmarksSection.addLine(new ClickableTextLine(linkName, openLinkAction(linkName, linkURL)));
            }
        }

        if (standardBookmarkSize > 0) {
            int i;
            for (i = 0; i < standardBookmarkSize; i++) {
                linkName = bookmarksAdapter.getStandardBookMarks().get(i).getLinkName();
                linkURL = bookmarksAdapter.getStandardBookMarks().get(i).getLinkURL();

                standardBookmarksSection.addLine(new ClickableTextLine(linkName, openLinkAction(linkName, linkURL)));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is paused and resumed together with this fragment.
        bookmarksAdapter.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        bookmarksAdapter.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        sectionFactory = CardManager.forView(view, R.id.bookmarks_container);

        CardManager sectionFactory = this.sectionFactory;

        Card myBookmarksSection = sectionFactory.createCard();
        myBookmarksSection.setTitleResource(R.string.my_bookmarks_title);
        this.myBookmarksSection = myBookmarksSection;

        Card standardBookmarksSection = sectionFactory.createCard();
        standardBookmarksSection.setTitleResource(R.string.standard_bookmark_title);
        this.standardBookmarksSection = standardBookmarksSection;

        return view;
    }

    private Runnable openLinkAction(String linkName, String linkURL) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("opening link " + linkURL);

                String url = linkURL;
                // A null or empty URL makes the tap do nothing: it neither calls refreshDB nor
                // starts an activity.
                if (url == null || url.length() <= 0) {
                } else {
                    ViewHolderInfo viewHolderInfo = new ViewHolderInfo(linkName, linkURL);
                    // refreshDB receives the tapped entry before the page opens.
                    bookmarksAdapter.refreshDB(viewHolderInfo);

                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    // WebActivity receives the address under the extra key "URL".
                    intent.putExtra("URL", url);

                    getActivity().startActivity(intent);
                }
            }
        };
    }
}
