/*
 * Exports folders and book annotations to two CSV files and imports them back, merging into the
 * database. Export writes one row per folder (id, name, parent id or "null") and one 16-column row
 * per annotation; import reads the same column positions, so both methods must change together.
 * Both files sit in the external storage root when it is writable, otherwise in the app's files
 * directory. Import reads folders first so annotation rows can resolve their folder ids, matches
 * each annotation to an existing row by unique id or by its position fields before making a new
 * one, and records each highlight color as a ModelHighlight. Each method returns true only when it
 * runs to the end.
 */
package egw.estate;

import android.content.Context;
import android.os.Environment;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.ModelHighlight;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class CsvStudyCenter {
    /**
     * Returns true only when both files were written; false when there are no annotations or on
     * IOException or SQLException.
     */
    public static boolean doExport(Context c, DatabaseHelper dbHelper) {
        CSVWriter folderWriter = null, annotWriter = null;
        try {
            File folderFile = getFolderFile(c);
            File annotationFile = getAnnotationFile(c);
            if (folderFile == null || annotationFile == null) {
                return false;
            }

            // Get all annotations
            Dao<ModelBookAnnotation, Integer> dao = dbHelper.getCachedDao(ModelBookAnnotation.class);
            List<ModelBookAnnotation> annotationsList = dao.queryForAll();
            // With no annotations the method stops before either file is opened, so any earlier
            // export files are left as they were.
            if (annotationsList.isEmpty()) {
                return false;
            }

            folderWriter = new CSVWriter(new FileWriter(folderFile));
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // One row per folder in queryForAll order: id, name, parent id.
            for (ModelFolder folder : daoFolder.queryForAll()) {
                String[] out = new String[3];
                out[0] = String.valueOf(folder.getId());
                out[1] = folder.getName();
                ModelFolder parent = folder.getParentFolder();
                // The ternary yields a null Integer for a top-level folder, and String.valueOf
                // turns it into the text "null", which doImport checks for.
                out[2] = String.valueOf(parent == null ? null : parent.getId());
                folderWriter.writeNext(out);
            }
            // The folder file is closed here, before the annotation writer opens, because the
            // finally block closes only one of the two writers.
            if (folderWriter != null) {
                try {
                    folderWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            annotWriter = new CSVWriter(new FileWriter(annotationFile));
            for (ModelBookAnnotation modelBookAnnotation : annotationsList) {
                // Columns: 0 id, 1 end offset, 2 end paragraph, 3 color, 4 start offset, 5 start
                // paragraph, 6 text, 7 title, 8 type, 9 chapter, 10 paragraph, 11 download item,
                // 12 folder id or "null", 13 rank, 14 unique id, 15 deleted flag; doImport reads
                // by these indexes.
                String[] out = new String[16];
                out[0] = String.valueOf(modelBookAnnotation.getId());
                out[1] = modelBookAnnotation.getEndOffset();
                out[2] = modelBookAnnotation.getEndParagraphId();
                out[3] = modelBookAnnotation.getHighlightColor();
                out[4] = modelBookAnnotation.getStartOffset();
                out[5] = modelBookAnnotation.getStartParagraphId();
                out[6] = modelBookAnnotation.getText();
                out[7] = modelBookAnnotation.getTitle();
                out[8] = String.valueOf(modelBookAnnotation.getAnnotationType());
                out[9] = String.valueOf(modelBookAnnotation.getBookChapterId());
                out[10] = String.valueOf(modelBookAnnotation.getBookParagraphId());
                out[11] = String.valueOf(modelBookAnnotation.getDownloadItemUniqueId());
                ModelFolder folder = modelBookAnnotation.getFolder();
                // A deleted annotation may name a folder deleted with it, so it is written without one.
                out[12] = String.valueOf(folder == null || modelBookAnnotation.getIsDeleted() ? null : folder.getId());
                out[13] = String.valueOf(modelBookAnnotation.getRank());
                out[14] = modelBookAnnotation.getUniqueId();
                out[15] = String.valueOf(modelBookAnnotation.getIsDeleted());
                annotWriter.writeNext(out);
            }
            // The finally block still runs and closes annotWriter before the method returns.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // close whichever writer was opened last
            if (annotWriter != null) {
                try {
                    annotWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (folderWriter != null) {
                try {
                    folderWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an IOException or SQLException was caught.
        return false;
    }

    public static File getFolderFile(Context c) {
        return getFile(c, "egw_folders.csv");
    }

    public static File getAnnotationFile(Context c) {
        return getFile(c, "egw_annotations.csv");
    }

    /**
     * Export and import each call this separately, so each uses the directory chosen by external
     * storage writability at the time of its own call.
     */
    private static File getFile(Context c, String fileName) {
        File folder;
        File output;
        if (!FileManager.isExternalMediaWritable()) {
            folder = c.getFilesDir();
            output = new File(folder, fileName);
        } else {
            folder = Environment.getExternalStorageDirectory();
            output = new File(folder, fileName);
        }
        return output;
    }

    /**
     * Returns false if the folder file is missing or reading fails, true once both files have been
     * read through.
     */
    public static boolean doImport(Context c, DatabaseHelper dbHelper) {
        File folderFile = getFolderFile(c);
        File annotationFile = getAnnotationFile(c);
        if (folderFile == null || annotationFile == null) {
            return false;
        }

        CSVReader folderReader = null, annotReader = null;
        try {
            folderReader = new CSVReader(new FileReader(folderFile));
        } catch (FileNotFoundException e1) {
            // nothing to import without the folder file
            return false;
        }

        try {
            String[] row;
            Dao<ModelFolder, Integer> daoFolder = dbHelper.getCachedDao(ModelFolder.class);
            // A parent is found only if its id is already in the database; e.g. row
            // "3","Notes","null" saves folder 3 with no parent, while a parent listed later in the
            // file is not yet stored, so that folder gets a null parent.
            while ((row = folderReader.readNext()) != null) {
                ModelFolder folder = new ModelFolder();
                // The exported id is kept, so createOrUpdate overwrites a folder with the same id
                // instead of adding a copy.
                folder.setId(Integer.parseInt(row[0]));
                folder.setName(row[1]);

                if (!row[2].equals("null")) {
                    ModelFolder parent = daoFolder.queryForId(Integer.parseInt(row[2]));
                    folder.setParentFolder(parent);
                }
                daoFolder.createOrUpdate(folder);
            }

            // Get all annotations
            Dao<ModelBookAnnotation, Integer> daoAnnotation = dbHelper.getCachedDao(ModelBookAnnotation.class);

            annotReader = new CSVReader(new FileReader(annotationFile));

            while ((row = annotReader.readNext()) != null) {
                ModelBookAnnotation annotation = null;
                // Rows of 15 or more columns carry a unique id; an id of length 0 or 1 is skipped
                // and the row falls back to matching by position.
                if (row.length >= 15 && row[14].length() > 1) {
                    QueryBuilder<ModelBookAnnotation, Integer> query = daoAnnotation.queryBuilder();
                    annotation = daoAnnotation.queryForFirst(query.where().eq("unique_id",row[14]).prepare());
                }

                if (annotation == null) {
                    try {
                        QueryBuilder<ModelBookAnnotation, Integer> query = daoAnnotation.queryBuilder();
                        // Fallback match on type, chapter, paragraph, download item, and both
                        // offsets and paragraph ids; any exception here, such as a
                        // NumberFormatException, is logged and counts as no match. Column 0 is
                        // never used for matching.
                        annotation = daoAnnotation.queryForFirst(query
                                .where().eq("annotation_type", ModelBookAnnotation.AnnotationType.valueOf(row[8]))
                                .and()
                                .eq("book_chapter_id", Integer.parseInt(row[9]))
                                .and()
                                .eq("book_paragraph_id", Integer.parseInt(row[10]))
                                .and()
                                .eq("download_item_unique_id", Integer.parseInt(row[11]))
                                .and()
                                .eq("start_offset", row[4])
                                .and()
                                .eq("start_para_id", row[5])
                                .and()
                                .eq("end_offset", row[1])
                                .and()
                                .eq("end_para_id", row[2])
                                .prepare());
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                if (annotation == null) {
                    // No match: createOrUpdate below then inserts this as a new row.
                    annotation = new ModelBookAnnotation();
                }

                annotation.setEndOffset(row[1]);
                annotation.setEndParagraphId(row[2]);
                annotation.setHighlightColor(row[3]);
                annotation.setStartOffset(row[4]);
                annotation.setStartParagraphId(row[5]);
                annotation.setText(row[6]);
                annotation.setTitle(row[7]);
                // Parse errors here are not caught: IllegalArgumentException or
                // NumberFormatException leaves doImport after the finally block closes the
                // readers, and rows already saved stay saved.
                annotation.setAnnotationType(ModelBookAnnotation.AnnotationType.valueOf(row[8]));
                annotation.setBookChapterId(Integer.parseInt(row[9]));
                annotation.setBookParagraphId(Integer.parseInt(row[10]));
                annotation.setDownloadItemUniqueId(Integer.parseInt(row[11]));

                // A folder id must resolve after the folder import; if not, the RuntimeException
                // ends the import with earlier rows already stored.
                if (!row[12].equals("null")) {
                    ModelFolder f = daoFolder.queryForId(Integer.parseInt(row[12]));
                    if (f == null) {
                        throw new RuntimeException("Folder cannot be null.");
                    }
                    annotation.setFolder(f);
                }
                annotation.setRank(Integer.parseInt(row[13]));
                // Columns 14 and 15 are optional; shorter rows keep the unique id and deleted flag
                // already on the matched or new annotation.
                if(row.length>=15) {
                    annotation.setUniqueId(row[14]);
                }
                if(row.length>=16) {
                    annotation.setIsDeleted(Boolean.valueOf(row[15]));
                }
                daoAnnotation.createOrUpdate(annotation);

                if (annotation.getAnnotationType().equals(ModelBookAnnotation.AnnotationType.HIGHLIGHT)) {
                    // add all highlights to the highlight cache
                    Dao<ModelHighlight, Integer> daoH = dbHelper.getCachedDao(ModelHighlight.class);
                    // A highlight color not yet in ModelHighlight is added with its color string
                    // as its name as well, so it appears in the color grid.
                    ModelHighlight h = daoH.queryForFirst(daoH.queryBuilder().where()
                            .eq("color", annotation.getHighlightColor()).prepare());

                    if (h == null) {
                        h = new ModelHighlight();
                        h.setColor(annotation.getHighlightColor());
                        h.setName(annotation.getHighlightColor());
                        daoH.create(h);
                    }
                }
            }

            return true;
        } catch (FileNotFoundException e) {
            // a missing annotation file means there is nothing to import
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // close both readers that were opened
            if (annotReader != null) {
                try {
                    annotReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (folderReader != null) {
                try {
                    folderReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

}
