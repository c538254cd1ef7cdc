package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One line of text per note property.
 */
public class PropertyListAdapter extends ArrayAdapter<String> {

    public PropertyListAdapter(Context context, List<String> properties) {
        super(context, android.R.layout.simple_list_item_1, properties);
    }
}
