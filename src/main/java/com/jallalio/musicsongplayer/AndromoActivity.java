package com.jallalio.musicsongplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets their content, the theme's action bar as their toolbar, the
 * toolbar's colours, and Up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's content view; onCreate calls it first. */
    protected abstract void setContentView();

    /** Whether the screen shows the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up may go to a parent screen; screens ask a ParentReachability. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up goes to, the first declared one is taken. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen offers Up even without a parent; Up then closes it. */
    protected abstract boolean isDetailActivity();

    /** The kind of screen for analytics; this app sends none, so the base does not read it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself; the base leaves the window to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the content exists, with the toolbar colour and its text colour (-1 when the
     * theme gives none), so the screen can colour its own bars to match.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has built its views by now.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        int textColor = toolbarTheme != 0
                ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes the screen's options menu after it has inflated its own items. The base has no
     * items of its own, so there are none for addCommonItems to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentReachability.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen can go Up: one of its parent class names must be an activity
     * declared in this app.
     */
    public static class ParentReachability {

        /**
         * @param style the Up style the screen asks for ("material"); the action bar's Up arrow
         *              serves every style, so it does not change the answer
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                ComponentName parent = new ComponentName(activity, names[i]);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }
}
