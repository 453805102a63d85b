/*
 * Bottom tab bar view that inflates five tabs and highlights the one whose index ActivityUtils
 * last stored. On a click it stores the new index, then asks GpsData to start that tab's screen.
 * The logo opens the about box and the menu icon opens the host activity's options menu. base is
 * not set here, so the owner must assign it before the first click, because the logo and every tab
 * listener go through it.
 */
package geocaching.columbus.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import geocaching.columbus.CacheDetail;
import geocaching.columbus.CacheList;
import geocaching.columbus.Compass;
import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.settings_and_other;

public class Tabs extends LinearLayout {
    private Context mContext;
    public GpsData base;
    private ActivityUtils activityUtils;

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public Tabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is kept for the options-menu call and is bound to ActivityUtils for reading
        // the stored tab.
        mContext = context;
        activityUtils = new ActivityUtils();
        activityUtils.onCreate(mContext);
        // The inflated layout must define all five tab icons, their containers, iMenu and bLogo,
        // or the lookups below return null.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabslayout, this);


        ImageView bTab1 = (ImageView) findViewById(R.id.bTab1);
        ImageView bTab2 = (ImageView) findViewById(R.id.bTab2);
        ImageView bTab3 = (ImageView) findViewById(R.id.bTab3);
        ImageView bTab4 = (ImageView) findViewById(R.id.bTab4);
        ImageView bTab5 = (ImageView) findViewById(R.id.bTab5);
        ImageView iMenu = (ImageView) findViewById(R.id.iMenu);
        ImageView bLogo = (ImageView) findViewById(R.id.bLogo);

        LinearLayout lTab1 = (LinearLayout) findViewById(R.id.lTab1);
        LinearLayout lTab2 = (LinearLayout) findViewById(R.id.lTab2);
        LinearLayout lTab3 = (LinearLayout) findViewById(R.id.lTab3);
        LinearLayout lTab4 = (LinearLayout) findViewById(R.id.lTab4);
        LinearLayout lTab5 = (LinearLayout) findViewById(R.id.lTab5);

        // Indices follow ActivityUtils: 0 list, 1 detail, 2 map, 3 compass, 4 settings; any other
        // stored value highlights nothing.
        int selectedTab = activityUtils.GetTab();

        switch (selectedTab) {
            case 0:
                bTab1.setImageResource(R.drawable.icon_list_on);
                lTab1.setBackgroundResource(R.drawable.selected_tab);
                break;
            case 1:
                bTab2.setImageResource(R.drawable.icon_detail_on);
                lTab2.setBackgroundResource(R.drawable.selected_tab);
                break;
            case 2:
                bTab3.setImageResource(R.drawable.icon_map_on);
                lTab3.setBackgroundResource(R.drawable.selected_tab);
                break;
            case 3:
                bTab4.setImageResource(R.drawable.icon_kompas_on);
                lTab4.setBackgroundResource(R.drawable.selected_tab);
                break;
            case 4:
                bTab5.setImageResource(R.drawable.icon_settings_on);
                lTab5.setBackgroundResource(R.drawable.selected_tab);
                break;
        }

        bLogo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Utils u = new Utils(base);
                u.AboutBox();
            }
        });

        iMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ((Activity) mContext).openOptionsMenu();

            }
        });

        lTab1.setOnClickListener(new Clicker(0));
        lTab2.setOnClickListener(new Clicker(1));

        // The map and compass tabs get no listener while they are current, so tapping them does
        // not start a second copy; the other tabs relaunch even when current.
        if (selectedTab != 2)
            lTab3.setOnClickListener(new Clicker(2));

        if (selectedTab != 3)
            lTab4.setOnClickListener(new Clicker(3));

        lTab5.setOnClickListener(new Clicker(4));


    }

    /**
     * Listener bound to one tab index; the index is stored first, so a Tabs view built by the
     * started screen highlights that tab.
     */
    private class Clicker implements View.OnClickListener {
        private Integer tab;

        public Clicker(Integer tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View v) {

            activityUtils.SetTab(tab);
            switch (tab) {
                case 0:
                    base.StartActivity(CacheList.class);
                    break;
                case 1:
                    base.StartActivity(CacheDetail.class);
                    break;
                case 2:
                    // The map opens through StartMap instead of StartActivity.
                    base.StartMap();
                    break;
                case 3:
                    base.StartActivity(Compass.class);
                    break;
                case 4:
                    base.StartActivity(settings_and_other.class);
                    break;
            }
        }

    }


}
