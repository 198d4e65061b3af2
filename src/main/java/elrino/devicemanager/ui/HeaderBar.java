package elrino.devicemanager.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import elrino.devicemanager.R;

/**
 * Wires the header bar (layout header_bar, included as R.id.header): the menu button toggles the
 * drawer, the back button acts as Back, and the save button is only shown or hidden here.
 */
public final class HeaderBar {

    public static void setup(final Activity activity, boolean showMenu, boolean showBack, boolean showSave) {
        View menu = activity.findViewById(R.id.btnHeaderMenu);
        menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        if (showMenu) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIElement.vibrate(activity);
                    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(Gravity.LEFT)) {
                        drawer.closeDrawer(Gravity.LEFT);
                    } else {
                        drawer.openDrawer(Gravity.LEFT);
                    }
                }
            });
        }

        View back = activity.findViewById(R.id.btnHeaderBack);
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        if (showBack) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIElement.vibrate(activity);
                    // Through onBackPressed, so each screen's own Back handling applies.
                    activity.onBackPressed();
                }
            });
        }

        activity.findViewById(R.id.btnHeaderSave).setVisibility(showSave ? View.VISIBLE : View.GONE);
    }
}
