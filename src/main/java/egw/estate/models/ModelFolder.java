/*
 * Stores user folders in an ORMLite table where each folder may point at a parent folder, forming
 * a tree. The lookups fetch one folder by id, the first row, the user's last used folder, all
 * folders, or the direct children of a parent. After a logged SQLException they return null or an
 * empty list. getForest loads all folders, links each one to its parent in memory through
 * ModelFolderNode, and returns the top-level nodes. getFlattenedFolderList walks that forest depth
 * first and records each node's depth.
 */
package egw.estate.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.ModelFolderNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "folder")
public class ModelFolder extends Model
{
    public static String TABLE = "folder";
    
    public static final String COL_NAME = "name";
    public static final String COL_PARENT_FOLDER_ID = "parent_folder_id";
    
    @DatabaseField(columnName = COL_NAME)
    private String name;

    /**
     * Null for a top-level folder. With auto-refresh on, ORMLite loads the parent's fields
     * whenever a folder is read, so getParentFolder().getName() needs no separate query.
     */
    @DatabaseField(columnName = COL_PARENT_FOLDER_ID, foreign = true, foreignAutoRefresh = true, canBeNull=true)
    private ModelFolder parentFolder;
    
    /**
     * Attribute: name(s)
     */
    public void setName(String name){
        this.name = name;
    }
    
    public String getName(){
        return this.name;
    }
    
    /**
     * Relationship: ParentFolder(zero) : Childfolder(more)
     */
    public void setParentFolder(ModelFolder parentFolder){
        this.parentFolder = parentFolder;
    }
    
    public ModelFolder getParentFolder(){
        return this.parentFolder;
    }
    
    public static ModelFolder getOne(DatabaseHelper dbHelper, int id)
    {
        // {{{
        ModelFolder data;
        
        try {
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // Returns null when no row has that id or when the query fails.
            data = daoFolder.queryForFirst(daoFolder.queryBuilder().where().eq("_id", id).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            data = null;
        }
        
        return data;
        // }}}
    }
    
    /**
     * Get the root folder
     */
    public static ModelFolder getRoot(DatabaseHelper dbHelper)
    {
        // {{{
        ModelFolder data;
        
        try {
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // Takes whichever row an unfiltered, unordered query returns first. It does not check
            // whether that row has a null parent.
            data = daoFolder.queryForFirst(daoFolder.queryBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            data = null;
        }
        
        return data;
        // }}}
    }
    
    public static ModelFolder getLatestUsedFolder(Context context, 
        DatabaseHelper dbHelper)
    {
        // {{{
        ModelFolder data;
        
        // What is the id of the last used folder
        int folderId = PreferenceUser.getUser(context).getLastUsedFolderId();
        
        try {
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // The id comes from the user preferences read above. If no folder has that id, the
            // same unfiltered first-row query as getRoot is used instead.
            data = daoFolder.queryForFirst(daoFolder.queryBuilder().where().eq("_id", folderId).prepare());
            
            // If the last used folder was not found for some reason get the root folder
            if (data == null) { 
                data = daoFolder.queryForFirst(daoFolder.queryBuilder().prepare());
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query returns null, and so does a table with no rows at all.
            data = null;
        }
        
        return data;
        // }}}
    }
    
    public static List<ModelFolder> getAll(DatabaseHelper dbHelper)
    {
        // {{{
        List<ModelFolder> data;
        
        try {
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            PreparedQuery<ModelFolder> query = daoFolder.queryBuilder().prepare();
    
            data = daoFolder.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
            data = new ArrayList<ModelFolder>();
        }
        
        return data;
        // }}}
    }
    
    /**
     * Get all folders whose parent folder has the given id
     */
    public static List<ModelFolder> getAllWhereParentId(DatabaseHelper dbHelper, int parentId)
    {
        // {{{
        List<ModelFolder> data;
        
        try {
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // Compares the parent foreign-key column with a raw id, so only direct children are
            // returned, not deeper descendants.
            PreparedQuery<ModelFolder> query = daoFolder.queryBuilder().where()
                    .eq(COL_PARENT_FOLDER_ID, parentId)
                .prepare();
            
            data = daoFolder.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
            data = new ArrayList<ModelFolder>();
        }
        
        return data;
        // }}}
    }
    
    public static List<ModelFolderNode> getForest(DatabaseHelper dbHelper)
    {
        // Create forest structure
        // {{{
        HashMap<Integer, ModelFolderNode> forest = new HashMap<Integer, ModelFolderNode>();
        
        List<ModelFolder> folders = getAll(dbHelper);
        
        // The first pass indexes every folder by id, so the second pass can find any parent
        // whatever order the rows came in.
        for (ModelFolder folder : folders) {
            ModelFolderNode node = new ModelFolderNode();
            node.folder = folder;
            
            forest.put(folder.getId(), node);
        }
        
        List<ModelFolderNode> rootNodes = new ArrayList<ModelFolderNode>();
        
        Collection<ModelFolderNode> forestNodes = forest.values();

        // In the second pass, a node with a parent joins that parent's children, and every other
        // node becomes a root. Each referenced parent must be among the loaded folders; otherwise
        // forest.get returns null and the add throws NullPointerException.
        for (ModelFolderNode node : forestNodes) {
            boolean hasParent = node.folder.getParentFolder() != null;
            
            if (hasParent) {
                ModelFolder parentFolder = node.folder.getParentFolder();
                forest.get(parentFolder.getId()).children.add(node);
                continue;
            }
            
            // Roots and siblings follow HashMap iteration order, which is not sorted by id or by
            // name.
            rootNodes.add(node);
        }
        
        return rootNodes;
        // }}}
    }
    
    public static List<ModelFolderNode> getFlattenedFolderList(DatabaseHelper dbHelper)
    {
        // {{{
        List<ModelFolderNode> forest = getForest(dbHelper);
        List<ModelFolderNode> results = new ArrayList<ModelFolderNode>();
        // An empty forest, such as after a failed getAll, yields an empty list.
        return recursiveFlattenForest(forest, 0, results);
        // }}}
    }
    
    private static List<ModelFolderNode> recursiveFlattenForest(List<ModelFolderNode> forest, int depth, List<ModelFolderNode> results)
    {
        // {{{
        for (ModelFolderNode node : forest) {
            node.depth = depth;
            results.add(node);
            recursiveFlattenForest(node.children, depth + 1, results);
        }
        
        return results;
        // }}}
    }
}
