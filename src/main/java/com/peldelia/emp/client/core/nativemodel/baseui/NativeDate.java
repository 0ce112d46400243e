/*
 * A date input widget whose value is a date string kept in checkedValue and mirrored into the
 * EditText. It offers two pickers. show opens a custom year/month/day wheel dialog built by
 * createView, and on dismiss writes the wheels' date into the shared cal. showDialog opens the
 * platform DatePickerDialog seeded from cal, and its listener writes the picked date back. Both
 * pickers store the date through setValue as yyyy-MM-dd. createView must run before the wheel
 * scroll or dismiss listeners fire, since it assigns the wheel fields they read.
 */
package com.peldelia.emp.client.core.nativemodel.baseui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.datepicker.DateItemEntity;
import com.peldelia.emp.client.core.datepicker.ListWheelAdapter;
import com.peldelia.emp.client.core.datepicker.OnWheelScrollListener;
import com.peldelia.emp.client.core.datepicker.WheelView;
import com.peldelia.emp.client.core.nativemodel.other.MyDialog;
import com.peldelia.emp.client.uitl.Log4j;
import com.peldelia.emp.client.uitl.ResourceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NativeDate extends NativeInputText {
    private static final long serialVersionUID = -4040687846335482182L;
    /**
     * Value returned by getValue; it stays null until render or setValue assigns it.
     */
    private String checkedValue = null;
    /**
     * Shared by both pickers: it seeds showDialog and receives each picked date, so unset fields
     * such as the time of day carry over between picks.
     */
    private Calendar cal = Calendar.getInstance();
    private String displayFormat = "yyyy-MM-dd";
    DateFormat baseFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat simpleDateFormat = null;
    private WheelView year;
    private WheelView month;
    private WheelView day;
    private WheelView hour;
    private WheelView min;
    
    /**
     * Year wheel index i stands for BEGIN_YEAR + i, so the wheel holds 251 entries from 1900 to
     * 2150.
     */
    private static final int BEGIN_YEAR = 1900;
    private static final int END_YEAR = 2150;
    
    public NativeDate(BaseActivity context) {
        super(context);
        setType("emp-date");
    }

    @Override
    public void setValue(String value) {
        // Null stores "" but leaves the text field as it was; any other string, including "", is
        // stored and shown unchanged.
        if (value == null) {
            checkedValue = "";
        } else {
            if ("".equals(value)) {
                checkedValue = "";
            }
            checkedValue = value;
            ((EditText) getNativeWidget()).setText(value);
        }
    }

    public void show(String value) {
        MyDialog dialog = new MyDialog(context);
        ViewGroup.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View v = createView();
        dialog.setView(v, "CustomDialog", layoutParams);
        Dialog d = dialog.create("CustomDialog");
        d.setCanceledOnTouchOutside(true);
        // On close the wheels' date becomes the value, as showDialog's listener sets it.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The month wheel index is already 0-based like Calendar.MONTH, while the day
                // index needs +1, e.g. index 0 gives day 1; the hour and minute wheels are not
                // read.
                cal.set(year.getCurrentItem() + BEGIN_YEAR, month.getCurrentItem(), day.getCurrentItem() + 1);
                setValue(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
            }
        });
        d.show();

    }
    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        	
        }
        @Override
        public void onScrollingFinished(WheelView wheel) {
        	// When any wheel stops, the day wheel is rebuilt for the chosen year and month. For
        	// example, year index 124 (2024) and month index 1 give initDay(2024, 2), which yields
        	// 29 days; the +1 turns the 0-based month into the 1-based one getDay expects.
        	int n_year = year.getCurrentItem() + BEGIN_YEAR;
			int n_month = month.getCurrentItem()+1;
			initDay(n_year, n_month);
			Log4j.debug("date", "测试"+n_year+","+n_month);
        }
    };
    
    @SuppressLint("ServiceCast")
    public View createView() {
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH) + 1;//通过Calendar算出的月数要+1
        int curDate = c.get(Calendar.DATE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtil.getLayoutId(context,"wheel_date_picker"), null);

        year = (WheelView) view.findViewById(ResourceUtil.getId(context, "year"));
        List<DateItemEntity> listY = new ArrayList<DateItemEntity>();
        for (int i = BEGIN_YEAR; i <= END_YEAR; i++) {
        	DateItemEntity dateItemEntity = new DateItemEntity();
        	dateItemEntity.setName(i + "");
			listY.add(dateItemEntity);
			year.setViewAdapter(new ListWheelAdapter(context, listY));
        }
        year.setCyclic(true);
        year.addScrollingListener(scrollListener);

        month = (WheelView) view.findViewById(ResourceUtil.getId(context, "month"));
        List<DateItemEntity> listM = new ArrayList<DateItemEntity>();
        for (int j = 1; j < 13; j++) {
        	DateItemEntity dateItemEntity = new DateItemEntity();
        	dateItemEntity.setName(j + "");
			listM.add(dateItemEntity);
			month.setViewAdapter(new ListWheelAdapter(context, listM));
        }
        month.setCyclic(true);
        month.addScrollingListener(scrollListener);

        day = (WheelView) view.findViewById(ResourceUtil.getId(context, "day"));
        initDay(curYear, curMonth);
        List<DateItemEntity> listD = new ArrayList<DateItemEntity>();
        // The day wheel is sized to the current month, e.g. 30 entries for April.
        for(int k=1;k<=getDay(curYear,curMonth);k++){
        	DateItemEntity dateItemEntity = new DateItemEntity();
        	dateItemEntity.setName(k + "");
			listD.add(dateItemEntity);
			day.setViewAdapter(new ListWheelAdapter(context, listD));
        }
        day.setCyclic(true);
        day.addScrollingListener(scrollListener);
        
        hour = (WheelView)view.findViewById(ResourceUtil.getId(context, "hour"));
        List<DateItemEntity> listH = new ArrayList<DateItemEntity>();
        for(int m=1;m<=24;m++){
        	DateItemEntity dateItemEntity = new DateItemEntity();
        	dateItemEntity.setName(m + "");
			listH.add(dateItemEntity);
			hour.setViewAdapter(new ListWheelAdapter(context, listH));
        }
        hour.setCyclic(true);
        hour.addScrollingListener(scrollListener);
        
        min = (WheelView)view.findViewById(ResourceUtil.getId(context, "min"));
        List<DateItemEntity> listMIN = new ArrayList<DateItemEntity>();
        for(int m=1;m<=59;m++){
        	DateItemEntity dateItemEntity = new DateItemEntity();
        	dateItemEntity.setName(m + "");
        	listMIN.add(dateItemEntity);
			min.setViewAdapter(new ListWheelAdapter(context, listMIN));
        }
        min.setCyclic(true);
        
        
        // For example, 2024 maps to index 124.
        year.setCurrentItem(curYear - BEGIN_YEAR);//年份列表从BEGIN_YEAR开始，需减去起始年份
        month.setCurrentItem(curMonth - 1);
        day.setCurrentItem(curDate - 1);

        return view;
    }
    /**
     * Returns the length of a 1-based month. February gets 29 days when year % 4 is 0 (2024 gives
     * 29, 2023 gives 28), and months other than the listed 31-day months and February get 30.
     */
    private int getDay(int year, int month) {
		boolean isLeapYear = false;
		switch (year % 4) {
		case 0:
			isLeapYear = true;
			break;
		default:
			isLeapYear = false;
			break;
		}
		int iDate = 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			iDate = 31;
			break;
		case 2:
			if (isLeapYear) {
				iDate = 29;
			} else {
				iDate = 28;
			}
			break;
		default:
			iDate = 30;
		}
		return iDate;

	}
    /**
     * Swaps in a fresh adapter listing days 1..getDay(year, month) on the day wheel.
     */
    private void initDay(int year, int month) {
        List<DateItemEntity> listD = new ArrayList<DateItemEntity>();
        for (int k = 1; k <= getDay(year, month); k++) {
            DateItemEntity dateItemEntity = new DateItemEntity();
            dateItemEntity.setName(k + "");
            listD.add(dateItemEntity);
        }
        day.setViewAdapter(new ListWheelAdapter(context, listD));
	}
	/**
	 * Opens the platform picker at cal's current date and returns "" at once; the chosen date
	 * arrives later through listener.
	 */
	public String showDialog(String value) {
        Date date = null;
        try {
            date = baseFormat.parse(checkedValue);
        } catch (ParseException e) {
            date = new Date();
        }
        MyDatePickerDialog dialog = new MyDatePickerDialog(
                context,
                listener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();

        return "";
    }

    class MyDatePickerDialog extends DatePickerDialog {
        public MyDatePickerDialog(Context context,
                                  OnDateSetListener callBack, int year,
                                  int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
            // Passing this as the click listener lets the positive button go through
            // DatePickerDialog's own onClick, which reports the date to the callback. The negative
            // button has no listener, so it only closes the dialog.
            setButton("设置", this);
            setButton2("取消", (DialogInterface.OnClickListener)null);
        }

        /**
         * Left empty so the superclass's onStop behaviour does not run.
         */
        @Override
        protected void onStop() {
        }
    }

    private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            String finalValue = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            setValue(finalValue);
        }
    };

    /**
     * Null or empty formats are ignored and the previous format is kept. Otherwise checkedValue is
     * parsed and re-rendered, e.g. "2024/03/05" with "dd.MM.yyyy" becomes "05.03.2024". On a
     * ParseException the value is passed to setValue unchanged.
     */
    public void setDisplayFormat(String displayFormat) {
        if (displayFormat == null || "".equals(displayFormat)) {
            return;
        }
        this.displayFormat = displayFormat;

        // 获取格式化日期
        String fvalue = checkedValue;
        if (this.displayFormat != null && checkedValue != null) {

            try {
                fvalue = new SimpleDateFormat(displayFormat).format(stringToDate(checkedValue));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        this.displayFormat = displayFormat;
        setValue(fvalue);
    }

    /**
     * Picks the pattern from the separator: "/" selects yyyy/MM/dd, and anything else yyyy-MM-dd.
     * A null argument throws NullPointerException at trim.
     */
    public static Date stringToDate(String time) throws ParseException {
        time = time.trim();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (time.indexOf("/") > -1) {
            formatter = new SimpleDateFormat("yyyy/MM/dd");
        } else if (time.indexOf("-") > -1) {
            formatter = new SimpleDateFormat("yyyy-MM-dd");
        }
        return formatter.parse(time);
    }

    @Override
    public String getValue() {
        return checkedValue;
    }

    @Override
    public void render() {
        super.render();
        // The raw "value" property is read before setDisplayFormat, which then reformats it.
        checkedValue = getProperty("value");
        setValue(checkedValue);
        setDisplayFormat(getProperty("displayFormat"));
        if (displayFormat == null) {
            displayFormat = "yyyy-MM-dd";
        }
        // Built from whichever format setDisplayFormat left in place.
        simpleDateFormat = new SimpleDateFormat(displayFormat);
    }
}
