/*
 * Click listener that moves the tracked glider at a fixed slot down; the activity rebuilds its
 * list only if moveDown returns true.
 */
package com.calbevex.compassdot.horizon;

import android.view.View;

class MoveTrackedDownClick implements View.OnClickListener {
	final GliderListActivity activity; final TrackedGliders gliders; final int slot;
MoveTrackedDownClick(GliderListActivity a,TrackedGliders g,int s){activity=a;gliders=g;slot=s;}
public void onClick(View  v) { if (gliders.moveDown(slot)) activity.rebuild(); }
}
