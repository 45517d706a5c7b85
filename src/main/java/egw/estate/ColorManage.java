/*
 * Shows the stored highlight colors as a grid of colored squares and lets the user choose one as
 * their highlight color, delete one, or add a new one. onCreate loads all ModelHighlight rows into
 * mHighlights and gives their color strings to GridAdapter in the same order, so a list index and
 * a grid position name the same highlight. Every add or delete changes the database, mHighlights
 * and the adapter together to keep that match. Tapping a cell stores its position in
 * mLastClickGridPos and opens a quick-action menu whose two items act on that position. The add
 * handler opens a color picker whose OK handler saves the chosen color as a new highlight.
 */
package egw.estate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelHighlight;
import egw.estate.models.PreferenceUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorManage extends Activity {

    private static final String TAG = "ColorManage";
    private static final Boolean LOGV = false;
    private GridView mGridView;
    private List<ModelHighlight> mHighlights;
    private QuickAction mQuickAction;
    /**
     * Position of the last tapped cell; both quick-action items index mHighlights and the adapter
     * with it when clicked, not when the menu is built.
     */
    private int mLastClickGridPos;

    /**
     * Built once on the first tap and reused for every later menu; their handlers read
     * mLastClickGridPos at click time rather than capturing a position.
     */
    ActionItem mUseHighlight, mRemoveHighlight;

    private AmbilWarnaDialog mColorDialog;

    /**
     * Cell size in dip, turned into pixels by Utilities.dip in GridAdapter.getView.
     */
    private static final int WIDTH_GRID_VIEW_ITEM = 70;
    private static final int HEIGHT_GRID_VIEW_ITEM = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_manage);

        mGridView = (GridView) findViewById(R.id.color_grid);
        try {
            // An unfiltered query loads every stored highlight; the order of this list fixes the
            // grid order.
            Dao<ModelHighlight, Integer> daoH = EGWApplication.getInstance().mDbHelper.getCachedDao(ModelHighlight.class);
            mHighlights = daoH.query(daoH.queryBuilder().prepare());
            List<String> colors = new ArrayList<String>();
            for (ModelHighlight highlight : mHighlights) {
                colors.add(highlight.getColor());
            }
            // The layout id goes to ArrayAdapter as its item resource, but GridAdapter.getView
            // never inflates it.
            mGridView.setAdapter(new GridAdapter(this, R.layout.color_manage, colors));
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Recorded before the menu opens so the action items, clicked later, know
                    // which highlight to act on.
                    mLastClickGridPos = position;
                    initQuickAction(view);
                    mQuickAction.show();
                }
            });
        } catch (SQLException e) {
            // After a database error the grid has no adapter or click listener, so it shows
            // nothing.
            e.printStackTrace();
        }

        // The picker starts at the user's current highlight color; Color.parseColor throws
        // IllegalArgumentException if the stored string is not a color it can parse.
        mColorDialog = new AmbilWarnaDialog(this, Color.parseColor(PreferenceUser.getUser(this).getHighlightColor()),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        String colorString = Utilities.convertColorIntToString(color);
                        // Only "#RRGGBB" or "#AARRGGBB" forms are accepted; any other length is
                        // logged and nothing is stored.
                        if (colorString.length() == 9 || colorString.length() == 7) {
                            // strip the alpha channel: #AARRGGBB becomes #RRGGBB (keeping the '#')
                            if (colorString.length() == 9) {
                                // For example "#FF12AB34" becomes "#12AB34", because substring(3)
                                // drops "#FF".
                                colorString = "#" + colorString.substring(3);
                            }
                            ModelHighlight colorModel = new ModelHighlight();
                            colorModel.setColor(colorString);
                            try {
                                // The row is inserted first; only if that succeeds are mHighlights
                                // and the adapter appended, so indices stay matched.
                                EGWApplication.getInstance().mDbHelper.getCachedDao(ModelHighlight.class).create(colorModel);
                                mHighlights.add(colorModel);
                                ArrayAdapter<String> gridAdapter = (ArrayAdapter<String>) mGridView.getAdapter();
                                gridAdapter.add(colorString);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else
                            Log.e(TAG, "Color returned from ColorPickerDialog was not of correct format. Color: " + colorString);
                    }
                });
    }

    /**
     * Builds the popup for a tapped cell: the two action items are created on the first call and
     * reused, and a new QuickAction anchored to the given view is built on each call.
     */
    public void initQuickAction(View v) {
        if (mUseHighlight == null) {
            mUseHighlight = new ActionItem();
            mUseHighlight.setTitle(getString(R.string.use_highlight));
            mUseHighlight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves the tapped entry's color as the user's highlight preference, then
                    // closes the screen.
                    PreferenceUser user = PreferenceUser.getUser(ColorManage.this);
                    user.setHighlightColor(mHighlights.get(mLastClickGridPos).getColor());
                    user.save();
                    mQuickAction.dismiss();
                    Toast.makeText(ColorManage.this, R.string.toast_color_changed, Toast.LENGTH_SHORT).show();
                    ColorManage.this.finish();
                }
            });
        }
        if (mRemoveHighlight == null) {
            mRemoveHighlight = new ActionItem();
            mRemoveHighlight.setTitle(getString(R.string.remove_highlight));
            mRemoveHighlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The database row goes first; on SQLException mHighlights and the grid
                        // are left unchanged and the menu is only dismissed.
                        EGWApplication.getInstance().mDbHelper.getCachedDao(ModelHighlight.class).delete(mHighlights.get(mLastClickGridPos));
                        mHighlights.remove(mLastClickGridPos);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        mQuickAction.dismiss();
                        return;
                    }
                    ArrayAdapter<String> gridAdapter = (ArrayAdapter<String>) mGridView.getAdapter();
                    // Removes the color string read at the same position, so the grid and
                    // mHighlights shrink together.
                    gridAdapter.remove(gridAdapter.getItem(mLastClickGridPos));
                    gridAdapter.notifyDataSetChanged();
                    mQuickAction.dismiss();
                }
            });
        }

        // A new popup for each tap, anchored to the tapped cell, holding the two shared items.
        mQuickAction = new QuickAction(v);
        mQuickAction.addActionItem(mUseHighlight);
        mQuickAction.addActionItem(mRemoveHighlight);
    }

    /**
     * Only opens the picker; the new color is stored by the picker's onOk handler.
     */
    public void onClickAddNewHighlight(View v) {
        mColorDialog.show();
    }

    /**
     * Draws each color string as a plain colored square with no text.
     */
    private class GridAdapter extends ArrayAdapter<String> {

        public GridAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is made on each call; convertView is not reused.
            TextView view = new TextView(getContext());
            ViewGroup.LayoutParams groupParams = new AbsListView.LayoutParams(Utilities.dip(getContext(), WIDTH_GRID_VIEW_ITEM),
                    Utilities.dip(getContext(), HEIGHT_GRID_VIEW_ITEM));
            view.setLayoutParams(groupParams);
            // Color.parseColor reads strings such as "#12AB34", the form onOk stores.
            int colorForGrid = Color.parseColor(getItem(position));
            view.setBackgroundColor(colorForGrid);
            return view;
        }

    }

}
