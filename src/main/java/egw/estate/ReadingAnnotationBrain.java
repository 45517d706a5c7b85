package egw.estate;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelExtDownloadItem;

import java.util.ArrayList;

/**
 * A helper class that contains all the view handling logic for annotations when seeking through them
 */
public class ReadingAnnotationBrain {
    private View mAnnotationPanel;
    private Button mAnnotationNextButton;
    private Button mAnnotationPrevButton;
    private ArrayList<Integer> mAnnotationIds;
    private int mAnnotationOffset;
    private Reading mActivity;
    private TextView mAnnotationText;
    private Intent mIntent;
    private WebViewFlipper mWebViewFlipper;

    /**
     * Reads the annotation list from the launching intent. The panel and mAnnotationText are set
     * up only when that list is non-empty.
     */
    ReadingAnnotationBrain(Reading activity, WebViewFlipper webViewFlipper) {
        mActivity = activity;
        mAnnotationPanel = mActivity.findViewById(R.id.annotation_panel);
        mIntent = mActivity.getIntent();
        mWebViewFlipper = webViewFlipper;

        mAnnotationIds = mIntent.getIntegerArrayListExtra(Reading.EXTRA_ANNOTATION_IDS);
        if (mAnnotationIds != null && mAnnotationIds.size() != 0) {
            // Index into mAnnotationIds, defaulting to the first entry. openAnnotationIntent
            // writes it back, so a relaunched screen resumes at the same position.
            mAnnotationOffset = mIntent.getIntExtra(Reading.EXTRA_SEARCH_OFFSET, 0);
            mAnnotationText = (TextView) activity.findViewById(R.id.annotation_text);
            mAnnotationText.setText(mIntent.getStringExtra(Reading.EXTRA_ANNOTATION_FOLDER_NAME));
            showAnnotationPanel();
        }
    }

    /**
     * Show the annotation panel
     */
    public void showAnnotationPanel() {
        mAnnotationPanel.setVisibility(View.VISIBLE);
        // Requires 0 <= mAnnotationOffset < mAnnotationIds.size().
        mWebViewFlipper.scrollToAnnotationId(mAnnotationIds.get(mAnnotationOffset));

        // Enable Next only if there is a following annotation, and Previous only if this isn't the first one.
        toggleNextAnnotationButton(annotationHasNext(mAnnotationOffset + 1));
        togglePrevAnnotationButton(mAnnotationOffset > 0);
    }

    /**
     * Event handler for clicking on the previous annotation button
     *
     * @param view unused
     */
    public void onClickAnnotationPrevious(View view) {
        // The offset moves before the lookups, and the buttons follow it at once, also when the
        // annotation or its item is missing. At offset 0 get(-1) throws, so this relies on
        // Previous being disabled there.
        int id = mAnnotationIds.get(--mAnnotationOffset);
        togglePrevAnnotationButton();
        toggleNextAnnotationButton();
        ModelBookAnnotation annotation = ModelBookAnnotation.getOne(EGWApplication.getInstance().mDbHelper, id);
        if (annotation == null) {
            return;
        }
        ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereUniqueId(EGWApplication.getInstance().mDbHelperExt,
                annotation.getDownloadItemUniqueId());
        if (item == null) {
            return;
        }

        // Compared with the extras this screen was launched with, not with what is scrolled into
        // view.
        int itemId = mIntent.getIntExtra(Reading.EXTRA_ITEM_ID, -1);
        int chapterId = mIntent.getIntExtra(Reading.EXTRA_CHAPTER_ID, 0);
        // Do we need to redirect to a different book or chapter?
        if (itemId != item.getId() || chapterId != annotation.getBookChapterId()) {
            openAnnotationIntent(id);
        }
        // No, we need only scroll to the previous annotation; the buttons already follow the offset.
        else {
            mWebViewFlipper.scrollToAnnotation(annotation);
        }
    }

