// Stands in for the Android support library: the Toolbar's navigation button opens and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDrawerContentDescRes, closeDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        toolbar.setNavigationContentDescription(openDrawerContentDescRes);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int lockMode = ActionBarDrawerToggle.this.drawerLayout.getDrawerLockMode(Gravity.START);
                if (ActionBarDrawerToggle.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                        ActionBarDrawerToggle.this.drawerLayout.closeDrawer(Gravity.START);
                    }
                } else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    ActionBarDrawerToggle.this.drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    /**
     * The library's toggle turns its drawer icon into an arrow as the drawer slides; here nothing
     * happens.
     */
    @Override public void onDrawerSlide(View drawerView, float slideOffset) { }
    @Override public void onDrawerOpened(View drawerView) { toolbar.setNavigationContentDescription(closeDrawerContentDescRes); }
    @Override public void onDrawerClosed(View drawerView) { toolbar.setNavigationContentDescription(openDrawerContentDescRes); }
    @Override public void onDrawerStateChanged(int newState) { }
}
