/*
 * Stores reading views as rows that reuse the history fields of ModelHistory, and tracks the
 * current view through the view id kept in PreferenceSystem. updateCurrentView refreshes the
 * current view by copying the newest history entry into it, so calling it before the current id
 * changes keeps the outgoing view's position saved. Setting the stored id to -1 makes the next
 * getCurrentView create and persist a fresh view. startNewView and startActivity chain these
 * steps, then open the group list or the reading screen.
 */
package egw.estate.models;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.DownloadListGroup;
import egw.estate.EGWApplication;
import egw.estate.Reading;

import java.sql.SQLException;

@DatabaseTable(tableName = "view")
public class ModelView extends ModelHistory {
    public static String TABLE = "view";

    /**
     * Order matters here. The outgoing view is saved first, then a new view is created and seeded
     * from the same latest history entry, and only then is the group list opened.
     */
    public static void startNewView(Context context, DatabaseHelper dbHelper) {
        updateCurrentView(context, dbHelper);
        setupNewWindow(context, dbHelper);
        Intent intent = new Intent(context, DownloadListGroup.class);
        context.startActivity(intent);
    }

    /**
     * Looks up the view whose _id matches the stored id. If none exists, for example after the id
     * was set to -1, a blank view is inserted and its generated id is saved as current. The id is
     * written back on every successful call, and a SQLException returns null.
     */
    public static ModelView getCurrentView(Context context, DatabaseHelper dbHelper) {
        PreferenceSystem system = PreferenceSystem.getSystem(context);
        int viewId = system.getCurrentViewId();

        ModelView latest;
        Dao<ModelView, Integer> dao;
        try {
            dao = dbHelper.getCachedDao(ModelView.class);
            latest = dao.queryForFirst(dao.queryBuilder().where().
                    eq("_id", viewId).prepare());
            if (latest == null) {
                latest = new ModelView();
                dao.create(latest);
            }

            system.setCurrentViewId(latest.getId());
            system.save();

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return latest;
    }

    /**
     * Copies chapter, item, paragraph, scroll position and title from the newest history entry
     * into the current view, and stamps it with the current time in milliseconds. Does nothing
     * when there is no history; a failed update is only printed.
     */
    public static void updateCurrentView(Context context, DatabaseHelper dbHelper) {
        ModelHistory latest = ModelHistory.getLatest(dbHelper);
        if (latest == null) return;

        ModelView currentView = getCurrentView(context, dbHelper);
        currentView.setChapterId(latest.getChapterId());
        currentView.setDate(System.currentTimeMillis());
        currentView.setDownloadItemId(latest.getDownloadItemId());
        currentView.setParagraphId(latest.getParagraphId());
        currentView.setScrollPosition(latest.getScrollPosition());
        currentView.setTitle(latest.getTitle());
        try {
            Dao<ModelView, Integer> dao = dbHelper.getCachedDao(ModelView.class);
            dao.update(currentView);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the id to -1 forces the getCurrentView call inside updateCurrentView to create a new
     * row, which then receives the latest history position.
     */
    public static void setupNewWindow(Context context, DatabaseHelper dbHelper) {
        PreferenceSystem system = PreferenceSystem.getSystem(context);
        system.setCurrentViewId(-1);
        system.save();
        updateCurrentView(context, dbHelper);
    }

    /**
     * First saves the reading position into the view that is current now, then makes this view
     * current. It then brings the reading screen forward at this view's chapter and item.
     */
    public void startActivity(Context context) {
        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        updateCurrentView(context, dbHelper);
        setAsCurrentView(context);
        Intent intent = new Intent(context, Reading.class);
        // With these flags, an existing reading activity is moved to the front and receives the
        // intent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setAction(Reading.ACTION_SCROLL_TO_LATEST_HISTORY);

        intent.putExtra(Reading.EXTRA_CHAPTER_ID, getChapterId());
        intent.putExtra(Reading.EXTRA_ITEM_ID, getDownloadItemId());

        context.startActivity(intent);
    }

    public void setAsCurrentView(Context context) {
        PreferenceSystem system = PreferenceSystem.getSystem(context);
        system.setCurrentViewId(getId());
        system.save();
    }
}
