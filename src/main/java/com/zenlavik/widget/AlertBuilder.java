/*
 * Wraps one AlertDialog behind a chainable builder that can keep changing the dialog after it is
 * shown. Setters write fields, and create() turns them into the dialog once. create() then
 * replaces each button's click listener with onButtonClick, which runs the picker callbacks, then
 * the button callback, then checks the dismiss flag, in that order. setDate and setTime place a
 * picker as the custom view and report through their own callbacks. A static slot remembers the
 * builder shown last so that dismissActive() can close it.
 */
package com.zenlavik.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavik.AppResources;

/**
 * Chainable wrapper around an AlertDialog. The setters only record their values until the dialog
 * is built, which happens on the first show() or getButton(); after that the title, message,
 * buttons and cancelable flag are applied to the live dialog.
 *
 * Buttons are -1 positive, -2 negative and -3 neutral, as in DialogInterface. A null button text
 * hides that button. A button click runs its callback and then closes the dialog only when the
 * button was set with dismiss true.
 */
public class AlertBuilder {

    /**
     * Receives a button click, or the tapped row of a single-choice list.
     */
    public interface ButtonCallback {
        /**
         * which is -1, -2 or -3 for a button, or the tapped row's index from 0 for a list, so one
         * callback can serve both and tell them apart by sign.
         */
        void onClick(AlertBuilder dialog, int which);
    }

    /**
     * Receives the date picked in setDate(); the month is zero-based as in Calendar.
     */
    public interface DateCallback {
        void onDateSet(AlertBuilder dialog, int year, int month, int day);
    }

    /**
     * Receives the time picked in setTime(), hour 0 to 23.
     */
    public interface TimeCallback {
        void onTimeSet(AlertBuilder dialog, int hour, int minute);
    }

    /**
     * The dialog shown last, closed by dismissActive().
     */
    private static AlertBuilder sActive;

    private final Context mContext;
    /**
     * Null until create(); once set, the setters also push their value into the live dialog, and
     * create() returns at once.
     */
    private AlertDialog mDialog;

    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * Set by setCustomView, setDate and setTime; each call replaces the view set before, so only
     * the last one reaches the dialog.
     */
    private View mCustomView;
    private boolean mCancelable = true;

    private CharSequence[] mItems;
    private int mCheckedItem;
    private ButtonCallback mItemCallback;
    private boolean mItemDismiss;

    /**
     * Button texts, callbacks and dismiss flags, indexed by buttonIndex(which).
     */
    private final CharSequence[] mButtonTexts = new CharSequence[3];
    private final ButtonCallback[] mButtonCallbacks = new ButtonCallback[3];
    private final boolean[] mButtonDismiss = new boolean[3];

    /**
     * Non-null only after setDate; onButtonClick reads the picked date from it on a positive
     * click.
     */
    private DatePicker mDatePicker;
    private DateCallback mDateCallback;
    /**
     * Non-null only after setTime; read the same way on a positive click.
     */
    private TimePicker mTimePicker;
    private TimeCallback mTimeCallback;

    public AlertBuilder(Context context) {
        mContext = context;
    }

    public AlertBuilder setTitle(CharSequence title) {
        mTitle = title;
        // Before create() the value is only recorded, and it reaches the dialog when the dialog is
        // built.
        if (mDialog != null) {
            mDialog.setTitle(title);
        }
        return this;
    }

    public AlertBuilder setMessage(CharSequence message) {
        mMessage = message;
        if (mDialog != null) {
            mDialog.setMessage(message);
        }
        return this;
    }

