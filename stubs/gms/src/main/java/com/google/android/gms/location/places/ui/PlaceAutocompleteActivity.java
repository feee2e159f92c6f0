// Stand-in for Play services' place autocomplete screen: the text typed becomes a place at the device's last known location.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

public class PlaceAutocompleteActivity extends Activity {
    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setId(android.R.id.edit);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                pick();
                return true;
            }
        });
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        });
        layout.addView(query);
        layout.addView(done);
        setContentView(layout);
    }

    private void pick() {
        String text = query.getText().toString().trim();
        if (text.isEmpty()) return;
        Location here = LocationServices.getFusedLocationProviderClient(this).getLastLocation().getResult();
        // Name and address are both the typed text, and the position is the last known fix, or 0,0
        // without one; the library returns a real place chosen from search predictions.
        setResult(RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.NAME, text)
                .putExtra(PlaceAutocomplete.ADDRESS, text)
                .putExtra(PlaceAutocomplete.LAT, here == null ? 0.0 : here.getLatitude())
                .putExtra(PlaceAutocomplete.LNG, here == null ? 0.0 : here.getLongitude()));
        finish();
    }
}
