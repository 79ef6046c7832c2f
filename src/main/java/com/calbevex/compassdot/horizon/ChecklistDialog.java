/*
 * Shows takeoff and landing checklists as black dialogs built in code, with bold cyan text links
 * acting as buttons. showPicker offers Takeoff, Landing or Cancel, and a choice dismisses the
 * picker and calls show for that list. show reads the list text from the default shared
 * preferences under one of two keys, falling back to a built-in numbered list, and its Edit link
 * opens showEditor with the displayed text. The editor saves to the same key, can refill the
 * built-in list, and returns to show on Save or Cancel. Every entry point swallows exceptions, so
 * a failure shows no dialog instead of crashing.
 */
package com.calbevex.compassdot.horizon;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ChecklistDialog {

  /**
   * Each key holds a whole list as one free-text string. show, showEditor and Save all choose the
   * key from the same takeoff flag.
   */
  private static final String PREF_TAKEOFF = "checklist_takeoff";
  private static final String PREF_LANDING = "checklist_landing";

  private static final int EXCL = 33;
  /**
   * Prefixed to every link label.
   */
  private static final char BULLET = (char)0x2023;

  private static final int COLOR_BLACK_BG = Color.BLACK;
  private static final int COLOR_WHITE = Color.WHITE;
  private static final int COLOR_CYAN  = 0xFF66CCFF;

  private ChecklistDialog() {}

  public static void showPicker(final Context ctx) {
    // A null context returns at once; any exception during building is caught below and no dialog
    // appears.
    if (ctx == null) return;

    try {
      LinearLayout root = new LinearLayout(ctx);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(COLOR_BLACK_BG);

      int pad = dp(ctx, 18);
      root.setPadding(pad, pad, pad, pad);

      TextView header = new TextView(ctx);
      header.setText("Select Checklist:");
      header.setTextColor(COLOR_WHITE);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      header.setTypeface(Typeface.DEFAULT_BOLD);
      header.setPadding(0, 0, 0, dp(ctx, 14));
      root.addView(header);

      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setView(root);

      // The dialog is created before the links are added so each Runnable can capture d and
      // dismiss it. root is the same object the dialog displays, so links added after create still
      // appear.
      final AlertDialog d = b.create();
      // getWindow can return null. When a window exists, its background is set to black to match
      // root.
      if (d.getWindow() != null) {
        d.getWindow().setBackgroundDrawable(new ColorDrawable(COLOR_BLACK_BG));
      }

      root.addView(makeLink(ctx, BULLET + "Takeoff", new Runnable() {
        public void run() {
          // Dismiss errors are ignored so the chosen checklist still opens.
          try { d.dismiss(); } catch (Throwable ignored) {}
          show(ctx, true);
        }
      }));

      root.addView(makeLink(ctx, BULLET + "Landing", new Runnable() {
        public void run() {
          try { d.dismiss(); } catch (Throwable ignored) {}
          show(ctx, false);
        }
      }));

      root.addView(makeLink(ctx, BULLET + "Cancel", new Runnable() {
        public void run() {
          try { d.dismiss(); } catch (Throwable ignored) {}
        }
      }));

      d.show();
    } catch (Throwable ignored) {
    }
  }

  public static void show(final Context ctx, final boolean takeoff) {
    if (ctx == null) return;

    try {
      String key = takeoff ? PREF_TAKEOFF : PREF_LANDING;
      // The default is used only when the key has never been saved. A saved empty string is
      // returned and shown as it is.
      String def = takeoff
          ? "1. Power\n2. Belts\n3. Flaps/Trim\n4. Controls\n5. Brake Closed\n6. Instruments\n7. Canopy Closed\n8. Cable\n9. Wind Prep\n10. Radio"
          : "1. Ballast\n2. Radio\n3. Undercarriage\n4. Flaps\n5. Speed\n6. Trim\n7. Airbrakes\n8. Look\n9. Land";

      // text is final so the Edit listener passes the exact displayed text to the editor.
      final String text = PreferenceManager.getDefaultSharedPreferences(ctx)
          .getString(key, def);

      final String titleLine = takeoff ? "Takeoff Checklist" : "Landing Checklist";

      LinearLayout root = new LinearLayout(ctx);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(COLOR_BLACK_BG);

      int pad = dp(ctx, 18);
      root.setPadding(pad, pad, pad, pad);

      TextView header = new TextView(ctx);
      header.setText(titleLine);
      header.setTextColor(COLOR_WHITE);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      header.setTypeface(Typeface.DEFAULT_BOLD);
      header.setPadding(0, 0, 0, dp(ctx, 10));
      root.addView(header);

      TextView body = new TextView(ctx);
      body.setText(text);
      body.setTextColor(COLOR_WHITE);
      body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      body.setLineSpacing(0, 1.25f);

      ScrollView scroll = new ScrollView(ctx);
      scroll.addView(body, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      // Zero height with weight 1 makes the scroll view take the vertical space left in root after
      // the header and the link row.
      root.addView(scroll, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          0, 1f));

      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      row.setPadding(0, dp(ctx, 12), 0, 0);

      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setView(root);

      final AlertDialog d = b.create();
      if (d.getWindow() != null) {
        d.getWindow().setBackgroundDrawable(new ColorDrawable(COLOR_BLACK_BG));
      }

      TextView done = simpleLink(ctx, BULLET + "Done");
      done.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          try { d.dismiss(); } catch (Throwable ignored) {}
        }
      });

      TextView edit = simpleLink(ctx, BULLET + "Edit");
      edit.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          try { d.dismiss(); } catch (Throwable ignored) {}
          // Dismissing first means only the editor dialog remains on screen.
          showEditor(ctx, takeoff, text);
        }
      });

      // One params object is reused for both links, so each link gets 18 dp on both sides.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = dp(ctx, 18);
      lp.rightMargin = dp(ctx, 18);

      row.addView(done, lp);
      row.addView(edit, lp);

      root.addView(row);

      d.show();
    } catch (Throwable ignored) {
    }
  }

  private static void showEditor(final Context ctx, final boolean takeoff, final String currentText) {
    try {
      final String key = takeoff ? PREF_TAKEOFF : PREF_LANDING;
      final String title = (takeoff ? "Edit Takeoff" : "Edit Landing") + " Checklist";

      LinearLayout root = new LinearLayout(ctx);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(COLOR_BLACK_BG);

      int pad = dp(ctx, 18);
      root.setPadding(pad, pad, pad, pad);

      TextView header = new TextView(ctx);
      header.setText(title);
      header.setTextColor(COLOR_WHITE);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      header.setTypeface(Typeface.DEFAULT_BOLD);
      header.setPadding(0, 0, 0, dp(ctx, 10));
      root.addView(header);

      final EditText edit = new EditText(ctx);
      // Starts from the displayed text, which is the built-in default when nothing has been saved.
      edit.setText(currentText);
      edit.setTextColor(COLOR_WHITE);
      edit.setBackgroundColor(COLOR_BLACK_BG);
      edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
          | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      edit.setGravity(Gravity.TOP | Gravity.START);
      // Keeps the editor at least eight lines tall even when the list is short.
      edit.setMinLines(8);
      root.addView(edit, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setView(root);

      final AlertDialog d = b.create();
      if (d.getWindow() != null) {
        d.getWindow().setBackgroundDrawable(new ColorDrawable(COLOR_BLACK_BG));
      }

      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      row.setPadding(0, dp(ctx, 12), 0, 0);

      TextView save = simpleLink(ctx, BULLET + "Save");
      save.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          try {
            // Saves the raw text without trimming. An empty editor stores "", which then shows as
            // an empty checklist rather than the default.
            String s = (edit.getText() == null) ? "" : edit.getText().toString();
            PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putString(key, s)
                .apply();
          } catch (Throwable ignored) {}
          try { d.dismiss(); } catch (Throwable ignored) {}
          // Reopens the viewer even if the save threw. apply() updates the in-memory preferences
          // at once, so show reads the new text.
          show(ctx, takeoff);
        }
      });

      TextView reset = simpleLink(ctx, BULLET + "Reset");
      reset.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Reset only refills the editor; nothing is stored until Save is pressed.
          String def = takeoff
              ? "1. Power\n2. Belts\n3. Flaps/Trim\n4. Controls\n5. Brake Closed\n6. Instruments\n7. Canopy Closed\n8. Cable\n9. Wind Prep\n10. Radio"
              : "1. Ballast\n2. Radio\n3. Undercarriage\n4. Flaps\n5. Speed\n6. Trim\n7. Airbrakes\n8. Look\n9. Land";
          edit.setText(def);
        }
      });

      TextView cancel = simpleLink(ctx, BULLET + "Cancel");
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          try { d.dismiss(); } catch (Throwable ignored) {}
          // Discards the edits and reopens the viewer with whatever text is stored.
          show(ctx, takeoff);
        }
      });

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = dp(ctx, 14);
      lp.rightMargin = dp(ctx, 14);

      row.addView(save, lp);
      row.addView(reset, lp);
      row.addView(cancel, lp);

      root.addView(row);

      d.show();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Runs the given Runnable on click, and uses larger padding and 18 sp text for the picker
   * entries.
   */
  private static TextView makeLink(Context ctx, String text, final Runnable r) {
    TextView tv = simpleLink(ctx, text);
    tv.setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    tv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        r.run();
      }
    });
    return tv;
  }

  private static TextView simpleLink(Context ctx, String text) {
    TextView tv = new TextView(ctx);
    tv.setText(text);
    tv.setTextColor(COLOR_CYAN);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    // Made clickable and focusable so the text can take clicks and focus like a button.
    tv.setClickable(true);
    tv.setFocusable(true);
    return tv;
  }

  /**
   * Converts with applyDimension and truncates with the int cast, so 14 dp at density 2.75 gives
   * 38.5, which becomes 38. There is no fallback, so a resource failure throws to the caller's
   * catch.
   */
  private static int dp(Context ctx, int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        ctx.getResources().getDisplayMetrics());
  }
}
