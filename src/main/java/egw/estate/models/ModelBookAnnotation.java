/*
 * Persists reader annotations (highlights, notes and bookmarks) as an ORMLite table and offers
 * static queries over them. Each annotation marks a text range by start and end paragraph ids and
 * offsets, belongs to a download item and chapter, and may sit in a folder. The list queries all
 * drop rows whose deleted flag is set and add a type filter only when a type is given. On a
 * SQLException they print it and return an empty list. getOne looks an annotation up by primary
 * key, and setRanks uses it to rewrite the order of annotations inside a folder.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.EGWApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The table name comes from TABLE and every column name below is one of the COL_ constants, so
 * queries built from those constants stay in step with the mapping.
 */
@DatabaseTable(tableName=ModelBookAnnotation.TABLE)
public class ModelBookAnnotation extends Model {

    /**
     * Kinds of annotation. The list queries take one as an optional filter, where null means every
     * kind.
     */
    public enum AnnotationType {
        HIGHLIGHT, NOTE, BOOKMARK
    }

    public static final String COL_UNIQUE_ID = "unique_id";
    public static final String COL_TITLE = "title";
    public static final String COL_TEXT = "text";
    public static final String COL_HIGHLIGHT_COLOR = "highlight_color";
    public static final String COL_ANNOTATION_TYPE = "annotation_type";
    public static final String COL_START_PARAGRAPH_ID = "start_para_id";
    public static final String COL_END_PARAGRAPH_ID = "end_para_id";
    public static final String COL_START_OFFSET = "start_offset";
    public static final String COL_END_OFFSET = "end_offset";
    public static final String COL_RANK = "rank";

    /**
     * This column holds the folder's foreign key, and getAllWhereFolderIdAndItemId matches it
     * against a plain int id.
     */
    public static final String COL_FOLDER_ID = "folder_id";

    public static final String COL_DOWNLOAD_ITEM_UNIQUE_ID = "download_item_unique_id";
    public static final String COL_BOOK_CHAPTER_ID = "book_chapter_id";
    public static final String COL_BOOK_PARAGRAPH_ID = "book_paragraph_id";
    /**
     * Soft-delete flag: every list query requires it to be false, so a row can be hidden without
     * being removed.
     */
    public static final String COL_IS_DELETED = "is_deleted";
    public static final String TABLE = "annotation";

    @DatabaseField(columnName = COL_UNIQUE_ID) private String uniqueId;
    @DatabaseField(columnName = COL_TITLE) private String title;
    @DatabaseField(columnName = COL_TEXT) private String text;
    @DatabaseField(columnName = COL_HIGHLIGHT_COLOR) private String highlightColor;
    @DatabaseField(columnName = COL_ANNOTATION_TYPE) private ModelBookAnnotation.AnnotationType annotationType;

    /**
     * A range is kept as start and end paragraph ids plus offsets, all as strings. Nothing here
     * parses or checks them, so their format is up to the callers.
     */
    @DatabaseField(columnName = COL_START_PARAGRAPH_ID) private String startParagraphId;
    @DatabaseField(columnName = COL_START_OFFSET) private String startOffset;
    @DatabaseField(columnName = COL_END_PARAGRAPH_ID) private String endParagraphId;
    @DatabaseField(columnName = COL_END_OFFSET) private String endOffset;

    /**
     * Position inside a folder listing: setRanks writes 0, 1, 2 and so on, and
     * getAllWhereFolderIdAndItemId sorts by it ascending.
     */
    @DatabaseField(columnName = COL_RANK) private int rank;

    /**
     * With foreignAutoRefresh, ORMLite loads the folder's own fields whenever an annotation is
     * read. getFolder then returns a filled object rather than one holding only its id, at the
     * cost of an extra query per row.
     */
    @DatabaseField(columnName = COL_FOLDER_ID,
            foreign = true,
            foreignAutoRefresh = true)
    private ModelFolder folder;

    /**
     * These ints tie the annotation to a downloaded item, a chapter and a paragraph. The chapter
     * query matches on the first two.
     */
    @DatabaseField(columnName = COL_DOWNLOAD_ITEM_UNIQUE_ID) private int downloadItemUniqueId;
    @DatabaseField(columnName = COL_BOOK_CHAPTER_ID) private int bookChapterId;
    @DatabaseField(columnName = COL_BOOK_PARAGRAPH_ID) private int bookParagraphId;

