package net.obralix.pws.ui;

import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.LinkLine;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

/**
 * The notifications page (page 1009): the app's pending notifications, each opening its details.
 */
public class NotificationsFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        PSCard card = cards.addCard().setHeader(R.string.ps_page_notifications);
        // The ids end with a negative value, e.g. {12, 15, -1} for two notifications. The loop
        // below stops only at that value, so the array must always hold one.
        int[] ids = NotificationUtil.getListNotifications(getActivity());
        // A negative first id means there are no notifications.
        if (ids[0] < 0) {
            card.addLine(Lines.text(R.string.ps_no_notifications));
            return;
        }
        // the list ends with -1
        for (int i = 0; ids[i] >= 0; i++) {
            int id = ids[i];
            card.addLine(new LinkLine(getString(R.string.ps_page_notification_details) + " " + id,
                    getString(R.string.ps_notification_priority) + " " + NotificationUtil.getPriorityLevelFromId(id),
                    PSPage.getSwitchToRunnable(getActivity(), R.id.menu_notification_details, "notification_id", id)));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_notifications);
    }
}