    /**
     * Event handler for the click event on the Next annotation button
     *
     * @param view Unused
     */
    public void onClickAnnotationNext(View view) {
        // The offset moves before the lookups and the buttons follow it, as in
        // onClickAnnotationPrevious. At the last index get() throws, so this relies on Next being
        // disabled there.
        int id = mAnnotationIds.get(++mAnnotationOffset);
        togglePrevAnnotationButton();
        toggleNextAnnotationButton();
        ModelBookAnnotation annotation = ModelBookAnnotation.getOne(EGWApplication.getInstance().mDbHelper, id);
        if (annotation == null) {
            return;
        }
        ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereUniqueId(EGWApplication.getInstance().mDbHelperExt,
                annotation.getDownloadItemUniqueId());
        if (item == null) {
            return;
        }

        int itemId = mIntent.getIntExtra(Reading.EXTRA_ITEM_ID, -1);
        int chapterId = mIntent.getIntExtra(Reading.EXTRA_CHAPTER_ID, 0);
        // Do we need to redirect to a different book or chapter?
        if (itemId != item.getId() || chapterId != annotation.getBookChapterId()) {
            openAnnotationIntent(id);
        }
        // No, we need only scroll to the next annotation; the buttons already follow the offset.
        else {
            mWebViewFlipper.scrollToAnnotation(annotation);
        }
    }

    /**
     * Whether or not at the input offset, there is another annotation in our list
     *
     * @param offset to check for annotations
     * @return true if there is another annotation at input offset
     */
    private boolean annotationHasNext(int offset) {
        // True exactly when 0 <= offset < size. Negative or too-large offsets make ArrayList.get
        // throw, which gives false.
        boolean returnVal;
        try {
            mAnnotationIds.get(offset);
            returnVal = true;
        } catch (IndexOutOfBoundsException e) {
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * A helper method to open an intent to the specified annotation.
     *
     * @param annotationId the id of the annotation to jump to
     */
    private void openAnnotationIntent(int annotationId) {
        ModelBookAnnotation annotation = ModelBookAnnotation.getOne(EGWApplication.getInstance().mDbHelper, annotationId);
        if (annotation == null) {
            return;
        }
        ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereUniqueId(EGWApplication.getInstance().mDbHelperExt,
                annotation.getDownloadItemUniqueId());
        if (item == null) {
            return;
        }

        Intent intent = new Intent(mActivity, Reading.class);
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing Reading instance forward to receive
        // this intent instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(Reading.EXTRA_ANNOTATION_ID, annotation.getId());
        intent.putExtra(Reading.EXTRA_CHAPTER_ID, annotation.getBookChapterId());
        intent.putExtra(Reading.EXTRA_ITEM_ID, item.getId());
        // The offset and full id list travel along, so the receiving screen rebuilds the same
        // navigation state.
        intent.putExtra(Reading.EXTRA_SEARCH_OFFSET, mAnnotationOffset);
        intent.putExtra(Reading.EXTRA_ANNOTATION_IDS, mAnnotationIds);
        // mAnnotationText is set whenever the constructor found annotations, which is what makes
        // these handlers reachable.
        intent.putExtra(Reading.EXTRA_ANNOTATION_FOLDER_NAME, mAnnotationText.getText().toString());
        mActivity.startActivity(intent);
        // Both buttons stay disabled until the relaunched screen recomputes them, so the offset
        // cannot move again meanwhile.
        toggleNextAnnotationButton(false);
        togglePrevAnnotationButton(false);
    }

    /**
     * Toggles whether or not the user can click on the Next button.
     */
    private void toggleNextAnnotationButton() {
        toggleNextAnnotationButton(annotationHasNext(mAnnotationOffset + 1));
    }

    /**
     * Toggles whether the user can click on the Next button or not.
     *
     * @param enabled whether the user can click on the Next Annotation button
     */
    private void toggleNextAnnotationButton(boolean enabled) {
        // The view is looked up lazily on first use and cached.
        if (mAnnotationNextButton == null) {
            mAnnotationNextButton = (Button) mActivity.findViewById(R.id.button_annotation_next);
        }
        mAnnotationNextButton.setEnabled(enabled);
        if (enabled) {
            mAnnotationNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_black, 0);
        } else {
            mAnnotationNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_grey, 0);
        }
    }

    /**
     * Toggles whether or not the user can click on the Previous button.
     */
    private void togglePrevAnnotationButton() {
        togglePrevAnnotationButton(mAnnotationOffset > 0);
    }

    /**
     * Toggles whether the user can click on the Previous button or not.
     *
     * @param enabled whether the user can click on the Prev Annotation button
     */
    private void togglePrevAnnotationButton(boolean enabled) {
        if (mAnnotationPrevButton == null) {
            mAnnotationPrevButton = (Button) mActivity.findViewById(R.id.button_annotation_prev);
        }
        mAnnotationPrevButton.setEnabled(enabled);
        if (enabled) {
            mAnnotationPrevButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.previous_black, 0, 0, 0);
        } else {
            mAnnotationPrevButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.previous_grey, 0, 0, 0);
        }
    }
}
