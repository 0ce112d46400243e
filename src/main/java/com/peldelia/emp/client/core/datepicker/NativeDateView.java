/*
 * A date and time picker widget built from five wheels: year (1900 to 2150), month, day, hour and
 * minute. createView inflates the wheel_date_picker layout, fills the wheels and selects the
 * current time. render then applies dateMode, which hides wheels and picks the format, and then
 * value, which is parsed with that format and selected. Wheel positions are indexes, not calendar
 * values, so the code shifts years by 1900 and months and days by one. After a parse or a finished
 * scroll, the time in milliseconds and the format go to the modelId + onDateChange callback.
 */
package com.peldelia.emp.client.core.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.uitl.Log4j;
import com.peldelia.emp.client.uitl.ResourceUtil;
import com.peldelia.emp.client.uitl.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期组件。
 */
@SuppressWarnings("deprecation")
public class NativeDateView extends BaseWidgetModel{
	private static final long serialVersionUID = 1L;
	/**
	 * The year wheel has 251 entries, and its index is the year minus 1900.
	 */
	private static final int BEGIN_YEAR = 1900; // 开始年
    private static final int END_YEAR = 2150; // 结束年
    private String dateMode = "date" ;
    private String dateFormat = "yyyy-MM-dd" ;
    private  WheelView year ;
    private WheelView month;
    private WheelView day;
    private WheelView hour;
    private WheelView min;
    /**
     * Holds the last non-empty value passed to setValue, kept as given.
     */
    private String value = "" ;

	public NativeDateView(BaseActivity context) {
		super(context);
		this.setType("emp-sidebar");
	}

	@Override
	public void creatUi() {
		// Builds the wheel view and hands it to the base model as its native widget.
		View v = createView() ;
		this.setNativeWidget(v);
	}

	@Override
	public void render() {
		super.render();
		// The mode is applied first because it sets the format that the value is parsed with.
		setDateMode(getFinalProperty("dateMode"));
		setValue(this.getFinalProperty("value"));
	}
	
	/**
	 * 按当前日期格式解析并设置日期
	 * @param value
	 */
	@Override
	public void setValue(String value){
		if(!Tools.isStrEmpty(value)){
			this.value = value ;
			Date date = new Date() ;
			try {
				// If parsing fails, the date stays at now, and that time is still selected and
				// reported. In time mode, 08:30 parses to 1 January 1970 at 08:30, which gives
				// year index 70 and month and day index 0.
				date = new SimpleDateFormat(this.dateFormat).parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    	// Date.getYear is years since 1900 and getMonth is 0-based, which match the year and
	    	// month wheel indexes. Day labels start at 1, hence the -1; hour and minute labels start
	    	// at 0, so their indexes are their values.
	    	int curYear = date.getYear();
	    	int curMonth = date.getMonth();
	    	int curDate = date.getDate() ;
	    	int curHour = date.getHours() ;
	    	int curMinute = date.getMinutes() ;
	    	
	    	// The day wheel is rebuilt for the parsed month first (for example 29 days for
	    	// February 2024), so the day index stays in range.
	    	initDay(curYear + 1900, curMonth + 1);
	    	initCurrentSelect(curYear,curMonth,curDate -1 ,curHour ,curMinute);
	    	long time = date.getTime();
	    	Log4j.debug("date", "测试" + new SimpleDateFormat(this.dateFormat).format(new Date(time)));
	    	// Fires for every non-empty value, including the one applied in render.
	    	EventManager.callBack(context, modelId + "onDateChange", time,dateFormat);
		}
	}
	
	/**
	 * 用来设置日期初始时是date还是datetime,还是time
	 */
	public void setDateMode(String dateMode){
		if(!Tools.isStrEmpty(dateMode)){
			this.dateMode = dateMode ;
			dealDateMode();
		}
	}
	
	public View createView() {
		Date date = new Date() ;
		int curYear = date.getYear() + 1900;
		int curMonth = date.getMonth() + 1; // 1-based for initDay and getDay
		// Zero-based day index, matching the day wheel.
		int curDate = date.getDate()-1;
		int curHour = date.getHours();
		int curMinute = date.getMinutes();
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtil.getLayoutId(context,"wheel_date_picker"), null);
        
        year = (WheelView) view.findViewById(ResourceUtil.getId(context,"year"));
        List<DateItemEntity> listY = new ArrayList<DateItemEntity>();
        for (int y = BEGIN_YEAR; y <= END_YEAR; y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listY.add(dateItemEntity);
        	year.setViewAdapter(new ListWheelAdapter(context, listY));
        }
        
        year.setCyclic(true);
        year.addScrollingListener(scrollListener);
        
        month = (WheelView) view.findViewById(ResourceUtil.getId(context,"month"));
        List<DateItemEntity> listM = new ArrayList<DateItemEntity>();
        for (int y = 1; y < 13; y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listM.add(dateItemEntity);
        	month.setViewAdapter(new ListWheelAdapter(context, listM));
        }
        month.setCyclic(true);
        month.addScrollingListener(scrollListener);
        
        day = (WheelView) view.findViewById(ResourceUtil.getId(context,"day"));
        initDay(curYear, curMonth);    
        List<DateItemEntity> listD = new ArrayList<DateItemEntity>();
        for (int y = 1; y <= getDay(curYear, curMonth); y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listD.add(dateItemEntity);
        	day.setViewAdapter(new ListWheelAdapter(context, listD));
        }
        
        day.setCyclic(true);
        day.addScrollingListener(scrollListener);
        
        hour = (WheelView) view.findViewById(ResourceUtil.getId(context,"hour"));
        hour.setCyclic(true);
        hour.addScrollingListener(scrollListener);
        List<DateItemEntity> listH = new ArrayList<DateItemEntity>();
        for (int y = 0; y < 24; y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listH.add(dateItemEntity);
        	hour.setViewAdapter(new ListWheelAdapter(context, listH));
        }
        
        min = (WheelView) view.findViewById(ResourceUtil.getId(context,"min"));
        min.setCyclic(true);
        min.addScrollingListener(scrollListener);
        List<DateItemEntity> listMIN = new ArrayList<DateItemEntity>();
        for (int y = 0; y <= 59; y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listMIN.add(dateItemEntity);
        	min.setViewAdapter(new ListWheelAdapter(context, listMIN));
        }

    	// The year index comes from the calendar year, so 2024 gives 124, and the month goes back
    	// to zero-based.
    	initCurrentSelect(Calendar.getInstance().get(Calendar.YEAR)-BEGIN_YEAR,curMonth - 1,curDate,curHour,curMinute);
        return view;
	}

