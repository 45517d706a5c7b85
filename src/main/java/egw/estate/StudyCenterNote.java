/*
 * Builds the Study Center list for one folder in the notes view: the folder's child folders, then
 * the note annotations stored in that folder, each wrapped as a typed list item.
 */
package egw.estate;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.PreferenceSystem;

import java.util.ArrayList;
import java.util.List;

public class StudyCenterNote extends StudyCenterAnnotation {

	@Override
	public List<StudyCenterListItem> getAnnotations(int folderId) {
		PreferenceSystem system = PreferenceSystem.getSystem(this);
		ModelBookAnnotation.AnnotationType type = ModelBookAnnotation.AnnotationType.NOTE;
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		List<ModelFolder> folders = ModelFolder.getAllWhereParentId(dbHelper, folderId);
		Integer itemId;
		// A stored item id of -1 is passed to the annotation query as null rather than as -1; any
		// other value is passed through unchanged.
		if(system.getStudyCenterItemId()== -1)
			itemId = null;
		else
			itemId = system.getStudyCenterItemId();
		List<ModelBookAnnotation> annotations = ModelBookAnnotation.getAllWhereFolderIdAndItemId(dbHelper, type, folderId, itemId);
		
		List<StudyCenterListItem> list = new ArrayList<StudyCenterListItem>();
		
		// Folders are added before annotations, so the list always shows all subfolders followed
		// by all notes.
		for(ModelFolder folder : folders) {
			StudyCenterListItem item = new StudyCenterListItem();
			item.type = StudyCenterListItem.Type.FOLDER;
			item.folder = folder;
			list.add(item);
		}
		
		for(ModelBookAnnotation annotation : annotations) {
			StudyCenterListItem item = new StudyCenterListItem();
			item.type = StudyCenterListItem.Type.ANNOTATION;
			item.annotation = annotation;
			list.add(item);
		}
		
		return list;
	}

}
