package quasavio.calle.bluetoothRCcontroller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the option menu: each text with its icon on the left. There are as many rows as texts;
 * pic may hold more entries than that.
 */
public class ArrayAdapterTextPic extends ArrayAdapter<String> {

	private final Integer[] pic;

	public ArrayAdapterTextPic(Context context, String[] text, Integer[] pic) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, text);
		this.pic = pic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// pic needs an entry for every text row; a null entry throws on unboxing, and 0 leaves the
		// row without an icon.
		row.setCompoundDrawablesWithIntrinsicBounds(pic[position], 0, 0, 0);
		// The padding is in pixels, so the gap looks smaller on denser screens.
		row.setCompoundDrawablePadding(16);
		return row;
	}
}
