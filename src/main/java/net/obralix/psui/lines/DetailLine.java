/*
 * Shows a title resource with a value text; when an action is given the whole row becomes
 * clickable, and otherwise the row's arrow indicator is hidden. The two constructors fill
 * different fields: one sets a string key, the other a value resource and an action. resolveText
 * receives both the key and the value resource.
 */
package net.obralix.psui.lines;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.obralix.psui.R;

public class DetailLine extends BaseLine {
    private int titleRes;
    private String key;
    private int valueRes;
    private Runnable action;

    public DetailLine(int titleRes, String key) {
        this.titleRes = titleRes;
        this.key = key;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_detail_layout;
    }

    @Override
    protected void bindViews() {
        View view = getView();
        TextView subtitleText = (TextView) view.findViewById(R.id.line_item_detail_name);
        TextView textText = (TextView) view.findViewById(R.id.line_item_detail_value);
        ImageView more = (ImageView) view.findViewById(R.id.grater_than);
        subtitleText.setText(titleRes);
        textText.setText(resolveText(key, valueRes));
        // In the action branch the arrow's visibility is not set, so it keeps whatever state the
        // view already has.
        if(action!= null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }else{
            more.setVisibility(View.GONE);
        }
    }

    public DetailLine(int displayRes, int valueRes, Runnable action) {
        this.titleRes = displayRes;
        this.valueRes = valueRes;
        this.action = action;

    }
}
