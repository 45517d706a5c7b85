/*
 * Note variant of the annotation save screen. The title field becomes a multi-line body that fills
 * the remaining height. On save, that text is stored as the note, and a shortened form, prefixed
 * by any default title, becomes the annotation's title.
 */
package egw.estate;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import egw.estate.models.ModelBookAnnotation;

public class AnnotationSaveNote extends AnnotationSave {
    private static final int TITLE_LENGTH = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Height 0 with weight 1 lets the field take the remaining space in its LinearLayout
        // parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1);

        // Update view.
        EditText view = getEditText();
        view.setSingleLine(false);
        view.setLayoutParams(params);
        view.setHint("");
        // Replaces the default or stored title that the base class put in the field with the
        // note's text.
        view.setText(getAnnotation().getText());
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_note);
    }

    @Override
    public void onSaveExtras(ModelBookAnnotation annotation) {
        annotation.setAnnotationType(ModelBookAnnotation.AnnotationType.NOTE);
        String defaultTitle = getIntent().getStringExtra(AnnotationSave.EXTRA_DEFAULT_TITLE);
        if (defaultTitle == null) {
            defaultTitle = "";
        } else {
            defaultTitle = defaultTitle + " - ";
        }

        String text = getEditText().getText().toString();
        annotation.setText(text);
        // Example: default title "Chapter 3" and a 45-character note give "Chapter 3 - " plus the
        // first 30 characters plus "..."; without a default title only the text part is used.
        annotation.setTitle(defaultTitle +
                (text.length() > TITLE_LENGTH ?
                        text.substring(0, TITLE_LENGTH) + "..." :
                        text));
    }
}
