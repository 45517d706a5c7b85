/*
 * One study-center list row; type tells whether folder or annotation is the field to read.
 */
package egw.estate;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;

public class StudyCenterListItem {

	public enum Type {
		ANNOTATION,
		FOLDER;
	}
	
	public ModelFolder folder;
	public ModelBookAnnotation annotation;
	public Type type;
	
}
