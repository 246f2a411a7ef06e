package com.lorsaria.tau.pedometer.gui.editor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerUtils;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.R;

import java.util.ArrayList;

/**
 * First asks for a date. OK then opens a second dialog with 24 hourly step fields, laid out in 12
 * rows of two.
 */
public class EditStepsDialog extends DatePickerDialog implements DialogInterface.OnClickListener {

    private static int ROW_COUNT = 12;
    private Interval[] records;
    private long todaySteps;
    private long todayDuration;
    private long todayDate;
    private MainActivity activity;

    private int year;
    private int month;
    private int day;

    // GUI components
    ScrollView scrollView;

    // date key of the day being edited
    long selectedDateKey;
    ArrayList<Integer> values;

    public EditStepsDialog(MainActivity activity, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        // DatePickerDialog takes a zero-based month, while this class keeps a one-based month.
        super(activity, callBack, year, monthOfYear - 1, dayOfMonth);
        this.activity = activity;

        // update available private vars
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        String strOK = activity.getResources().getString(android.R.string.ok);
        String strCancel = activity.getResources().getString(android.R.string.cancel);

        setButton(DialogInterface.BUTTON_POSITIVE, strOK, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, strCancel, this);
    }


    /**
     * Creates a scrollview element from a given set of steps, one row per
     * pair of hours starting from hour 1. Negative steps are shown as a
     * disabled 0.
     */
    private ScrollView buildScrollView(ArrayList<Integer> arr) {

        ScrollView scrollView = new ScrollView(activity);

        // create outer most container.
        LinearLayout lstLayout = new LinearLayout(activity);
        lstLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(lstLayout); // first level (single)

        LayoutInflater inflater = LayoutInflater.from(activity);

        for (int i = 0; i < ROW_COUNT; i++) {

            View row = inflater.inflate(R.layout.list_edit, null);
            TextView hourText1 = (TextView) row.findViewById(R.id.tvEditHour1);
            TextView hourText2 = (TextView) row.findViewById(R.id.tvEditHour2);

            hourText1.setText(String.valueOf(i * 2 + 1));
            hourText2.setText(String.valueOf(i * 2 + 2));

            EditText et1 = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText et2 = (EditText) row.findViewById(R.id.etEditSteps2);

            // Negative values mark hours that cannot be edited. They are shown as a grey 0 and
            // cannot take focus, and readValues later uses the stored record for them.
            int step1 = arr.get(i * 2);
            if (step1 < 0) {
                et1.setEnabled(false);
                et1.setFocusable(false);

                et1.setTextColor(Color.GRAY);
                step1 = 0;
            }
            et1.setText(String.valueOf(step1));

            int step2 = arr.get(i * 2 + 1);
            if (step2 < 0) {
                et2.setEnabled(false);
                et2.setFocusable(false);

                et2.setTextColor(Color.GRAY);
                step2 = 0;
            }
            et2.setText(String.valueOf(step2));

            lstLayout.addView(row);
        }

        return scrollView;
    }

