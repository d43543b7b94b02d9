package com.obtato.bhs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: sets the screen's layout through the no-arg setContentView() hook, sets up
 * the action bar (title, Up navigation to a reachable parent screen) and hands the theme's toolbar
 * colours and the late ad load to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to navigate Up to.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when one of the screen's parent classes (getParentClassNamesArray) is another
         * activity declared in the manifest. "material" is the only navigation style there is.
         */
        public boolean check(Context c, String navigationStyle) {
            // Only an AndromoActivity can list parent screens, so any other context reports none.
            // The navigation style argument does not change the result.
            return c instanceof AndromoActivity && ((AndromoActivity) c).findParent() != null;
        }
    }

    /**
     * Bound to the main looper, so the runnable posted in onCreate runs on the UI thread after the
     * whole onCreate chain has returned, the subclass's part included.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised with the application context before any screen code runs, so a subclass can
        // read cache preferences in its own onCreate.
        CachePrefs.init(getApplicationContext());
        // The layout is set before the action bar is queried and before the subclass's onCreate
        // continues. A subclass can therefore find its views as soon as super.onCreate returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow is shown only when isParentReachable reports a parent. A tap on it
                // is handled in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // Screens without a toolbar hide the bar entirely, so they get no Up arrow either.
                actionBar.hide();
            }
        }
        // Posted: the screen's onCreate looks up and inflates its views after this returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int themeRes = ThemeUtils.resolveThemeRes(AndromoActivity.this, R.attr.toolbar_theme);
                // -1 means the toolbar theme gave no text colour. The receiver then falls back to
                // its own theme lookup.
                int textColor = themeRes != 0
                        ? ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(AndromoActivity.this, themeRes)) : -1;
                onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary), textColor);
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops a toolbar or ad step that is still queued, so it never runs against a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) after they inflated their own menu; the
     * base has no app-wide items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParent();
            if (parent != null) {
                // CLEAR_TOP returns to an existing parent instance instead of stacking a new one.
                // finish runs even when no parent was found, so Up always leaves this screen.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Returns the first listed class name that is not this screen and resolves to an activity in
     * this package. Null entries are skipped. Returns null for a null array or when no entry
     * qualifies.
     */
    private String findParent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name != null && !name.equals(getClass().getName())
                        && getPackageManager().resolveActivity(new Intent().setClassName(this, name), 0) != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Decides only whether the arrow is shown. The Up tap looks the parent up again through
     * findParent.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