    public AlertBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
        return this;
    }

    /**
     * dismiss false keeps the dialog open after the click; the callback may be null, and then only
     * the dismiss flag acts.
     */
    public AlertBuilder setPositiveButton(CharSequence text, ButtonCallback callback, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_POSITIVE, text, callback, dismiss);
    }

    public AlertBuilder setNegativeButton(CharSequence text, ButtonCallback callback, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_NEGATIVE, text, callback, dismiss);
    }

    public AlertBuilder setNeutralButton(CharSequence text, ButtonCallback callback, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_NEUTRAL, text, callback, dismiss);
    }

    /**
     * The view fills the dialog's content area.
     */
    public AlertBuilder setCustomView(View view) {
        mCustomView = view;
        return this;
    }

    /**
     * Like setCustomView(view), and the seek bar takes the thumb image's picture as its thumb; the
     * image view itself is hidden.
     */
    public AlertBuilder setCustomView(View view, SeekBar seekBar, ImageView thumbImage) {
        // The drawable object itself is handed to the seek bar, so thumbImage serves only as the
        // source of the picture.
        seekBar.setThumb(thumbImage.getDrawable());
        thumbImage.setVisibility(View.GONE);
        return setCustomView(view);
    }

    /**
     * A radio list with row checked preselected. A tap reports the row to callback and closes the
     * dialog when dismiss is true.
     */
    public AlertBuilder setSingleChoiceItems(CharSequence[] items, int checked, ButtonCallback callback, boolean dismiss) {
        mItems = items;
        mCheckedItem = checked;
        mItemCallback = callback;
        mItemDismiss = dismiss;
        return this;
    }

    /**
     * Shows a date picker set to year, month (zero-based) and day. callback hears every change of
     * the date, and once more with the picked date when the positive button is clicked, before
     * that button's own callback.
     */
    public AlertBuilder setDate(int year, int month, int day, DateCallback callback) {
        mDateCallback = callback;
        // A fresh picker on every call, so an earlier picker and its state are dropped.
        mDatePicker = new DatePicker(mContext);
        mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                if (mDateCallback != null) {
                    mDateCallback.onDateSet(AlertBuilder.this, y, m, d);
                }
            }
        });
        // Replaces any custom view set before, including a time picker from setTime.
        return setCustomView(mDatePicker);
    }

    /**
     * Shows a time picker set to hour and minute. callback hears every change, and once more with
     * the picked time when the positive button is clicked, before that button's own callback.
     */
    public AlertBuilder setTime(int hour, int minute, TimeCallback callback) {
        mTimeCallback = callback;
        mTimePicker = new TimePicker(mContext);
        // Follows the device's 12 or 24 hour setting; the reported hour is 0 to 23 either way.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                if (mTimeCallback != null) {
                    mTimeCallback.onTimeSet(AlertBuilder.this, h, m);
                }
            }
        });
        return setCustomView(mTimePicker);
    }

    /**
     * Builds the dialog if needed and shows it. It becomes the one dismissActive() closes.
     */
    public void show() {
        // create() comes first because mDialog is null until then; a second show() reuses the same
        // dialog.
        create();
        mDialog.show();
        // Set even when another builder's dialog is still open; that other dialog is then no
        // longer reached by dismissActive().
        sActive = this;
    }

    /**
     * True while the dialog is showing.
     */
    public boolean isActive() {
        // False before the first show() or getButton(), since no dialog exists yet.
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * The button -1, -2 or -3. Before show() this builds the dialog from what was set so far, so
     * call it after the content setters.
     */
    public Button getButton(int which) {
        // Building here fixes the custom view and the list: setCustomView, setDate, setTime and
        // setSingleChoiceItems called later no longer change the dialog.
        create();
        return mDialog.getButton(which);
    }

    public String getTitle() {
        return mTitle == null ? null : mTitle.toString();
    }

    /**
     * The message text, or null when the dialog has no message. A dialog whose body is the
     * progress view (dialog_progress, as the camera switch dialog) shows its message in that
     * view's second line, txt_second.
     */
    public String getMessageText() {
        // Only when no message was set: a message from setMessage always wins over the custom
        // view's text.
        if (mMessage == null && mCustomView != null) {
            View line = mCustomView.findViewById(AppResources.id.txt_second);
            // A custom view without that id, or with a non-text view under it, falls through and
            // returns null.
            if (line instanceof TextView) {
                return ((TextView) line).getText().toString();
            }
        }
        return mMessage == null ? null : mMessage.toString();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Closes the dialog shown last, if any. Safe from any thread.
     */
    public static void dismissActive() {
        // sActive is set only in show(), after create(), so its mDialog is never null here; it is
        // never cleared, so a dialog that already closed gets dismiss() again.
        if (sActive != null) {
            sActive.mDialog.dismiss();
        }
    }

    private AlertBuilder setButton(int which, CharSequence text, ButtonCallback callback, boolean dismiss) {
        int index = buttonIndex(which);
        mButtonTexts[index] = text;
        mButtonCallbacks[index] = callback;
        mButtonDismiss[index] = dismiss;
        // After create() the change is applied to the button at once; before it, create() reads
        // the arrays.
        if (mDialog != null) {
            // create() has already called getButton on all three buttons, including those without
            // text, which is how a hidden button can be brought back here.
            Button button = mDialog.getButton(which);
            if (text == null) {
                // GONE rather than INVISIBLE, so the button takes no room in the button bar.
                button.setVisibility(View.GONE);
            } else {
                button.setText(text);
                button.setVisibility(View.VISIBLE);
                // A dialog built without buttons has its button bar hidden; show it again.
                ViewParent parent = button.getParent();
                // Walks up to the root, so every hidden ancestor of the button is made visible,
                // not only the nearest.
                while (parent instanceof ViewGroup) {
                    if (((ViewGroup) parent).getVisibility() == View.GONE) {
                        ((ViewGroup) parent).setVisibility(View.VISIBLE);
                    }
                    parent = parent.getParent();
                }
            }
        }
        return this;
    }

    /**
     * Example: BUTTON_NEGATIVE, -2, gives 1. Any other value falls outside 0 to 2, and the array
     * access in the caller throws.
     */
    private static int buttonIndex(int which) {
        // -1 -> 0, -2 -> 1, -3 -> 2
        return -which - 1;
    }

    /**
     * Builds the AlertDialog once from the recorded values and takes over the button clicks, so a
     * click closes the dialog only when its dismiss flag says so.
     */
    private void create() {
        // Built once; later calls only return, so show() and getButton() share one dialog.
        if (mDialog != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setCancelable(mCancelable);
        if (mCustomView != null) {
            builder.setView(mCustomView);
        }
        if (mItems != null) {
            // Rows keep the builder's list listener, unlike the buttons, so a row tap closes the
            // dialog only through the mItemDismiss check below.
            builder.setSingleChoiceItems(mItems, mCheckedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mItemCallback != null) {
                        mItemCallback.onClick(AlertBuilder.this, which);
                    }
                    if (mItemDismiss) {
                        mDialog.dismiss();
                    }
                }
            });
        }
        if (mButtonTexts[0] != null) {
            // Giving a text is what makes the button appear; the null listener does not matter,
            // because the click listener is replaced after the dialog is built.
            builder.setPositiveButton(mButtonTexts[0], null);
        }
        if (mButtonTexts[1] != null) {
            builder.setNegativeButton(mButtonTexts[1], null);
        }
        if (mButtonTexts[2] != null) {
            builder.setNeutralButton(mButtonTexts[2], null);
        }
        mDialog = builder.create();
        // Dialog.create() installs the content now, without showing it, so getButton() below
        // returns the real buttons.
        mDialog.create();
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (final int which : buttons) {
            // The view's own listener takes the place of AlertDialog's button handling, which
            // would close the dialog on every click; this leaves closing to the dismiss flag.
            mDialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(which);
                }
            });
        }
    }

    private void onButtonClick(int which) {
        // Only the positive button confirms a picker; negative and neutral leave the picker
        // callbacks out.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mDatePicker != null && mDateCallback != null) {
                // Runs before the button's callback, so the date callback has fired by the time
                // the button callback runs.
                mDateCallback.onDateSet(this, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            }
            if (mTimePicker != null && mTimeCallback != null) {
                mTimeCallback.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
            }
        }
        int index = buttonIndex(which);
        ButtonCallback callback = mButtonCallbacks[index];
        // Read before the callback runs, so a callback that calls setButton on the same button
        // does not change whether this click closes the dialog.
        boolean dismiss = mButtonDismiss[index];
        if (callback != null) {
            callback.onClick(this, which);
        }
        if (dismiss) {
            mDialog.dismiss();
        }
    }
}
