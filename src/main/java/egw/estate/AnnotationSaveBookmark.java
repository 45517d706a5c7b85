/*
 * Bookmark variant of the annotation save screen; before each save it only stamps the BOOKMARK
 * type onto the annotation.
 */
package egw.estate;

import egw.estate.models.ModelBookAnnotation;

public class AnnotationSaveBookmark extends AnnotationSave {

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_bookmark);
    }

    @Override
    public void onSaveExtras(ModelBookAnnotation annotation) {
        annotation.setAnnotationType(ModelBookAnnotation.AnnotationType.BOOKMARK);
    }

}
