/*
 * RecyclerView that lays out cards vertically. In the layout editor's edit mode it fills itself
 * with one sample card so the preview shows content.
 */
package net.obralix.psui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PSCardsView extends RecyclerView {
  public PSCardsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Cards are stacked vertically.
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    setLayoutManager(linearLayoutManager);

    if (isInEditMode()) {
      // forView looks the view up by its own id, so the sample manager's adapter is set on this
      // view.
      CardManager fake = CardManager.forView(this, getId());
      Card cardPanel = fake.createCard();
      cardPanel.setTitle("PSCard Header");
      cardPanel.setFooter("Footer" , "footer", 0);
      cardPanel.addLine(ItemFactory.title(R.string.app_name, "subtitle"));
    }
  }
}
