/*
 * Builds one HTML page as a string; its script fetches two days of hourly Open-Meteo forecasts for
 * a point and draws a Skew-T style diagram on a canvas. The Java side only picks the model key and
 * label, assembles the request URL from eleven pressure levels and six per-level variables, and
 * splices constants into the script. In the browser, load sends the request, and draw picks the
 * hour nearest the device clock, gathers per-level values, and paints grid, parcel shading,
 * dewpoint, temperature and parcel lines, cloud icons and wind barbs in that order, so later
 * layers sit on top. Request, status and parse or draw failures become text in the err div.
 */
package com.calbevex.compassdot.horizon;

/**
 * HTML/JS source for the Skew-T page. The page fetches Open-Meteo
 * pressure-level forecast data and draws a skewed temperature/altitude
 * diagram on an HTML5 canvas, with parcel-ascent shading.
 */
public final class SkewTHtml {

    /**
     * No instances; build is the only entry point.
     */
    private SkewTHtml() {
    }

    /**
     * @param model model id ("gfs", "ecmwf", "icon", or "gfs_seamless"…).
     *              It is mapped to an Open-Meteo pressure-level model:
     *              ecmwf -> ecmwf_ifs025, icon -> icon_seamless, otherwise gfs_seamless.
     */
    public static String build(double lat, double lon, String label, String model) {
        // A null model means GFS, and so does any id not starting with "ecmwf" or "icon", e.g.
        // "hrrr". The prefix test is case-sensitive, so "ECMWF" also ends up as GFS.
        String mdl = model == null ? "gfs_seamless" : model;
        String modelKey = "gfs_seamless";
        String modelLabel = "GFS";
        if (mdl.startsWith("ecmwf")) {
            modelKey = "ecmwf_ifs025";
            modelLabel = "ECMWF";
        } else if (mdl.startsWith("icon")) {
            modelKey = "icon_seamless";
            modelLabel = "ICON";
        }

        // Ordered from the lowest level up, and must match LEVELS in the script entry for entry:
        // draw treats index 0 as 1000 hPa and stops its line loops at the first level above the
        // top altitude, which relies on heights rising with the index.
        int[] levels = {1000, 925, 850, 700, 500, 400, 300, 250, 200, 150, 100};
        StringBuilder hv = new StringBuilder();
        // Gives 3 surface names plus 6 × 11 = 69 level names, comma-separated. The script reads
        // each series by name, so the order of names does not matter.
        hv.append("temperature_2m,dewpoint_2m,surface_pressure");
        for (int lv : levels) {
            hv.append(",temperature_").append(lv).append("hPa");
        }
        for (int lv : levels) {
            hv.append(",dewpoint_").append(lv).append("hPa");
        }
        for (int lv : levels) {
            hv.append(",windspeed_").append(lv).append("hPa");
        }
        for (int lv : levels) {
            hv.append(",winddirection_").append(lv).append("hPa");
        }
        for (int lv : levels) {
            hv.append(",geopotential_height_").append(lv).append("hPa");
        }
        for (int lv : levels) {
            hv.append(",cloudcover_").append(lv).append("hPa");
        }

        // forecast_days=2 gives the hourly series that nearestHourIdx chooses from, and
        // windspeed_unit=kn puts the barbs in knots.
        String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lat
                + "&longitude=" + lon
                + "&hourly=" + hv
                + "&models=" + modelKey
                + "&forecast_days=2"
                + "&temperature_unit=celsius"
                + "&windspeed_unit=kn";

        // Single quotes are removed because the label goes inside a single-quoted JS string, e.g.
        // "O'Hare" becomes "OHare".
        String lbl = label == null ? "" : label.replace("'", "");

        // Initial capacity only, so the builder rarely has to grow; the page is still correct if
        // it is exceeded.
        StringBuilder sb = new StringBuilder(20480);
        sb.append("<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>");
        sb.append("<style>");
        sb.append("html,body{margin:0;padding:0;background:#fff;font:12px sans-serif;color:#222}");
        sb.append("#h{padding:4px 8px;background:#eee;border-bottom:1px solid #aaa;font-size:13px;color:#000}");
        sb.append("#c{display:block;width:100%;height:auto;background:#fff}");
        sb.append("#err{color:#c00;padding:10px;font-size:14px}");
        sb.append("</style></head><body>");
        sb.append("<div id=h>Loading Skew-T &mdash; ").append(modelLabel).append(" model</div>");
        // The 520×820 size is only a starting value; draw resizes the backing store from the
        // laid-out width.
        sb.append("<canvas id=c width=520 height=820></canvas><div id=err></div>");
        sb.append("<script>");
        // ---- constants ----
        sb.append("var LAT=").append(lat).append(",LON=").append(lon).append(",LBL='").append(lbl).append("',MDL='").append(modelLabel).append("';");
        // Must mirror the Java levels array, since the hourly field names were built from it.
        sb.append("var LEVELS=[1000,925,850,700,500,400,300,250,200,150,100];");
        // The URL holds only numbers and fixed names, so it contains no quote that would end the
        // string.
        sb.append("var URL='").append(url).append("';");
        // Geopotential heights arrive in metres; this converts them to the feet used on the
        // vertical axis.
        sb.append("var M2FT=3.28084;");

        // ---- helpers ----
        sb.append("function showErr(m){document.getElementById('err').textContent=m;}");
        // Times with 16 characters (date plus hour and minute) get ":00Z" appended so Date.parse
        // reads them as UTC. Unparsable entries are skipped, and if none parse the result stays 0,
        // the first hour.
        sb.append("function nearestHourIdx(times){var now=Date.now();var best=0,bd=1e18;for(var i=0;i<times.length;i++){var s=times[i];if(s.length===16)s=s+':00Z';var t=Date.parse(s);if(isNaN(t))continue;var d=Math.abs(t-now);if(d<bd){bd=d;best=i;}}return best;}");
        sb.append("function c2f(c){return c*9/5+32;}");
        // Cloud icon made of four overlapping circles; opacity grows with cover.
        sb.append("function drawCloudIcon(g,cx,cy,r,opac){");
        // Opacity runs from 0.35 at 0% cover to 0.90 at 100%.
        sb.append("  g.save();g.globalAlpha=0.35+opac*0.55;g.fillStyle='#8a939d';");
        sb.append("  g.beginPath();g.arc(cx-r*0.75,cy+r*0.1,r*0.6,0,2*Math.PI);");
        sb.append("  g.arc(cx-r*0.1,cy-r*0.35,r*0.78,0,2*Math.PI);");
        sb.append("  g.arc(cx+r*0.7,cy-r*0.05,r*0.65,0,2*Math.PI);");
        sb.append("  g.arc(cx+r*0.2,cy+r*0.3,r*0.55,0,2*Math.PI);");
        sb.append("  g.fill();g.restore();}");
        // Wind barb at (bx,by) for the given speed/direction.
        sb.append("function drawBarb(g,bx,by,ws,wd){");
        // Subtracting 90° turns a compass direction into a canvas angle where 0 points right and y
        // grows downward; wd=0 gives -90°, so the staff points up, toward where the wind comes
        // from.
        sb.append("  var ang=(wd-90)*Math.PI/180;var dx=Math.cos(ang),dy=Math.sin(ang);var len=22;");
        sb.append("  g.beginPath();g.moveTo(bx,by);var ex=bx+dx*len,ey=by+dy*len;g.lineTo(ex,ey);g.stroke();");
        // Speed is rounded to the nearest 5 kt, e.g. 37 to 35. perp is the staff direction turned
        // 90°, the side the barbs stick out on.
        sb.append("  var perpx=-dy,perpy=dx;var rem=Math.round(ws/5)*5;var pos=0;");
        // Each 50 kt adds a filled triangular pennant and moves the next mark 5 px back along the
        // staff.
        sb.append("  while(rem>=50){var sx=ex+dx*pos,sy=ey+dy*pos;g.beginPath();g.moveTo(sx,sy);g.lineTo(sx-dx*4,sy-dy*4);g.lineTo(sx+perpx*7,sy+perpy*7);g.closePath();g.fill();rem-=50;pos-=5;}");
        // Each remaining 10 kt adds a 7 px full barb, spaced 3 px apart. For 35 kt: full barbs at
        // 0, -3 and -6, leaving 5.
        sb.append("  while(rem>=10){var sx=ex+dx*pos,sy=ey+dy*pos;g.beginPath();g.moveTo(sx,sy);g.lineTo(sx+perpx*7,sy+perpy*7);g.stroke();rem-=10;pos-=3;}");
        // A leftover 5 kt gets a 3.5 px half barb placed at least 3 px in from the tip, so a lone
        // 5 kt barb does not sit at the end of the staff. For 35 kt it lands at -9.
        sb.append("  if(rem>=5){var sx=ex+dx*Math.min(pos,-3),sy=ey+dy*Math.min(pos,-3);g.beginPath();g.moveTo(sx,sy);g.lineTo(sx+perpx*3.5,sy+perpy*3.5);g.stroke();}}");

        // ---- drawing ----
        sb.append("function draw(d){");
        // Stops on a missing hourly block or an empty time list.
        sb.append("  var h=d&&d.hourly;if(!h||!h.time||!h.time.length){showErr('no data returned by open-meteo');return;}");
        // One time index is used for every series, so all levels describe the same hour.
        sb.append("  var i=nearestHourIdx(h.time);");
        sb.append("  var T=[],Td=[],WS=[],WD=[],GZ=[],CC=[];");
        sb.append("  for(var k=0;k<LEVELS.length;k++){var lv=LEVELS[k];");
        // A field the response lacks becomes null here; later loops skip null entries.
        sb.append("    var a=h['temperature_'+lv+'hPa'];T.push(a?a[i]:null);");
        sb.append("    a=h['dewpoint_'+lv+'hPa'];Td.push(a?a[i]:null);");
        sb.append("    a=h['windspeed_'+lv+'hPa'];WS.push(a?a[i]:null);");
        sb.append("    a=h['winddirection_'+lv+'hPa'];WD.push(a?a[i]:null);");
        sb.append("    a=h['geopotential_height_'+lv+'hPa'];GZ.push(a?a[i]:null);");
        sb.append("    a=h['cloudcover_'+lv+'hPa'];CC.push(a?a[i]:null);");
        sb.append("  }");
        // Surface values fall back from the 2 m series to the 1000 hPa level, then to fixed 15 °C
        // and 5 °C.
        sb.append("  var Tsfc=(h.temperature_2m&&h.temperature_2m[i]!=null)?h.temperature_2m[i]:(T[0]!=null?T[0]:15);");
        sb.append("  var Tdsfc=(h.dewpoint_2m&&h.dewpoint_2m[i]!=null)?h.dewpoint_2m[i]:(Td[0]!=null?Td[0]:5);");
        // Ground elevation approximated by the 1000 hPa geopotential height.
        sb.append("  var groundFt=(GZ[0]!=null)?GZ[0]*M2FT:0;if(groundFt<0)groundFt=0;");
        // Replaces the "Loading" text once data is in.
        sb.append("  document.getElementById('h').textContent='Skew-T  '+LBL+'  '+LAT.toFixed(3)+','+LON.toFixed(3)+'  '+h.time[i]+'Z  ('+MDL+')';");
        sb.append("  var c=document.getElementById('c');var dpr=window.devicePixelRatio||1;");
        // Height is 1.55 times the laid-out width, e.g. 520 px wide gives 806 px.
        sb.append("  var W=c.clientWidth||520;var H=Math.round(W*1.55);");
        // The backing store is multiplied by devicePixelRatio, e.g. 1040×1612 at ratio 2, and the
        // scale on the next line lets all drawing use CSS pixels.
        sb.append("  c.width=Math.round(W*dpr);c.height=Math.round(H*dpr);c.style.height=H+'px';");
        sb.append("  var x=c.getContext('2d');x.scale(dpr,dpr);");
        // Layout: wide left column for cloud icons, plot area, small right gap
        // for the wind barbs column.
        sb.append("  var L=60,R=W-72,Tp=58,B=H-30;");
        // The vertical axis covers 3000 to 40000 ft.
        sb.append("  var Amin=3000,Amax=40000;");
        // Temperature axis in F; isotherms shift right by SK_F degrees from bottom to top.
        sb.append("  var Fmin=50,Fmax=104,Frange=Fmax-Fmin;");
        sb.append("  var SK_F=160;");
        // Linear mapping: 3000 ft maps to the bottom edge B and 40000 ft to the top edge Tp.
        sb.append("  function ya(ft){return B-(B-Tp)*(ft-Amin)/(Amax-Amin);}");
        sb.append("  function frac(ft){return (ft-Amin)/(Amax-Amin);}");
        // At 3000 ft, 50 °F maps to L and 104 °F to R. Higher up, each isotherm shifts right by
        // SK_F times the altitude fraction; at 21500 ft the fraction is 0.5, so -30 °F lands on L.
        sb.append("  function xt(f,ft){var sf=SK_F*frac(ft);return L+(R-L)*((f-Fmin)+sf)/Frange;}");
        sb.append("  x.fillStyle='#fff';x.fillRect(0,0,W,H);");

        // ---- clipped iso lines ----
        sb.append("  x.save();x.beginPath();x.rect(L,Tp,R-L,B-Tp);x.clip();");
        sb.append("  x.strokeStyle='#ececec';x.lineWidth=0.7;");
        // A 9 °F step is 5 °C. The range from -120 to 160 °F is wide enough to cover every
        // isotherm that crosses the box given the 160 °F skew.
        sb.append("  for(var t=-120;t<=160;t+=9){x.beginPath();x.moveTo(xt(t,Amin),ya(Amin));x.lineTo(xt(t,Amax),ya(Amax));x.stroke();}");
        sb.append("  x.restore();");

        // altitude lines
        sb.append("  x.strokeStyle='#dcdcdc';x.lineWidth=0.7;x.fillStyle='#555';x.font='10px sans-serif';");
        sb.append("  var altTicks=[3000,6000,9000,12000,15000,18000,21000,24000,27000,30000,33000,36000,40000];");
        // Labels sit in the left margin at x=4; ticks outside the altitude range are skipped.
        sb.append("  for(var k=0;k<altTicks.length;k++){var a=altTicks[k];if(a<Amin||a>Amax)continue;var y=ya(a);x.beginPath();x.moveTo(L,y);x.lineTo(R,y);x.stroke();x.fillText(a+'ft',4,y+3);}");

        // bottom axis
        sb.append("  x.fillStyle='#000';x.font='10px sans-serif';");
        sb.append("  var tFticks=[50,59,68,77,86,95,104];");
        // Labels sit where each temperature meets the bottom edge.
        sb.append("  for(var k=0;k<tFticks.length;k++){var tf=tFticks[k];var xx=xt(tf,Amin);x.fillText(tf+'\\u00B0F',xx-12,B+13);}");
        sb.append("  x.strokeStyle='#444';x.lineWidth=1;x.beginPath();x.rect(L,Tp,R-L,B-Tp);x.stroke();");

        // Cloud Cover legend above the plot area (left column).
        sb.append("  x.fillStyle='#222';x.font='11px sans-serif';x.fillText('Cloud Cover',L,Tp-30);");
        sb.append("  x.font='10px sans-serif';x.fillStyle='#444';");
        sb.append("  var ccPcts=[0,33,66,100];");
        // Sample icons for 0, 33, 66 and 100% are spaced 36 px apart, with radius growing from 2
        // to 8 px.
        sb.append("  for(var k=0;k<ccPcts.length;k++){var lx=L+78+k*36;x.fillText(ccPcts[k]+'%',lx-7,Tp-30);drawCloudIcon(x,lx,Tp-16,2+ccPcts[k]/100*6,ccPcts[k]/100);}");
        // Wind (kts) header above the barb column.
        sb.append("  x.fillStyle='#222';x.font='11px sans-serif';x.fillText('Wind (kts)',R+4,Tp-30);");
        sb.append("  x.font='9px sans-serif';x.fillStyle='#444';");
        // Scale labels 0 to 40 kt, 12 px apart.
        sb.append("  var kts=[0,10,20,30,40];for(var k=0;k<kts.length;k++){x.fillText(kts[k],R+4+k*12,Tp-18);}");

        // Parcel ascent: dry-adiabatic 9.8 C/km below the LCL, 6.0 C/km above it.
        sb.append("  var dryDep=Math.max(0,Tsfc-Tdsfc);var lclM=125*dryDep;var lclFt=lclM*M2FT;var topThermFt=groundFt+lclFt;");
        // For the same example, 25 - 9.8 × 1.25 = 12.75 °C at the cloud base.
        sb.append("  var TatLclC=Tsfc-9.8*(lclM/1000);");
        // The argument is feet above ground, not altitude; callers subtract groundFt.
        sb.append("  function parcelC(ftAGL){if(ftAGL<=lclFt){return Tsfc-9.8*((ftAGL/M2FT)/1000);}else{return TatLclC-6.0*(((ftAGL-lclFt)/M2FT)/1000);}}");
        // Environment (sounding) temperature interpolated at any altitude.
        sb.append("  var envPts=[{a:groundFt,tC:Tsfc}];");
        // Levels at or below 30 ft above ground are dropped, so the points start at the surface
        // and, for a normal sounding, rise with the index.
        sb.append("  for(var k=0;k<LEVELS.length;k++){if(T[k]==null||GZ[k]==null)continue;var aF=GZ[k]*M2FT;if(aF<=groundFt+30)continue;envPts.push({a:aF,tC:T[k]});}");
        // Interpolates linearly between neighbouring points and holds the end values outside them;
        // "||1" prevents division by zero when two points share a height.
        sb.append("  function envTatFt(a){if(a<=envPts[0].a)return envPts[0].tC;for(var j=1;j<envPts.length;j++){if(a<=envPts[j].a){var p0=envPts[j-1],p1=envPts[j];var u=(a-p0.a)/(p1.a-p0.a||1);return p0.tC+(p1.tC-p0.tC)*u;}}return envPts[envPts.length-1].tC;}");

        // Shade the region between the parcel line and the sounding (env T),
        // from ground up to the scale's top altitude.
        sb.append("  x.save();x.beginPath();x.rect(L,Tp,R-L,B-Tp);x.clip();");
        sb.append("  x.fillStyle='rgba(255,140,165,0.30)';x.beginPath();");
        // The profile is sampled in 60 steps from ground (or 3000 ft if the ground is lower) to
        // the top of the scale.
        sb.append("  var nS=60;var aStart=Math.max(groundFt,Amin),aEnd=Amax;");
        // The polygon goes up the parcel line and back down the sounding, so the area between them
        // is filled whichever line is warmer.
        sb.append("  for(var s=0;s<=nS;s++){var aa=aStart+(aEnd-aStart)*s/nS;var tP=parcelC(aa-groundFt);x[s===0?'moveTo':'lineTo'](xt(c2f(tP),aa),ya(aa));}");
        sb.append("  for(var s=nS;s>=0;s--){var aa=aStart+(aEnd-aStart)*s/nS;x.lineTo(xt(c2f(envTatFt(aa)),aa),ya(aa));}");
        sb.append("  x.closePath();x.fill();x.restore();");

        // Top of thermals: clipped dashed line + unclipped blue label.
        sb.append("  x.save();x.beginPath();x.rect(L,Tp,R-L,B-Tp);x.clip();");
        // The dashed line and its caption are drawn only when the thermal top lies inside the
        // altitude range.
        sb.append("  if(topThermFt>=Amin&&topThermFt<=Amax){var ty=ya(topThermFt);x.strokeStyle='#9e9e9e';x.lineWidth=0.8;x.setLineDash([4,3]);x.beginPath();x.moveTo(L,ty);x.lineTo(R,ty);x.stroke();x.setLineDash([]);x.fillStyle='#555';x.font='10px sans-serif';x.fillText('Top of Thermals',L+6,ty-3);}");
        sb.append("  x.restore();");
        // Drawn after restore, so this label can sit in the left margin outside the clip.
        sb.append("  if(topThermFt>=Amin&&topThermFt<=Amax){var ty2=ya(topThermFt);x.fillStyle='#1976d2';x.font='bold 10px sans-serif';x.fillText(Math.round(topThermFt)+'ft',4,ty2-3);}");

        // Dewpoint
        sb.append("  x.save();x.beginPath();x.rect(L,Tp,R-L,B-Tp);x.clip();");
        sb.append("  x.strokeStyle='#2e7d32';x.lineWidth=2.6;x.beginPath();");
        sb.append("  x.moveTo(xt(c2f(Tdsfc),Math.max(groundFt,Amin)),ya(Math.max(groundFt,Amin)));");
        // The loop stops at the first level above the top of the scale, which relies on heights
        // rising with the index.
        sb.append("  for(var k=0;k<LEVELS.length;k++){if(Td[k]==null||GZ[k]==null)continue;var aF=GZ[k]*M2FT;if(aF<=groundFt+30)continue;if(aF>Amax)break;x.lineTo(xt(c2f(Td[k]),aF),ya(aF));}x.stroke();");
        // Environment Temperature
        sb.append("  x.strokeStyle='#c62828';x.lineWidth=2.6;x.beginPath();");
        sb.append("  x.moveTo(xt(c2f(Tsfc),Math.max(groundFt,Amin)),ya(Math.max(groundFt,Amin)));");
        sb.append("  for(var k=0;k<LEVELS.length;k++){if(T[k]==null||GZ[k]==null)continue;var aF=GZ[k]*M2FT;if(aF<=groundFt+30)continue;if(aF>Amax)break;x.lineTo(xt(c2f(T[k]),aF),ya(aF));}x.stroke();");
        // Parcel Temperature line
        sb.append("  x.strokeStyle='#e91e63';x.lineWidth=2.2;x.beginPath();");
        // Uses the same samples as the shading, so the line traces that polygon's edge.
        sb.append("  for(var s=0;s<=nS;s++){var aa=aStart+(aEnd-aStart)*s/nS;var tP=parcelC(aa-groundFt);x[s===0?'moveTo':'lineTo'](xt(c2f(tP),aa),ya(aa));}x.stroke();");
        sb.append("  x.restore();");

        // Cloud-cover column icons on the left.
        sb.append("  for(var k=0;k<LEVELS.length;k++){if(CC[k]==null||GZ[k]==null)continue;var aF=GZ[k]*M2FT;if(aF<Amin||aF>Amax)continue;if(CC[k]<25)continue;var sz=3+CC[k]/100*8;drawCloudIcon(x,L+44,ya(aF),sz,CC[k]/100);}");
        // Wind barbs column.
        sb.append("  x.strokeStyle='#1c2740';x.fillStyle='#1c2740';x.lineWidth=1;");
        sb.append("  var BX=R+34;x.beginPath();x.moveTo(BX,Tp);x.lineTo(BX,B);x.stroke();");
        sb.append("  for(var k=0;k<LEVELS.length;k++){if(WS[k]==null||WD[k]==null||GZ[k]==null)continue;var aF=GZ[k]*M2FT;if(aF<Amin||aF>Amax)continue;drawBarb(x,BX,ya(aF),WS[k],WD[k]);}");

        // legend
        sb.append("  x.font='bold 11px sans-serif';");
        sb.append("  x.fillStyle='#2e7d32';x.fillText('Td',L+6,Tp+13);");
        sb.append("  x.fillStyle='#c62828';x.fillText('T',L+30,Tp+13);");
        sb.append("  x.fillStyle='#e91e63';x.fillText('Parcel',L+48,Tp+13);");
        // Placed 14 px above the Cloud Cover heading.
        sb.append("  x.fillStyle='#666';x.font='9px sans-serif';x.fillText('open-meteo / '+MDL,L,Tp-44);");
        sb.append("}");
        // ---- load ----
        sb.append("function load(){try{var r=new XMLHttpRequest();r.open('GET',URL,true);r.timeout=15000;");
        // Exceptions from JSON.parse and from draw are both caught here and reported as parse
        // errors.
        sb.append("r.onload=function(){try{if(r.status===200){draw(JSON.parse(r.responseText));}else{showErr('HTTP '+r.status+' from open-meteo');}}catch(e){showErr('parse error: '+e);}};");
        sb.append("r.onerror=function(){showErr('network error reaching open-meteo');};");
        sb.append("r.ontimeout=function(){showErr('timeout reaching open-meteo');};");
        sb.append("r.send();}catch(e){showErr('load error: '+e);}}");
        // Runs as soon as the script is parsed; the canvas and err div precede the script, so they
        // already exist.
        sb.append("load();");
        sb.append("</script></body></html>");
        return sb.toString();
    }
}
