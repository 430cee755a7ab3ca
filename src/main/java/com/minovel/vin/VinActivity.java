/*
 * Shows the VIN screen, whose button replaces it with the plate scanner.
 */
package com.minovel.vin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.h1cd.scrm.R;
import com.minovel.plate.PlateActivity;

public class VinActivity extends Activity {

    public static void startActivity(Context context) {
        // Opens without a transition animation, matching the swap to and from PlateActivity.
        context.startActivity(new Intent(context, VinActivity.class).addFlags(Intent.
                FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin);
        findViewById(R.id.toScanPlate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlateActivity.startActivity(VinActivity.this);
                // Finishing lets the plate screen take this one's place instead of stacking on it;
                // overridePendingTransition(0, 0) has to come after startActivity and finish to
                // cancel their animations.
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }
}
