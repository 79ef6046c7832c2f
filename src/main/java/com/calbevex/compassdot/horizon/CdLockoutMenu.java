/*
 * Builds the CD lockout screens in code and sets one as the activity's content. show initialises
 * CdLock and then checks the lock state: when locked it shows the unlock screen, and otherwise,
 * including when the check throws, it shows the lock screen. The lock screen collects which items
 * to disable plus a PIN and passes them to CdLock.setLocked. The unlock screen passes the typed
 * PIN to CdLock.tryUnlock. Both screens finish the activity on success or on Cancel, and failures
 * inside the buttons appear as toasts instead of propagating.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class CdLockoutMenu {
    private CdLockoutMenu(){}

    public static void show(final Activity a){
        // A failed init is swallowed so the menu still opens; the lock check below then decides
        // which screen appears.
        try { CdLock.init(a); } catch(Throwable ignored){}
        if(isLockedSafe(a)){
            showUnlock(a);
        } else {
            showLock(a);
        }
    }

    /**
     * Any failure to read the lock state counts as unlocked, so the user gets the lock screen
     * rather than a crash.
     */
    private static boolean isLockedSafe(Activity a){
        try { return CdLock.isLocked(a); } catch(Throwable ignored){ return false; }
    }

    private static void showLock(final Activity a){
        final LinearLayout root=root(a);

        root.addView(title(a,"CD LOCKOUT MENU"));

        TextView warn=new TextView(a);
        warn.setText("For safety be sure to unlock (or provide the pilot your PIN) immediately after the contest.");
        warn.setTextColor(Color.WHITE);
        warn.setPadding(0,dp(a,6),0,dp(a,14));
        root.addView(warn);

        // Only the AHRS item starts ticked; the two optional items start unticked.
        final CheckBox cbAhrs=checkbox(a,"Standard Disable AHRS",true);
        final CheckBox cbTurn=checkbox(a,"Optional Disable Turn/Bank",false);
        final CheckBox cbOgn =checkbox(a,"Optional Disable OGN (FLARM Only)",false);

        root.addView(cbAhrs);
        root.addView(cbTurn);
        root.addView(cbOgn);

        TextView pinLbl=new TextView(a);
        pinLbl.setText("CD's Secret Contest PIN:");
        pinLbl.setTextColor(Color.WHITE);
        pinLbl.setPadding(0,dp(a,20),0,dp(a,4));
        root.addView(pinLbl);

        TextView hint=new TextView(a);
        hint.setText("(any 4 digit number -- don't forget it)");
        hint.setTextColor(Color.WHITE);
        hint.setPadding(0,0,0,dp(a,4));
        root.addView(hint);

        // The final local lets the Lock listener below read the typed PIN.
        final EditText pin=pinField(a);
        root.addView(pin);

        Button lock=new Button(a);
        lock.setText("Lock It");

        Button cancel=new Button(a);
        cancel.setText("Cancel");

        LinearLayout btnRow=new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin=dp(a,20);
        // Gravity on the row's own params centres the button row inside the vertical root.
        rowLp.gravity=Gravity.CENTER_HORIZONTAL;
        btnRow.setLayoutParams(rowLp);

        btnRow.addView(lock);

        LinearLayout.LayoutParams cLp=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sets a gap between the two buttons; the first button in the row has no margin.
        cLp.leftMargin=dp(a,8);
        cancel.setLayoutParams(cLp);

        btnRow.addView(cancel);
        root.addView(btnRow);

        lock.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                try {
                    // The text is null-checked and trimmed, so a PIN made only of spaces counts as
                    // empty.
                    String code=(pin.getText()==null)?"":pin.getText().toString().trim();
                    if(code.length()==0){
                        Toast.makeText(a,"Enter a PIN first.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean ahrs=cbAhrs.isChecked();
                    boolean turn=cbTurn.isChecked();
                    boolean ogn =cbOgn.isChecked();

                    // Both checks return early and leave the screen open so the user can correct
                    // the input. CdLock is only called after both checks pass.
                    if(!(ahrs||turn||ogn)){
                        Toast.makeText(a,"Select at least one item to disable.",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // finish runs only after setLocked returns. If setLocked throws, the catch
                    // shows the exception's class name and the screen stays open for another try.
                    CdLock.setLocked(a, code, ahrs, turn, ogn);
                    Toast.makeText(a,"CD Lock applied.",Toast.LENGTH_SHORT).show();
                    a.finish();
                } catch(Throwable t){
                    Toast.makeText(a,"Lock failed: " + t.getClass().getSimpleName(),Toast.LENGTH_LONG).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                a.finish();
            }
        });

        a.setContentView(root);
    }

    private static void showUnlock(final Activity a){
        final LinearLayout root=root(a);

        root.addView(title(a,"CD UNLOCK"));

        TextView lbl=new TextView(a);
        lbl.setText("CD's Secret PIN:");
        lbl.setTextColor(Color.WHITE);
        lbl.setPadding(0,dp(a,20),0,dp(a,4));
        root.addView(lbl);

        final EditText pin=pinField(a);
        root.addView(pin);

        Button unlock=new Button(a);
        unlock.setText("Unlock");

        Button cancel=new Button(a);
        cancel.setText("Cancel");

        LinearLayout btnRow=new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin=dp(a,20);
        rowLp.gravity=Gravity.CENTER_HORIZONTAL;
        btnRow.setLayoutParams(rowLp);

        btnRow.addView(unlock);

        LinearLayout.LayoutParams cLp=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.leftMargin=dp(a,8);
        cancel.setLayoutParams(cLp);

        btnRow.addView(cancel);
        root.addView(btnRow);

        unlock.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                try {
                    // Whatever is typed, even an empty string, goes to CdLock.tryUnlock. Its
                    // boolean result decides between closing the activity and showing "Wrong
                    // PIN.".
                    String code=(pin.getText()==null)?"":pin.getText().toString().trim();
                    if(CdLock.tryUnlock(a, code)){
                        Toast.makeText(a,"CD Unlocked.",Toast.LENGTH_SHORT).show();
                        a.finish();
                    } else {
                        Toast.makeText(a,"Wrong PIN.",Toast.LENGTH_SHORT).show();
                    }
                } catch(Throwable t){
                    Toast.makeText(a,"Unlock failed: " + t.getClass().getSimpleName(),Toast.LENGTH_LONG).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                a.finish();
            }
        });

        a.setContentView(root);
    }

    /**
     * Shared full-screen black container with 20 dp padding on every side, used as the content of
     * both screens.
     */
    private static LinearLayout root(Activity a){
        LinearLayout root=new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int p=dp(a,20);
        root.setPadding(p,p,p,p);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private static TextView title(Activity a,String s){
        TextView t=new TextView(a);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP,20f);
        t.setPadding(0,0,0,dp(a,10));
        return t;
    }

    private static CheckBox checkbox(Activity a,String label,boolean checked){
        CheckBox cb=new CheckBox(a);
        cb.setText(label);
        cb.setTextColor(Color.WHITE);
        cb.setChecked(checked);
        return cb;
    }

    private static EditText pinField(Activity a){
        final EditText pin=new EditText(a);
        // The numeric password variation brings up the number keypad and masks the digits as they
        // are typed.
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTextColor(Color.WHITE);
        pin.setHintTextColor(Color.GRAY);
        pin.setHint("____");
        pin.setText("");

        // With state saving off, the typed PIN is not kept in saved instance state or restored
        // after recreation. Autofill is switched off only on API 26 and later, where that call
        // exists.
        pin.setSaveEnabled(false);
        if(Build.VERSION.SDK_INT >= 26){
            try {
                pin.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            } catch(Throwable ignored){}
        }
        return pin;
    }

    /**
     * 20 dp at density 3.0 gives 60 px. If the display metrics cannot be read, it falls back to
     * twice the value.
     */
    private static int dp(Context c,int v){
        try { return Math.round(v*c.getResources().getDisplayMetrics().density); }
        catch(Throwable ignored){ return v*2; }
    }
}
