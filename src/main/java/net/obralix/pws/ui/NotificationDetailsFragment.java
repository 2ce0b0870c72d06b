package net.obralix.pws.ui;

import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCardList;
import net.obralix.pws.R;

/**
 * One notification (menu_notification_details, the id in the "notification_id" extra): its
 * priority, and a button that removes it.
 */
public class NotificationDetailsFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        // The id is -1 when the extra is missing, and the header then shows -1.
        final int id = getActivity().getIntent().getIntExtra("notification_id", -1);
        cards.addCard().setHeader(getString(R.string.ps_page_notification_details) + " " + id)
                .addLine(Lines.title(R.string.ps_notification_priority,
                        String.valueOf(NotificationUtil.getPriorityLevelFromId(id))))
                .addLine(Lines.button(R.string.ps_notification_remove, new Runnable() {
                    @Override
                    public void run() {
                        NotificationUtil.removePulseNotification(getActivity(), id);
                        // The page closes once its notification is removed, since there is nothing
                        // left to show.
                        getActivity().finish();
                    }
                }));
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_notification_details);
    }
}
