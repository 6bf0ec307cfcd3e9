// Stands in for the Android support library: the framework ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) { this.actionBar = actionBar; }

    public void setDisplayShowTitleEnabled(boolean showTitle) { actionBar.setDisplayShowTitleEnabled(showTitle); }
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
    public void setHomeAsUpIndicator(int resId) { actionBar.setHomeAsUpIndicator(resId); }
}
