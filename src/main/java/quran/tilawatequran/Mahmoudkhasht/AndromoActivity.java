package quran.tilawatequran.Mahmoudkhasht;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens on the support library's FragmentActivity: sets the screen's content
// view, shows the action bar's Up when the parent screen can be reached and leads Up to it.
public abstract class AndromoActivity extends FragmentActivity
{
    public static class NavigationHelper
    {
        /**
         * True when the first of the activity's parent class names is a screen of this app.
         */
        public boolean canReachParent(Activity activity, String navigationStyle)
        {
            // Up counts as reachable only when the first parent name resolves to an installed
            // activity.
            return getParentIntent(activity) != null;
        }

        /**
         * Null when the activity is not an AndromoActivity, lists no parent, or its first parent
         * is not a known activity. A name is joined to the package: "MainActivity" gives
         * "quran.tilawatequran.Mahmoudkhasht.MainActivity".
         */
        Intent getParentIntent(Activity activity)
        {
            if (!(activity instanceof AndromoActivity))
                return null;
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null || classNames.length == 0)
                return null;
            Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + classNames[0]);
            // An undeclared class name gives null here, not an intent that would fail when
            // started.
            return activity.getPackageManager().resolveActivity(intent, 0) != null ? intent : null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar is null under a theme without an action bar.
        if (isToolbarEnabled() && getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * Class names, relative to the package, of the screens that lead to this one; the first is
     * the one Up goes to.
     */
    public String[] getParentClassNamesArray()
    {
        // With no parent, Up is not shown.
        return new String[0];
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Called with the toolbar's background and text colours when the screen has a swatch for them.
     */
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
    }

    /**
     * Called when an advert is to be loaded again.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Ends a screen's onCreateOptionsMenu with the platform's own; showMenu tells whether the menu
     * is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The menu shows only when the platform's call and showMenu both agree.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // CLEAR_TOP with SINGLE_TOP brings forward a parent already on the back stack instead of
        // stacking a new one. This screen then finishes.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new NavigationHelper().getParentIntent(this);
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
