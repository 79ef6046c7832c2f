/*
 * Click listener that moves the tracked glider at a fixed slot up; the activity rebuilds its list
 * only if moveUp returns true.
 */
package com.calbevex.compassdot.horizon;

import android.view.View;

class MoveTrackedUpClick implements View.OnClickListener {
	final GliderListActivity activity; final TrackedGliders gliders; final int slot;
MoveTrackedUpClick(GliderListActivity a,TrackedGliders g,int s){activity=a;gliders=g;slot=s;}
public void onClick(View  v) { if (gliders.moveUp(slot)) activity.rebuild(); }
}
