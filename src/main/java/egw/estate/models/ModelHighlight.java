/*
 * Maps one row of the highlight table, a colour and a name, through ORMLite. Only the colour has a
 * getter here.
 */
package egw.estate.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A highlight colour the user can pick, stored as "#RRGGBB".
 */
@DatabaseTable(tableName = "highlight")
public class ModelHighlight extends Model {
    public static final String COL_COLOR = "color";
    public static final String COL_NAME = "name";

    /**
     * Text in the "#RRGGBB" form; the start test expects "#FFFF00" in the first row.
     */
    @DatabaseField(columnName = COL_COLOR)
    private String color;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }
}
