/*
 * Pairs a string resource id with a drawable resource id for one ImageTextAdapter row.
 */
package geocaching.columbus.adapters;

public class ImageTextItem {

    public int Text;
    public int Image;

    public ImageTextItem(int strText,int res)
    {
        Text=strText;
        Image=res;
    }
}