    private String formatTitle() {

        long dMillis = DateUtils2.toTimeMillis(year, month, day);
        return DateUtils.formatDateTime(activity, dMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Returns the value as a string, negative values are shown as 0
     */
    private String toNonNegativeString(int value) {

        if (value < 0) {
            return String.valueOf(0);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * read the steps back from a scrollview. Disabled fields keep the loaded steps.
     */
    ArrayList<Integer> readValues(ScrollView scrollView) {

        LinearLayout rows = (LinearLayout) scrollView.getChildAt(0);
        ArrayList<Integer> arrEdited = new ArrayList<Integer>();

        for (int i = 0; i < ROW_COUNT; i++) {

            LinearLayout row = (LinearLayout) rows.getChildAt(i);

            EditText et1 = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText et2 = (EditText) row.findViewById(R.id.etEditSteps2);

            if (et1.isEnabled()) {
                arrEdited.add(CalorieCalculator.parseIntOrZero(et1.getText().toString()));
            } else {
                // Disabled fields take their value from records, not from the text. This keeps
                // hours still to come at their stored value instead of saving a 0.
                arrEdited.add((int) records[i * 2].start);
            }

            if (et2.isEnabled()) {
                arrEdited.add(CalorieCalculator.parseIntOrZero(et2.getText().toString()));
            } else {
                arrEdited.add((int) records[i * 2 + 1].start);
            }

        }

        return arrEdited;
    }

    /**
     * Load the hourly steps of the given day into the dialog. For today the
     * steps not yet saved are added and the hours still to come are marked with -1.
     *
     * @param dateKey the date key of the day
     */

    private void loadRecords(long dateKey) {

        values = new ArrayList<Integer>();
        WalkRepository wdb = new WalkRepository(activity);

        // Adds the unsaved service steps to the current hour. Only a difference of 1 to 24 is
        // applied; anything else is ignored.
        if (dateKey == todayDate) {  // for today, add the steps that are only kept in memory

            records = wdb.getDayData(dateKey);
            int lastHour = DateUtils2.getCurrentHour();
            // resized is used only to find the last stored totals. The steps are added to records
            // itself at lastHour.
            Interval[] resized = PedometerUtils.cumulativeFrom(records, lastHour + 1);
            int last = resized.length - 1;
            long diffSteps = todaySteps - resized[last].start;    // difference in the pedometer service count
            if ((diffSteps > 0) && (diffSteps < 25)) {   // make sure there's still offset
                records[lastHour].start += diffSteps;

                // rough estimation - as long as the step count is somewhat matches
                diffSteps = todayDuration - resized[last].end;
                if (diffSteps > 0)
                    records[lastHour].end += diffSteps;
            }

            // Hours after the current hour get -1, so they show as disabled.
            for (int i = 0; i < 24; i++) {
                if (i <= lastHour) {
                    values.add((int) records[i].start);
                } else {
                    values.add(-1);   // disabled
                }
            }
        }

        // Not today, so the call with true is expected to return at least 24 records, since all 24
        // are indexed.
        if (values.size() == 0) {
            records = wdb.getDayDataCombined(dateKey, true);
            for (int i = 0; i < 24; i++) {
                values.add((int) records[i].start);
            }
        }

    }

    /**
     * Display the pop up window
     */
    void showPopupMenu(View v) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popupLayout = (LinearLayout) inflater.inflate(R.layout.list_edit_popup, null);

        // create the popup window
        popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(popupLayout.getMeasuredWidth() + 20);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

        TextView rv = (TextView) popupLayout.findViewById(R.id.tvEditPopupRevert);
        rv.setOnClickListener(new RevertClickListener(this, popupWindow));

        rv = (TextView) popupLayout.findViewById(R.id.tvEditPopupClear);
        rv.setOnClickListener(new ClearClickListener(this, popupWindow));

        popupWindow.setContentView(popupLayout);
        popupWindow.showAsDropDown(v, 0, 0);
    }

    private View buildTitleView() {

        String title = formatTitle();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.title_edit, null);
        TextView text = (TextView) v.findViewById(R.id.tvEditDialogTitle);
        text.setText(title);

        ImageButton btn = (ImageButton) v.findViewById(R.id.ibEditDialogMore);
        btn.setOnClickListener(new MoreClickListener(this));
        return v;
    }


    /**
     * Save the steps within the dialog into the database
     *
     * @param anchorDate the date key of the edited day
     */
    void saveRecords(long anchorDate) {

        long sum = 0;
        long duration = 0;
        for (int i = 0; i < 24; i++) {  // total steps count
            sum += records[i].start;
            duration += records[i].end;
        }

        // The duration per step uses integer division. For example, 3000 duration over 7 steps
        // gives a ratio of 428. A zero ratio falls back to the month ratio, then to 600.
        long ratio = 0;
        if (sum > 0)
            ratio = duration / sum;

        if (ratio == 0) {
            WalkRepository wdb = new WalkRepository(activity);   // fall back to the ratio of the month
            int[] date = DateUtils2.splitDateKey(anchorDate);

            ratio = wdb.getMonthRatio(date[0], date[1]);
        }

        if (ratio == 0) {
            ratio = 600;
        }

        Interval[] newRec = new Interval[24];   // single row to store the values to be saved later
        boolean changed = false;

        // Assumes values holds 24 entries, the same length as newRec. An edited hour keeps that
        // hour's own duration per step when it had steps, and otherwise uses the day ratio.
        for (int i = 0; i < values.size(); i++) {   // values is the edited values, that comparison is between edited and saved values
            newRec[i] = new Interval();
            if (values.get(i).longValue() != records[i].start) {   // if the value is edited
                newRec[i].start = values.get(i);
                if (records[i].start > 0) {
                    long refRatio = records[i].end / records[i].start;
                    newRec[i].end = refRatio * newRec[i].start;
                } else {
                    newRec[i].end = ratio * newRec[i].start;   // use the average ratio
                }
                changed = true;
            } else {    // if the value is left as it is
                newRec[i].start = records[i].start;
                newRec[i].end = records[i].end;
            }
        }

        // Nothing is written when no hour changed.
        if (changed) {    // only if there is a modification of the items will the save be made

            boolean delete = true;
            for (int i = 0; i < 24; i++) {      // if all steps left as blank, thus steps = 0, we will delete the row from the database
                if (newRec[i].start > 0) {
                    delete = false;
                    break;
                }
            }

            // A day with all zero steps is deleted, except today. After a delete the activity is
            // told the walk date is today.
            if (anchorDate == todayDate)   // the record for today will never be deleted
                delete = false;

            WalkRepository wdb = new WalkRepository(activity);
            boolean result = true;
            long walkDate = anchorDate;
            if (!delete) {
                result = wdb.saveDay(anchorDate, newRec);
            } else {
                wdb.deleteDay(anchorDate);
                walkDate = todayDate;
            }

            // If saving fails, onWalkEdited is not called.
            if (result) {
                activity.onWalkEdited(anchorDate, walkDate);
            }
        }
    }

    /**
     * fill all the values according to the given steps
     */
    void fillValues(ArrayList<Integer> arr) {

        LinearLayout rows = (LinearLayout) scrollView.getChildAt(0);
        for (int i = 0; i < ROW_COUNT; i++) {

            LinearLayout row = (LinearLayout) rows.getChildAt(i);

            EditText et1 = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText et2 = (EditText) row.findViewById(R.id.etEditSteps2);

            et1.setText(toNonNegativeString(arr.get(i * 2)));
            et2.setText(toNonNegativeString(arr.get(i * 2 + 1)));
        }
    }

    public void setToday(long todaySteps, long todayDuration, long currentDate) {
        this.todaySteps = todaySteps;
        this.todayDuration = todayDuration;
        this.todayDate = currentDate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // the "which" argument identifies the pressed button
        selectedDateKey = DateUtils2.toDateKey(year, month, day);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            loadRecords(selectedDateKey);
            builder.setCustomTitle(buildTitleView());

            scrollView = buildScrollView(values);
            builder.setView(scrollView);

            String positiveText = activity.getResources().getString(android.R.string.ok);
            String negativeText = activity.getResources().getString(android.R.string.cancel);

            builder.setPositiveButton(positiveText, new SaveClickListener(this));
            builder.setNegativeButton(negativeText, new CancelClickListener(this));

            builder.show();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        this.year = year;
        // DatePicker reports a zero-based month, stored here as one-based.
        this.month = monthOfYear + 1; // zero-based month
        this.day = dayOfMonth;
    }

}
