/*
 * Shows the browsing history as a single titled card of clickable link lines. The adapter is
 * created in onCreate and the card in onCreateView. loadHistory rebuilds the card's lines from the
 * adapter on every resume, and again after the clear button empties the history. Tapping a line
 * records the link again through refreshDB and opens its URL in WebActivity.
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
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.lines.ClickableTextLine;

public class HistoryFragment extends Fragment {
   private CardManager headerHelper;
   private Card historyDialog;
   private HistoryAdapter historyAdapter;
   private Button clearButton;
   /**
    * Calls the adapter's onResume first so getHistoryLinks is current. The card is cleared before
    * lines are added, so each resume shows one line per link instead of appending duplicates.
    * historyDialog must already exist, which requires onCreateView to have run.
    */
   private void loadHistory() {
      this.historyAdapter.onResume();
      this.historyDialog.clearLines();

      int numberOfHits = this.historyAdapter.getHistoryLinks().size();
      if(numberOfHits > 0) {
         for(int i = 0; i < numberOfHits; ++i) {
            String linkName = ((ViewHolderInfo)this.historyAdapter.getHistoryLinks().get(i)).getLinkName();
            String linkUrl = ((ViewHolderInfo)this.historyAdapter.getHistoryLinks().get(i)).getLinkURL();
            this.historyDialog.addLine(new ClickableTextLine(linkName, this.createOpenLinkTask(linkName, linkUrl)));
         }
      }

   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.historyAdapter = new HistoryAdapter(this.getActivity());
   }

   public void onResume() {
      super.onResume();
      this.loadHistory();
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_history, container, false);
      this.headerHelper = CardManager.forView(view, R.id.history_cardlist);
      Card cd = this.headerHelper.createCard();
      cd.setTitleResource(R.string.history);
      this.historyDialog = cd;
      this.clearButton = (Button)view.findViewById(R.id.clearHistoryButton);
      this.clearButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            HistoryFragment.this.historyAdapter.clearHistory();
            HistoryFragment.this.loadHistory();
         }
      });
      return view;
   }

   /**
    * Builds the tap action for one history line. A null or empty URL does nothing. Otherwise the
    * link is recorded again before opening. If the fragment has lost its activity by then, the
    * record still happens but no page opens.
    */
   private Runnable createOpenLinkTask(final String linkName, final String linkUrl) {
      return new Runnable() {
         public void run() {
            Log.d("opening link " + linkUrl);
            String url = linkUrl;
            if(url != null && url.length() > 0) {
               ViewHolderInfo newLinkInfo = new ViewHolderInfo(linkName, linkUrl);
               HistoryFragment.this.historyAdapter.refreshDB(newLinkInfo);
               Activity parent = HistoryFragment.this.getActivity();
               if(parent == null) {
                  return;
               }

               Intent intent = new Intent(parent, WebActivity.class);
               intent.putExtra("URL", url);
               parent.startActivity(intent);
            }

         }
      };
   }
}
