/*
 * Builds the menu as a LinearLayout of TextViews inside one PopupWindow. Each addActionItem adds a
 * row whose click handler captures that item's index and action id. The listener can be set at any
 * time before a tap, because each handler reads the field when tapped, not when the row is added.
 */
package brarazo.musiceditor.joiner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu of ActionItems shown at a view. Tapping an item reports its position and action id
 * to the listener and closes the menu.
 */
public class QuickAction {
    /** The orientation that puts the items in a column; any other puts them in a row. */
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private final ArrayList<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The final true makes the popup focusable, so it takes key input such as back to close
        // it. The background, together with outside touches, lets a tap outside close it.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        // The position is the item's index at the time it is added: the first item gets 0 and the
        // second 1, matching getActionItem.
        final int pos = actionItems.size();
        actionItems.add(action);

        TextView item = new TextView(context);
        item.setText(action.getTitle());
        item.setTextColor(Color.BLACK);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        // These sizes are in pixels and are not scaled by screen density.
        item.setCompoundDrawablePadding(16);
        item.setPadding(24, 16, 48, 16);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the tap only closes the menu.
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                window.dismiss();
            }
        });
        track.addView(item);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the menu below the anchor, the tapped view. */
    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }
}
