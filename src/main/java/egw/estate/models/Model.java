package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;

import java.sql.SQLException;

/**
 * Base model class includes useful methods to enforce abstractions, getters and setters.
 */
public abstract class Model {

    /**
     * The key is stored in column "_id". allowGeneratedIdInsert lets a row keep an id that was set
     * explicitly instead of always getting a generated one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "_id")
    protected int id;

    public static final String COL_ID = "_id";

    /** setId, used by the ORMLite framework */
    public void setId(int id) {
        this.id = id;
    }

    /** getId, primary key in database, not to be confused with publication code ;) */
    public int getId() {
        return this.id;
    }

    /** getOne - Includes some convenience abstractions too to make it easier to pass in dbHelper without
     * worrying about whether it's internal or external source. Also prevents business code from
     * needing to know about things like Dao or ConnectionResource from the ORMLite framework.
     */
    public static <T> T getOne(DatabaseHelper dbHelper, Class<T> clazz, int id) {
        // Passes null for the external helper, so the private overload uses dbHelper.
        return getOne(dbHelper, null, clazz, id);
    }

    /** getOne, convenience wrapper for external source databases*/
    public static <T> T getOne(DatabaseHelperExternal dbHelperExt, Class<T> clazz, int id){
        // Passes null for the internal helper, so the private overload falls through to
        // dbHelperExt.
        return getOne(null, dbHelperExt, clazz, id);
    }

    /** getOne, private method underlying public wrappers*/
    private static <T> T getOne(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt, Class<T> clazz, int id) {
        T item = null;
        Dao<T, Integer> dao;
        QueryBuilder<T, Integer> qb;
        PreparedQuery<T> pq;

        try {
            dao = getDao(clazz, dbHelper, dbHelperExt);
            qb = dao.queryBuilder();
            qb.where().eq(Model.COL_ID, id); // Target id
            pq = qb.prepare();
            item = dao.queryForFirst(pq);

        } catch (SQLException e ) {
            e.printStackTrace();
        }

        return item;
    }

    /** getDao - Another private convenience 'wrapper' so one method can decide
     * where to getDao from based on which DatabaseHelper is passed. This is just used internally
     * by wrapper methods above.
     */
    private static <T> Dao<T, Integer> getDao(Class<T> clazz, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt) throws SQLException {
        // The internal helper wins when both are non-null. When both are null the call on
        // dbHelperExt throws NullPointerException, which getOne does not catch.
        return dbHelper != null ?  getDao(clazz, dbHelper) : getDao(clazz, dbHelperExt);
    }

    private static <T> Dao<T, Integer> getDao(Class<T> clazz, DatabaseHelper dbHelper) throws SQLException {
        return dbHelper.getCachedDao(clazz);
    }

    private static <T> Dao<T, Integer> getDao(Class<T> clazz, DatabaseHelperExternal dbHelperExt) throws SQLException {
        return dbHelperExt.getCachedDao(clazz);
    }


}
