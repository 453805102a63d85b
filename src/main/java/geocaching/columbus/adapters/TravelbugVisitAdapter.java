/*
 * Binds travel bugs to tblistitem_log_visit rows, each showing the bug's name and a spinner of its
 * possible log actions. getView inflates or reuses a row and calls FillLayout, which finds the two
 * widgets into fields that FillDetails then fills. The spinner starts at the bug's stored action
 * index, and its listener writes the chosen index back to that field, so the list holds the user's
 * choices.
 */
package geocaching.columbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;

import java.util.List;

public class TravelbugVisitAdapter extends ArrayAdapter<TravelBug>{

    private List<TravelBug> items;
    GpsData base;

    /**
     * Leaves items unset while getView indexes items, so only the list form can back a list view.
     */
    public TravelbugVisitAdapter(GpsData base) {

        super(base.ctx , 0);
        this.base=base;
    }

    public TravelbugVisitAdapter(GpsData base,List<TravelBug> items) {

        super(base.ctx , 0,items);

        this.items = items;
        this.base=base;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        View vv;
        final TravelBug o = items.get(position);

                vv=v;

                if (vv == null) {
                        LayoutInflater vi = (LayoutInflater) base.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        vv = vi.inflate(R.layout.tblistitem_log_visit, null);
                }
                        if (o != null) {

                            // The row's tag holds the bug id.
                            vv.setTag(Integer.valueOf(o.id));

                           FillLayout(o,vv,position);


                }





        return vv;

    }


    TextView tvName;
    Spinner sAction;

    /**
     * The found widgets go into shared fields, so FillDetails must follow before the next row is
     * bound.
     */
    public void FillLayout(final TravelBug o,View v,int position)
    {
        tvName = (TextView) v.findViewById(R.id.tvName);
       sAction = (Spinner) v.findViewById(R.id.sAction);

        FillDetails(o,v);
    }


    private void FillDetails(final TravelBug o, View v)
    {


        tvName.setText(o.Name);


        // A new spinner adapter is built over o.actions on every bind, so a recycled row always
        // offers this bug's own actions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(base.ctx, android.R.layout.simple_spinner_item,o.actions);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sAction.setAdapter(adapter);

        // action must be a valid index into o.actions, because it selects the spinner entry at
        // that position.
        sAction.setSelection(o.action);

       // the chosen log action is stored on the travel bug
       sAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // position indexes o.actions. The listener is replaced on each bind, so the
                // choice lands on the bug the row currently shows.
                o.action = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }


        });


    }
}
