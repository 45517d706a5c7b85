/*
 * Lists one folder's contents for the study center as StudyCenterListItem rows: its child folders
 * first, then its annotations of every type, for the StudyCenterAnnotation screen.
 */
package egw.estate;

import egw.estate.StudyCenterListItem.Type;
import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.PreferenceSystem;

import java.util.ArrayList;
import java.util.List;

public class StudyCenterAll extends StudyCenterAnnotation {

	@Override
	public List<StudyCenterListItem> getAnnotations(int folderId) {

		PreferenceSystem sys = PreferenceSystem.getSystem(this);

		DatabaseHelper dbh = EGWApplication.getInstance().mDbHelper;

		List<ModelFolder> folders = ModelFolder.getAllWhereParentId(dbh, folderId);

		// A stored item id of -1 is passed to the query as null instead of as an id; any other
		// value is passed through unchanged.
		Integer itemId = sys.getStudyCenterItemId() == -1 ?
				null : sys.getStudyCenterItemId();

		List<ModelBookAnnotation> annotations = ModelBookAnnotation.getAllWhereFolderIdAndItemId(
				dbh, folderId, itemId);

		List<StudyCenterListItem> list = new ArrayList<StudyCenterListItem>();

		// Folders must come before annotations, because the base screen numbers annotation rows as
		// position minus the folder count plus one.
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
