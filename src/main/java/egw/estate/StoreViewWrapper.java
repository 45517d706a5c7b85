package egw.estate;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one store row, kept in the row's tag so they are looked up once.
 */
public class StoreViewWrapper {
    TextView bookTitle;
    TextView bookDesc;
    TextView bookSize;
    ImageView bookImage;
    Button downloadButton;
    Button openButton;
    Button cancelButton;
    int position;
}
