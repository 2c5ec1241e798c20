/*
 * Launches the app the way a launcher would and prints what its first screen shows: the class
 * name, the action-bar title, the now-playing text, and the visible text of every list row. The
 * activity comes from the package's launcher entries. The `start` system property, when set, picks
 * the entry whose class name ends with that simple name. The activity is set up and the host
 * pumped, and then the window's view tree is searched for RecyclerViews, whose rows are bound one
 * at a time and printed.
 */
package com.jallalio.musicsongplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, with Robolectric as the Android host, and prints its screen.
 * Run with: mvn -q test -Dtest=Start [-Dstart=Audio197214]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // The launcher query is limited to this app's package, so only its own launcher activities
        // are returned.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        String wanted = System.getProperty("start", "");
        String name = null;
        for (ResolveInfo entry : entries) {
            // The first entry is always taken; a later one replaces it only if its name ends with
            // "." plus the wanted name. With no `start` property the wanted name is empty, and any
            // entry that does not end in a dot keeps the first. With a match, the last matching
            // entry wins.
            if (name == null || entry.activityInfo.name.endsWith("." + wanted)) {
                name = entry.activityInfo.name;
            }
        }
        if (name == null) {
            System.out.println("No launcher activity is built yet.");
            return;
        }
        // `setup()` runs the activity through create, start and resume. The pump then runs work
        // the screen queued on the host, such as service replies.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        host.pump();
        System.out.println("Screen: " + name);
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        TextView nowPlaying = (TextView) activity.findViewById(R.id.track_title);
        if (nowPlaying != null) {
            System.out.println("Now playing: " + nowPlaying.getText());
        }
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) view;
                RecyclerView.Adapter adapter = list.getAdapter();
                // Each position is bound into a new holder instead of reading laid-out children,
                // so rows that would be off screen are printed too. A list without an adapter
                // prints nothing.
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                    adapter.bindViewHolder(holder, i);
                    System.out.println("Row " + (i + 1) + ": " + texts(holder.itemView));
                }
            }
        }
    }

    /**
     * Depth-first, with each parent added before its children, so texts come out in layout order.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Joins the visible, non-empty TextViews with " | ", giving for example "A tone | Playing".
     * Hidden labels are left out.
     */
    private static String texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        StringBuilder text = new StringBuilder();
        for (View view : views) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
            }
        }
        return text.toString();
    }
}
