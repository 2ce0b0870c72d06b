/*
 * Lists recently browsed links as clickable lines on a single history card and lets the user clear
 * them. The history adapter is created in onCreate, while the card and clear button are built in
 * onCreateView. renderPage reloads the adapter and rebuilds every line on each resume and after a
 * clear. Tapping a line records the link again through the adapter and opens it in WebActivity.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import net.jalnero.junos.pulse.android.adapter.HistoryAdapter;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.ClickableTextLine;
import net.obralix.pws.R;

/**
 * Pulse Network Connect list of history link fragment.
 * It shows the list of recently browsed links.
 */
public class HistoryTabFragment extends Fragment {

    /**
     * Holds the stored history links and is the only data source for the card.
     */
    private HistoryAdapter mHistoryAdapter;
    private PSCardList mHistoryCardList;
    private PSCard mHistoryCard;
    private Button mClearHistoryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHistoryAdapter = new HistoryAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        /*
         * Inflate the layout for this fragment
         */
        View rootView = inflater.inflate(R.layout.fragment_history, container , false);

        mHistoryCardList = PSCardList.attach(rootView, R.id.history_cardlist);
        mHistoryCard = mHistoryCardList.addCard()
            .setHeader(R.string.history);
        mClearHistoryButton = (Button)rootView.findViewById(R.id.clearHistoryButton);

        mClearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHistoryAdapter.clearHistory();
                // Redraws at once so the cleared list shows without waiting for a resume.
                renderPage();
            }
        });

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        renderPage();
    }


    /**
     * Each line gets its own runnable that captures its link's name and URL.
     */
    private Runnable browseRunnable(final String name, final String url) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("opening link " + url);
                // A null or empty URL is neither recorded nor opened.
                if (null == url || url.length() <= 0) return;
                ViewHolderInfo selectedItem = new ViewHolderInfo(name, url);
                // The link is recorded before the activity check, so it is saved even if the
                // fragment has detached.
                mHistoryAdapter.refreshDB(selectedItem);
                final Activity activity = getActivity();
                if (activity == null) return;
                final Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("URL", url);
                activity.startActivity(intent);
            }
        };
    }

    private void renderPage() {
        // Reloads the adapter's links so that renderPage reflects the current stored history.
        mHistoryAdapter.onResume();

        // Existing lines are removed first, so repeated renders do not duplicate entries.
        mHistoryCard.clearLines();

        int size = mHistoryAdapter.getHistoryLinks().size();
        if (size > 0) {
            for(int i=0; i < size; i++) {
                // The adapter's list is untyped, so each entry is cast to ViewHolderInfo to read
                // its name and URL.
                String linkName = ((ViewHolderInfo)(mHistoryAdapter.getHistoryLinks().get(i))).getLinkName();
                String linkURL =  ((ViewHolderInfo)(mHistoryAdapter.getHistoryLinks().get(i))).getLinkURL();
                mHistoryCard.addLine(new ClickableTextLine(linkName, browseRunnable(linkName, linkURL)));
            }
        }

    }
}