    @DatabaseField(columnName = COL_IS_DELETED) private boolean isDeleted;

    // Getters and setters
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setHighlightColor(String color) {
        this.highlightColor = color;
    }

    public String getHighlightColor() {
        return this.highlightColor;
    }

    public void setAnnotationType(AnnotationType annotationType) {
        this.annotationType = annotationType;
    }

    public AnnotationType getAnnotationType() {
        return this.annotationType;
    }

    public void setStartParagraphId(String startParagraphId) {
        this.startParagraphId = startParagraphId;
    }

    public String getStartParagraphId() {
        return this.startParagraphId;
    }

    public void setStartOffset(String startOffset) {
        this.startOffset = startOffset;
    }

    public String getStartOffset() {
        return this.startOffset;
    }

    public void setEndParagraphId(String endParagraphId) {
        this.endParagraphId = endParagraphId;
    }

    public String getEndParagraphId() {
        return this.endParagraphId;
    }

    public void setEndOffset(String endOffset) {
        this.endOffset = endOffset;
    }

    public String getEndOffset() {
        return this.endOffset;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }

    public void setFolder(ModelFolder folder) {
        this.folder = folder;
    }

    public ModelFolder getFolder() {
        return this.folder;
    }

    public void setDownloadItemUniqueId(int downloadItemUniqueId) {
        this.downloadItemUniqueId = downloadItemUniqueId;
    }

    public int getDownloadItemUniqueId() {
        return this.downloadItemUniqueId;
    }

    public void setBookChapterId(int bookChapterId) {
        this.bookChapterId = bookChapterId;
    }

    public int getBookChapterId() {
        return this.bookChapterId;
    }

    public void setBookParagraphId(int bookParagraphId) {
        this.bookParagraphId = bookParagraphId;
    }

    public int getBookParagraphId() {
        return this.bookParagraphId;
    }

