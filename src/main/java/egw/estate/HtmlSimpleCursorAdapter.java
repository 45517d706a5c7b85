package egw.estate;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * A SimpleCursorAdapter whose texts are shown as HTML, as chapter titles hold markup.
 */
public class HtmlSimpleCursorAdapter extends SimpleCursorAdapter {
    public HtmlSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void setViewText(TextView v, String text) {
        v.setText(Html.fromHtml(text == null ? "" : text));
    }
}
