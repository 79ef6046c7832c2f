/*
 * Handles a pick in the simulation choice dialog. An index below SIM_NAMES.length applies that
 * sim, the next index arms airport-tap placement and shows a hint, and any later index clears the
 * sim.
 */
package com.calbevex.compassdot.horizon;

import android.content.DialogInterface;
import android.widget.Toast;

class SimChoiceClick implements DialogInterface.OnClickListener {
	final GliderListActivity activity; final Runnable applySimUi;
SimChoiceClick(GliderListActivity a,Runnable r){activity=a;applySimUi=r;}
public void onClick( DialogInterface  dialog, int which) {
      try {
        if (which < GliderListActivity.SIM_NAMES.length) {
          activity.applySim(which);
        } else if (which == GliderListActivity.SIM_NAMES.length) {
          SimCityArm.arm();
          Toast.makeText(activity,
              "Tap an airport on Maps view to set sim @ ~5000 ft AGL",
              Toast.LENGTH_LONG).show();
        } else {
          activity.clearSim();
        }
        // The UI refresh runs after whichever branch completed without throwing.
        if (applySimUi != null) applySimUi.run();
      } catch (Throwable t) { }
    }
}