	/**
	 * Takes wheel indexes: years since 1900, month 0 to 11, day counted from 0, and hour and
	 * minute as they are.
	 */
	public void initCurrentSelect(int curYear,int curMonth,int curDate,int curHour,int curMinute) {
        year.setCurrentItem(curYear);
        month.setCurrentItem(curMonth);
        day.setCurrentItem(curDate);
        hour.setCurrentItem(curHour);
        min.setCurrentItem(curMinute);
	}
	
	/**
	 * Wheels are only ever hidden here, never shown again, so a later mode change keeps earlier
	 * hidden wheels. Any mode other than "date" or "time" uses the combined format. "HH" is
	 * SimpleDateFormat's 0–23 hour field, as the hour wheel runs.
	 */
	public void dealDateMode(){
		// Needs the wheels made by createView, so it works only after creatUi.
		if("date".equals(dateMode)){
        	min.setVisibility(View.GONE);
        	hour.setVisibility(View.GONE);
        	dateFormat = "yyyy-MM-dd" ;
        }else if("time".equals(dateMode)){
        	dateFormat = "HH:mm" ;
        	year.setVisibility(View.GONE);
        	month.setVisibility(View.GONE);
        	day.setVisibility(View.GONE);
        }else{
        	dateFormat = "yyyy-MM-dd HH:mm" ;
        }
	}

	/**
	 * 滚动结束后校正日期并回调onDateChange
	 */
    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        }
        // Reads all five wheels, whichever one stopped.
        public void onScrollingFinished(WheelView wheel) {
        	int n_year = year.getCurrentItem() ;// 年
			int n_month = month.getCurrentItem() ;// 月
			int n_day = day.getCurrentItem() + 1;// 日
			// Month indexes are zero-based, so n_month + 1 is the calendar month. A 31st picked in
			// a 30-day month becomes the 1st, so 31 April becomes 1 April.
			if ((n_month + 1 == 4 || n_month + 1 == 6|| n_month + 1 == 9 || n_month + 1 == 11)&& n_day == 31) {
				n_day = 1;
			}
			// February days past the month's length also go to the 1st: 29 February 2023 becomes 1
			// February, while 29 February 2024 stays.
			if (n_month + 1 == 2) {
				if (n_day > getDay(n_year + BEGIN_YEAR, n_month + 1)) {
					n_day = 1;
				}
			}
			int n_hour = hour.getCurrentItem();
			int n_min = min.getCurrentItem();
			// Starts from now, so the seconds and milliseconds of the current time remain in the
			// reported time.
			Date date = new Date();
			// setYear takes years since 1900 and setMonth is 0-based, so the indexes pass straight
			// through, as do the hour and minute. The day goes to the 1st first, so that today's
			// 31st does not roll the new month into the next.
			date.setDate(1);
			date.setYear(n_year); 
			date.setMonth(n_month) ;
			date.setDate(n_day);
			date.setHours(n_hour);
			date.setMinutes(n_min);
			long time = date.getTime();
			// The day list is rebuilt for the chosen month and every wheel is reselected, so a
			// corrected day shows on screen.
			initDay(n_year + BEGIN_YEAR, n_month + 1);
			Log4j.debug("date", "测试" + new SimpleDateFormat(dateFormat).format(new Date(time)));
			initCurrentSelect(n_year,n_month,n_day - 1 ,n_hour ,n_min);
			EventManager.callBack(context, modelId + "onDateChange", time,dateFormat);
        }
    };
    
	/**
	 * 根据年 月 判断月天数
	 * @param year
	 * @param month
	 * @return
	 */
	private int getDay(int year, int month) {
		// Month is 1-based. Leap years follow the Gregorian rule, so February has 28 days in 1900
		// and 29 in 2000. Any month not listed gets 30.
		int day = 30;
		boolean isLeapYear = false;
		if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
			isLeapYear = true;
		} else {
			isLeapYear = false;
		}
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			if (isLeapYear)
				day = 29;
			else
				day = 28;
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}


	/**
	 * Replaces the day wheel's items with 1 up to the month's length and leaves the current
	 * selection to the caller.
	 */
	private void initDay(int curYear, int curMonth){
    	List<DateItemEntity> listD = new ArrayList<DateItemEntity>();
        for (int y = 1; y <=  getDay(curYear, curMonth); y++) {
        	DateItemEntity dateItemEntity = new DateItemEntity() ;
        	dateItemEntity.setName(y + "");
        	listD.add(dateItemEntity);
        	day.setViewAdapter(new ListWheelAdapter(context, listD));
        }
	}
}
