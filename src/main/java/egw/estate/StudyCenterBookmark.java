/*
 * Bookmark tab of the study center: builds the rows for one folder as its child folders followed
 * only by its BOOKMARK annotations, for the StudyCenterAnnotation screen.
 */
package egw.estate;

import egw.estate.StudyCenterListItem.Type;
import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelBookAnnotation.AnnotationType;
import egw.estate.models.ModelFolder;
import egw.estate.models.PreferenceSystem;

import java.util.ArrayList;
import java.util.List;

public class StudyCenterBookmark extends StudyCenterAnnotation {

	@Override
	public List<StudyCenterListItem> getAnnotations(int folderId) {

		PreferenceSystem sys = PreferenceSystem.getSystem(this);

		AnnotationType aType = AnnotationType.BOOKMARK;

		DatabaseHelper dbh = EGWApplication.getInstance().mDbHelper;

		List<ModelFolder> folders = ModelFolder.getAllWhereParentId(dbh, folderId);

		// A stored item id of -1 becomes null instead of being passed as an id.
		Integer itemId = sys.getStudyCenterItemId() == -1 ?
				null : sys.getStudyCenterItemId();

		// Unlike the all-types tab, this overload also takes the annotation type, so only
		// bookmarks come back from the query.
		List<ModelBookAnnotation> annotations = ModelBookAnnotation.getAllWhereFolderIdAndItemId(
				dbh, aType, folderId, itemId);

		List<StudyCenterListItem> list = new ArrayList<StudyCenterListItem>();

		// Folder rows must come first, since the base screen numbers annotations as position minus
		// folder count plus one.
		for (ModelFolder folder: folders) {
			StudyCenterListItem item = new StudyCenterListItem();
			item.type = Type.FOLDER;
			item.folder = folder;
			list.add(item);
		}

		for (ModelBookAnnotation annotation: annotations) {
			StudyCenterListItem item = new StudyCenterListItem();
			item.type = Type.ANNOTATION;
			item.annotation = annotation;
			list.add(item);
		}

		return list;
	}


}
