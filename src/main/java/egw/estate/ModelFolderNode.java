/*
 * Tree node that pairs a folder with its depth and child nodes; children starts as an empty list.
 */
package egw.estate;

import egw.estate.models.ModelFolder;

import java.util.ArrayList;
import java.util.List;

public class ModelFolderNode {
	public ModelFolder folder;
	public int depth;
	public List<ModelFolderNode> children;
	
	public ModelFolderNode() {
		children = new ArrayList<ModelFolderNode>();
	}
}
