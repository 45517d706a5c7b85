/*
 * Highlight variant of the annotation save screen, using its own layout with a grid of stored
 * highlight colors. Tapping a color writes it to the user preference and saves at once;
 * onSaveExtras then copies that preference onto the annotation, so the preference carries the
 * choice from the grid to the saved row. A color picker dialog adds new colors: each accepted
 * color is stored as a highlight row and appended to both mHighlights and the grid adapter, which
 * keeps the two lists aligned by position.
 */
package egw.estate;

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

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelHighlight;
import egw.estate.models.PreferenceUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Highlight color picker and manager
 */
public class AnnotationSaveHighlight extends AnnotationSave {
    /**
     * Grid cell size in dp, passed through Utilities.dip for each cell.
     */
    private static final int WIDTH_GRID_VIEW_ITEM = 70;
    private static final int HEIGHT_GRID_VIEW_ITEM = 70;
    private GridView mGridView;
    /**
     * Parallel to the adapter's color strings: grid position i shows the highlight at index i
     * here.
     */
    private List<ModelHighlight> mHighlights;
    private AmbilWarnaDialog mColorDialog;

    /**
     * Sets the highlight color stored in the user preference on the annotation.
     * @param annotation annotation to set the highlight type and color onto
     */
    @Override
    public void onSaveExtras(ModelBookAnnotation annotation) {
        annotation.setAnnotationType(ModelBookAnnotation.AnnotationType.HIGHLIGHT);
        // The color comes from the user preference, so the latest grid tap or an earlier choice
        // decides the saved color, on both insert and update.
        annotation.setHighlightColor(PreferenceUser.getUser(this).getHighlightColor());
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_highlight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be assigned before super.onCreate, which inflates contentView.
        contentView = R.layout.annotation_save_highlight;
        super.onCreate(savedInstanceState);

        mGridView = (GridView) findViewById(R.id.color_grid);
        // Runs after super.onCreate, so the grid and the base views already exist.
        setupColors();
    }

    /**
     * Setup the grid with existing highlight colors
     */
    private void setupColors() {
        try {
            Dao<ModelHighlight , Integer> daoHighlight = EGWApplication.getInstance().mDbHelper
                    .getCachedDao(ModelHighlight.class);
            // Loads every stored highlight, with no filter or ordering.
            mHighlights = daoHighlight.query(daoHighlight.queryBuilder().prepare());

            List<String> colors = new ArrayList<>();
            for (ModelHighlight hl: mHighlights) {
                colors.add(hl.getColor());
            }

            // The adapter holds its own list of color strings, so a new color must be added to it
            // and to mHighlights together.
            mGridView.setAdapter(new GridAdapter(this, R.layout.color_manage, colors));
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Update preference with selected color
                    PreferenceUser user = PreferenceUser.getUser(AnnotationSaveHighlight.this);
                    user.setHighlightColor(mHighlights.get(i).getColor());
                    user.save();


                    // Picking a color saves the annotation and closes the screen, just like the
                    // positive button.
                    onSave();
                    finish();
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The picker opens on the color currently stored in the user preference.
        mColorDialog = new AmbilWarnaDialog(this,
                Color.parseColor(PreferenceUser.getUser(this).getHighlightColor()),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Example: if the string is "#FF112233", its length is 9, substring(3)
                        // drops "#FF" and the stored color becomes "#112233".
                        String hexColor = Utilities.convertColorIntToString(color);

                        // Accept "#AARRGGBB" (alpha is dropped) or "#RRGGBB"
                        if (hexColor.length() == 9
                                || hexColor.length() == 7) {
                            if (hexColor.length() == 9) {
                                hexColor = "#" + hexColor.substring(3);
                            }
                            // The new color is saved as its own highlight row; it is not selected
                            // or applied to the annotation.
                            ModelHighlight highlight = new ModelHighlight();
                            highlight.setColor(hexColor);

                            try {
                                EGWApplication.getInstance().mDbHelper.getCachedDao(
                                        ModelHighlight.class).create(highlight);
                                // Appended to both lists so that grid position and highlight index
                                // keep matching.
                                mHighlights.add(highlight);
                                ArrayAdapter<String> adapter = (ArrayAdapter<String>)
                                        mGridView.getAdapter();
                                adapter.add(hexColor);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "Color returned from ColorPickerDialog was not of correct " +
                                    "format. Color: " + hexColor);
                        }
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {}
                });
    }

    /**
     * Add a new highlight color
     * @param view clicked view
     */
    public void onClickAddNewHighlight(View view) {
        // Public with a single View argument, the form that android:onClick in a layout requires.
        mColorDialog.show();
    }

    /**
     * Adapter for the grid.
     */
    private class GridAdapter extends ArrayAdapter<String> {

        /**
         * textViewResourceId goes to ArrayAdapter, but getView builds its own cells and never
         * inflates that layout.
         */
        public GridAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every position and convertView is not reused; the cell
            // shows only its background color.
            TextView view = new TextView(getContext());
            ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                    Utilities.dip(getContext(), WIDTH_GRID_VIEW_ITEM),
                    Utilities.dip(getContext(), HEIGHT_GRID_VIEW_ITEM));
            view.setLayoutParams(params);
            // Color.parseColor accepts the stored "#RRGGBB" strings and throws
            // IllegalArgumentException for text it cannot parse.
            int color = Color.parseColor(getItem(position));
            view.setBackgroundColor(color);

            return view;
        }

    }
}
