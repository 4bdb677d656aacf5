package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content view, makes the toolbar the action bar,
 * shows Up navigation when a parent screen can be reached and hands the toolbar colours to the
 * screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent can be reached through Up navigation.
     */
    public static class ParentReachability
    {
        /**
         * Returns true if one of the screen's parent class names names a class of this app.
         *
         * @param activity The screen.
         * @param style    The navigation style asked for. The app has only the toolbar ("material")
         *                 style, so it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return activity.getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConnectionState.init(this);
        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's onCreate, so the views it inflates there (the music controls
        // in the ViewStub) are in place when it applies the colours.
        onToolbarSwatchReady(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary),
                ThemeAttributes.getAttributeColor(this, R.attr.colorAccent));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        // Up: back to the parent screen, reusing it if it is below this one
        startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /**
     * Finishes a menu the screen has inflated.
     *
     * @param inflater       The inflater the screen used.
     * @param menu           The menu.
     * @param keepIconColors false tints the icons with the toolbar's text colour, so black icons
     *                       show on a dark toolbar.
     * @return true to show the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors)
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (!keepIconColors && (toolbar != null))
        {
            int color = ThemeAttributes.getAttributeColor(toolbar.getContext(), android.R.attr.textColorPrimary);
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the toolbar title.
     *
     * @param stringRes The title's string resource.
     */
    protected void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    /**
     * Called when a delayed ad load is due. The ad service is a stand-in, so nothing is due.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Returns the first class named by getParentClassNamesArray() that exists, or null.
     */
    private Class<?> getParentClass()
    {
        for (String name : getParentClassNamesArray())
        {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // Not a class of this app: try the next name
            }
        }
        return null;
    }

    /**
     * Returns the title the analytics report for this screen.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Returns the kind of screen the analytics report.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Returns true if the screen sets the window colours itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returns the class names of the screens Up navigation may go back to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Returns true if the screen shows the details of one item.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Returns true if Up navigation can reach a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Returns true if the screen shows the toolbar as its action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar colours once the screen is created.
     *
     * @param primary The primary (toolbar) colour, or -1 for none.
     * @param accent  The accent colour, or -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int primary, int accent);

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();
}
