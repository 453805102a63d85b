/*
 * Shows a fixed array of ImageTextItem entries as rows of image_text_item. Each row is one
 * TextView showing the item's string resource, with the item's drawable on its left when Image is
 * positive. Rows are inflated only when no recycled view is passed in.
 */
package geocaching.columbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import geocaching.columbus.R;

public class ImageTextAdapter extends ArrayAdapter<ImageTextItem>{

    private ImageTextItem[] items;
    private Context mContext;

    public ImageTextAdapter(Context context, int textViewResourceId, ImageTextItem[] items) {

        super(context , textViewResourceId, items);

        this.items = items;
        this.mContext = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.image_text_item, null);
        }
                ImageTextItem o = items[position];
                if (o != null) {
                        TextView tvTitle = (TextView) v.findViewById(R.id.tvText);


                        // Image holds a drawable resource id, and values of 0 or less skip the
                        // icon.
                        if (o.Image>0)
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(o.Image), null, null, null);

                        // Text is a string resource id, so setText resolves it through the
                        // resources.
                        tvTitle.setText(o.Text);



                }

        return v;

    }


}