    public void setUniqueId(String id) {
        this.uniqueId = id;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Once saved as true, the row drops out of every list query here, but getOne still finds it by
     * id.
     */
    public void setIsDeleted(boolean is) {
        this.isDeleted = is;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }
    // END Getters and setters

    public static ModelBookAnnotation getOne(DatabaseHelper dbHelper, int id) {
        // This stays null unless the query finds a row. A SQLException is printed and also yields
        // null, so callers must check for null, as setRanks does.
        ModelBookAnnotation annotation = null;

        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation =
                    dbHelper.getCachedDao(ModelBookAnnotation.class);
            PreparedQuery<ModelBookAnnotation> query =
                    daoAnnotation.queryBuilder().where().eq("_id", id).prepare();
            annotation = daoAnnotation.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return annotation;
    }

    /**
     * Overload without a type filter: it passes null, which skips the type clause.
     */
    public static List<ModelBookAnnotation> getAllWhereDownloadItemUniqueIdAndChapterId(DatabaseHelper dbHelper,
                                                                                        int downloadItemUniqueId, int chapterId) {
        return getAllWhereDownloadItemUniqueIdAndChapterId(dbHelper, downloadItemUniqueId, chapterId, null);
    }

    public static List<ModelBookAnnotation> getAllWhereDownloadItemUniqueIdAndChapterId(DatabaseHelper dbHelper,
                                                                                        int downloadItemUniqueId, int chapterId,
                                                                                        AnnotationType annotationType) {
        List<ModelBookAnnotation> list;
        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation =
                    dbHelper.getCachedDao(ModelBookAnnotation.class);
            // A row must match both the chapter and the download item and must not be deleted. No
            // order is set, so rows come back in whatever order the database returns.
            Where<ModelBookAnnotation, Integer> query = daoAnnotation.queryBuilder().where()
                    .eq(COL_BOOK_CHAPTER_ID, chapterId)
                    .and().eq(COL_DOWNLOAD_ITEM_UNIQUE_ID, downloadItemUniqueId)
                    .and().eq(COL_IS_DELETED, false);

            // The clause is added only for a non-null type, so null returns all three kinds.
            if (annotationType != null) {
                query = query.and().eq(COL_ANNOTATION_TYPE, annotationType);
            }

            list = daoAnnotation.query(query.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            // On failure the caller gets an empty list rather than null.
            list = new ArrayList<ModelBookAnnotation>();
        }

        return list;
    }

    public static List<ModelBookAnnotation> getAll(DatabaseHelper dbHelper) {
        return getAll(dbHelper, null);
    }

    public static List<ModelBookAnnotation> getAll(DatabaseHelper dbHelper, AnnotationType type) {
        List<ModelBookAnnotation> list;
        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation =
                    dbHelper.getCachedDao(ModelBookAnnotation.class);

            // Ascending download item id groups each item's annotations together. Within one item
            // no further order is set.
            QueryBuilder<ModelBookAnnotation, Integer> queryBuilder = daoAnnotation.queryBuilder()
                    .orderBy(COL_DOWNLOAD_ITEM_UNIQUE_ID, true);
            Where<ModelBookAnnotation, Integer> query =
                    queryBuilder.where().eq(COL_IS_DELETED, false);
            if (type != null) {
                query = query.and().eq(COL_ANNOTATION_TYPE, type);
            }

            list = daoAnnotation.query(query.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<ModelBookAnnotation>();
        }

        return list;
    }

    /**
     * Delegates with a null type, so every annotation kind in the folder qualifies.
     */
    public static List<ModelBookAnnotation> getAllWhereFolderIdAndItemId(DatabaseHelper dbHelper,
                                                                          int folderId, Integer itemId) {
        return getAllWhereFolderIdAndItemId(dbHelper, null, folderId, itemId);
    }

    public static List<ModelBookAnnotation> getAllWhereFolderIdAndItemId(DatabaseHelper dbHelper,
                                                                         AnnotationType type,
                                                                         int folderId,
                                                                         Integer itemId) {
        List<ModelBookAnnotation> list;
        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation =
                    dbHelper.getCachedDao(ModelBookAnnotation.class);
            // Sorts by rank first and item id second. Rows that were never ranked all hold rank 0
            // and tie, so among them item id decides.
            QueryBuilder<ModelBookAnnotation, Integer> builder =
                    daoAnnotation.queryBuilder()
                            .orderBy(COL_RANK, true)
                            .orderBy(COL_DOWNLOAD_ITEM_UNIQUE_ID, true);
            Where<ModelBookAnnotation, Integer> query =
                    builder.where().eq(COL_FOLDER_ID, folderId).and().eq(COL_IS_DELETED, false);
            if (type != null) {
                query = query.and().eq(COL_ANNOTATION_TYPE, type);
            }
            // A null itemId keeps every item in the folder; otherwise only that download item's
            // rows remain.
            if (itemId != null) {
                query = query.and().eq(COL_DOWNLOAD_ITEM_UNIQUE_ID, itemId);
            }
            list = daoAnnotation.query(query.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<ModelBookAnnotation>();
        }

        return list;
    }

    /**
     * Ranks follow list order: for ids [7, 3, 9], annotation 7 gets rank 0, 3 gets 1 and 9 gets 2.
     * getAllWhereFolderIdAndItemId then returns them in that order.
     */
    public static void setRanks(ArrayList<Integer> ids) {
        // A null or empty list is refused with an unchecked exception before anything is written.
        if (ids == null || ids.size() == 0) {
            throw new RuntimeException("ids length has to be greater than 0.");
        }

        // Uses the application's shared helper instead of taking one as a parameter.
        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        int rank = 0;

        try {
            Dao<ModelBookAnnotation, ?> dao = dbHelper.getDao(ModelBookAnnotation.class);

            for (Integer id: ids) {
                // Each id is loaded and updated one at a time with no transaction here. If a later
                // id is missing or fails, ranks already written stay stored.
                ModelBookAnnotation annotation = getOne(dbHelper, id);
                if (annotation == null) {
                    throw new RuntimeException("No annotation for id: " + id);
                }
                annotation.setRank(rank);
                dao.update(annotation);
                rank++;
            }
        } catch (SQLException e) {
            // A SQLException is printed and ends the method without telling the caller.
            e.printStackTrace();
            return;
        }
    }
}
