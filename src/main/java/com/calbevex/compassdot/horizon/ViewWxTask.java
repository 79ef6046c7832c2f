/*
 * Builds wind text on its own thread in phase 0, then posts itself to the view so that phase 1
 * shows the base message plus wind text in the airport popup.
 */
package com.calbevex.compassdot.horizon;

class ViewWxTask extends Thread {
    TerrainHorizonView v;
    String baseMsg;
    double lat, lon;
    String runways;
    int phase;
    String resultText;

    ViewWxTask(TerrainHorizonView vv, String b, double la, double lo, String rw){
        v = vv; baseMsg = b; lat = la; lon = lo; runways = rw; phase = 0;
    }

    @Override
    public void run(){
        if (phase == 0){
            resultText = WindyWxFetcher.buildWxText(lat, lon, runways);
            // Phase must change before posting, or the posted run would fetch again.
            phase = 1;
            v.post(this);
            return;
        }

        try {
            String full = baseMsg + resultText;
            v.showAirportPopupCS(full);
        } catch (Throwable ignored) {}
    }
}
