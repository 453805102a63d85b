/*
 * Collapsible bar for switching between the cache, travel bug and group lists. The arrow shows or
 * hides the three icons, and each icon stores its list index under TAB_LIST_NAME before starting
 * the matching list screen. The host context must be a TabActivity, because the listeners cast it
 * to reach its GpsData.
 */
package geocaching.columbus.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import geocaching.columbus.CacheList;
import geocaching.columbus.GroupList;
import geocaching.columbus.R;
import geocaching.columbus.TravelBugList;

public class TabsList extends FrameLayout {


    private Context mContext;

    private ActivityUtils activityUtils;
    LinearLayout llArrow;
    LinearLayout llTabs;
    ImageView ivArrow;

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public TabsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        activityUtils = new ActivityUtils();
        // ActivityUtils bound to this context supplies the stored list index and the setter the
        // icons use.
        activityUtils.onCreate(mContext);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The tabs_list layout must hold ivTab1 to ivTab3, ivArrow, llArrow and llTabs.
        inflater.inflate(R.layout.tabs_list, this);


        ImageView bTab1 = (ImageView) findViewById(R.id.ivTab1);
        ImageView bTab2 = (ImageView) findViewById(R.id.ivTab2);
        ImageView bTab3 = (ImageView) findViewById(R.id.ivTab3);

        ivArrow = (ImageView) findViewById(R.id.ivArrow);
        llArrow = (LinearLayout) findViewById(R.id.llArrow);
        llTabs = (LinearLayout) findViewById(R.id.llTabs);


        llArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Visibility is read from the view itself, so the toggle keeps no state of its
                // own; the arrow image swaps with each state.
                if (llTabs.getVisibility() != VISIBLE) {

                    llTabs.setVisibility(VISIBLE);
                    ivArrow.setImageResource(R.drawable.icon_list_arrow);
                } else {
                    llTabs.setVisibility(GONE);
                    ivArrow.setImageResource(R.drawable.icon_list_arrow_back);
                }

            }
        });

        // The stored list index is read and switched on, but every branch, default included, wires
        // the same three listeners, so the stored value does not change the outcome.
        int selectedTab = activityUtils.GetParam(activityUtils.TAB_LIST_NAME, 0);

        switch (selectedTab) {
            case 0:
                bTab1.setOnClickListener(new Clicker(0));
                bTab2.setOnClickListener(new Clicker(1));
                bTab3.setOnClickListener(new Clicker(2));
                break;
            case 1:
                bTab1.setOnClickListener(new Clicker(0));
                bTab2.setOnClickListener(new Clicker(1));
                bTab3.setOnClickListener(new Clicker(2));
                break;
            case 2:
                bTab1.setOnClickListener(new Clicker(0));
                bTab2.setOnClickListener(new Clicker(1));
                bTab3.setOnClickListener(new Clicker(2));
                break;
            default:
                bTab1.setOnClickListener(new Clicker(0));
                bTab2.setOnClickListener(new Clicker(1));
                bTab3.setOnClickListener(new Clicker(2));
                break;

        }


    }

    /**
     * Maps the icon index to a list constant and a screen: 0 stores TAB_LIST_CACHE and opens
     * CacheList, 1 TAB_LIST_TB and TravelBugList, 2 TAB_LIST_GROUPS and GroupList.
     */
    private class Clicker implements View.OnClickListener {

        private Integer tab;

        public Clicker(Integer tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View v) {
            switch (tab) {
                case 0:
                    // The index is stored before the start so the next screen can read its own
                    // list index; an index outside 0 to 2 does nothing.
                    activityUtils.SetParam(activityUtils.TAB_LIST_NAME, activityUtils.TAB_LIST_CACHE);
                    ((TabActivity) mContext).base.StartActivity(CacheList.class);
                    break;
                case 1:
                    activityUtils.SetParam(activityUtils.TAB_LIST_NAME, activityUtils.TAB_LIST_TB);
                    ((TabActivity) mContext).base.StartActivity(TravelBugList.class);
                    break;
                case 2:
                    activityUtils.SetParam(activityUtils.TAB_LIST_NAME, activityUtils.TAB_LIST_GROUPS);
                    ((TabActivity) mContext).base.StartActivity(GroupList.class);
                    break;

            }
        }

    }

}
