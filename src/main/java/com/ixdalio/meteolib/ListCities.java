/*
 * Lets the user pick one city from the string array passed in the "cities" intent extra, with
 * type-to-filter on the list, and returns the choice to the caller as the "city" extra with
 * RESULT_OK.
 */
package com.ixdalio.meteolib;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class ListCities extends ListActivity {

    private String[] mCities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCities = getIntent().getStringArrayExtra("cities");
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCities));
        // Typing narrows the list, so positions then refer to the filtered list.
        getListView().setTextFilterEnabled(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent it = new Intent();
                // getItemAtPosition reads from the adapter, so the filtered item is returned
                // rather than mCities[position].
                it.putExtra("city", (String) parent.getItemAtPosition(position));
                setResult(RESULT_OK, it);
                finish();
            }
        });
    }
}
