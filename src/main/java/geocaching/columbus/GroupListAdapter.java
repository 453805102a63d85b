package geocaching.columbus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The groups by name, one row each showing the name. With the special rows, "All" (ID -1) and
 * "Uncategorized" (ID 0) come first, matching ListFilter.GroupID.
 */
public class GroupListAdapter extends ArrayAdapter<Group> {

	public List<Group> list;

	public GroupListAdapter(GpsData base, boolean withSpecialRows) {
		this(base, Group.GetAll(base.db), withSpecialRows);
	}

	private GroupListAdapter(GpsData base, List<Group> groups, boolean withSpecialRows) {
		super(base.ctx, android.R.layout.simple_list_item_1, groups);
		list = groups;
		if (withSpecialRows) {
			Group all = new Group();
			all.ID = -1;
			all.Name = base.ctx.getString(R.string.all_groups);
			Group none = new Group();
			none.ID = 0;
			none.Name = base.ctx.getString(R.string.uncategorized);
			list.add(0, all);
			list.add(1, none);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setText(list.get(position).Name);
		return tv;
	}
}
