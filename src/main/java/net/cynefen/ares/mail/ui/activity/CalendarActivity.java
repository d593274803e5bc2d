/*
 * Shows one iCalendar file as text. actionStart passes the file path, and initData parses the file
 * with ical4j and fills the views found in initView with the first component's summary, location,
 * start, end, organizer, attendees and description. parseDate turns the start and end values into
 * localized date-time text, and parseEmail pulls an address from the organizer and attendee
 * values; each falls back to an unknown string.
 */
package net.cynefen.ares.mail.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.R;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;

public class CalendarActivity extends BaseActivity {
    private static final String TAG = CalendarActivity.class.getSimpleName();
    private static final String EXTRA_FILE = "file";
    /**
     * These are the formats parseDate tries in order; they are set up once in the static block.
     */
    private static DateFormat sDateFormat1;
    private static DateFormat sDateFormat2;
    private static DateFormat sDateFormat3;
    private File mFile;
    private TextView mSummaryTextView;
    private TextView mLocationTextView;
    private TextView mStartTextView;
    private TextView mEndTextView;
    private TextView mOrganizerTextView;
    private TextView mAttendeeTextView;
    private TextView mDescriptionTextView;
    private AccountManager mAccountManager;
    private BaseContactManager mContactManager;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_calendar;
    }

    @Override
    public void initView() {
        mSummaryTextView = (TextView) this.findViewById(R.id.textview_summary);
        mLocationTextView = (TextView) this.findViewById(R.id.textview_location);
        mStartTextView = (TextView) this.findViewById(R.id.textview_start);
        mEndTextView = (TextView) this.findViewById(R.id.textview_end);
        mOrganizerTextView = (TextView) this.findViewById(R.id.textview_organizer);
        mAttendeeTextView = (TextView) this.findViewById(R.id.textview_attendee);
        mDescriptionTextView = (TextView) this.findViewById(R.id.textview_description);
    }

    @Override
    public void initData() {
        // The path comes from actionStart, and the file name becomes the toolbar title. This
        // method writes to the views found in initView, so it depends on initView having run
        // first.
        String file = getIntent().getStringExtra(EXTRA_FILE);
        mFile = new File(file);
        //设置toolbar
        setToolBarTitle(mFile.getName());

        mAccountManager = AccountManager.getInstance(this);
        mContactManager = BaseContactManager.getInstance();

        FileInputStream fin = null;

        // Any exception while reading or parsing is logged, and the views not yet reached keep
        // their layout text. The stream is closed in finally, with close errors ignored.
        try {
            fin = new FileInputStream(mFile);
            CalendarBuilder builder = new CalendarBuilder();
            net.fortuna.ical4j.model.Calendar calendar = builder.build(fin);
            // Only the first component of the calendar is shown.
            Component comp = (Component) calendar.getComponents().get(0);

            Property property = comp.getProperty(Property.SUMMARY);
            mSummaryTextView.setText(property.getValue());
            property = comp.getProperty(Property.LOCATION);
            mLocationTextView.setText(getString(R.string.mc_calendar_location, property.getValue()));
            property = comp.getProperty(Property.DTSTART);
            mStartTextView.setText(getString(R.string.mc_calendar_start_time, parseDate(property.getValue())));
            property = comp.getProperty(Property.DTEND);
            mEndTextView.setText(getString(R.string.mc_calendar_end_time, parseDate(property.getValue())));
            property = comp.getProperty(Property.ORGANIZER);
            mOrganizerTextView.setText(getString(R.string.mc_calendar_organizer, parseEmail(property.getValue())));
            // One formatted line per attendee, joined by newlines. The final newline is cut, and
            // no attendees gives an empty text.
            PropertyList propertyList = comp.getProperties(Property.ATTENDEE);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < propertyList.size(); i++) {
                property = (Property) propertyList.get(i);
                sb.append(getString(R.string.mc_calendar_attendee, parseEmail(property.getValue())));
                sb.append("\n");

            }
            // 去掉末尾的换行符
            mAttendeeTextView.setText(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
            property = comp.getProperty(Property.DESCRIPTION);
            mDescriptionTextView.setText(getString(R.string.mc_calendar_description, property.getValue()));
        } catch (Exception e) {
            Log.e(TAG, "Parse calendar failed", e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * 格式化日期
     *
     * @param dateStr
     * @return
     */
    private String parseDate(String dateStr) {
        Date date = null;

        try {
            // Formats are tried from most to least specific. DateFormat.parse accepts a matching
            // prefix, so trying the date-only pattern first would take a full date-time string and
            // drop its time. Trying the local pattern first would read a Z-suffixed value as local
            // time instead of GMT.
            date = sDateFormat1.parse(dateStr);
        } catch (ParseException e) {
        }

        if (date == null) {
            try {
                date = sDateFormat2.parse(dateStr);
            } catch (ParseException e) {
            }
        }

        if (date == null) {
            try {
                date = sDateFormat3.parse(dateStr);
            } catch (ParseException e) {
            }
        }

        // Shown with date, year and time in abbreviated form for the device locale.
        if (date != null) {
            return DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
        }

        return getString(R.string.mc_calendar_unknown);
    }

    private String parseEmail(String str) {
        // Drops the first seven characters, the length of a mailto: prefix, and keeps the rest
        // only if StringUtils accepts it as an email. Values of seven characters or fewer give the
        // unknown text.
        if (str != null && str.length() > 7) {
            String email = str.substring(7);
            if (StringUtils.isEmail(email)) {
                return email;
            }
        }
        return getString(R.string.mc_calendar_unknown);
    }

    static {
        // The Z-suffixed pattern is read as GMT; the other two use the device's default zone.
        sDateFormat1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
        sDateFormat2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        sDateFormat3 = new SimpleDateFormat("yyyyMMdd");
    }

    public static void actionStart(Context context, File file) {
        Intent intent = new Intent(context, CalendarActivity.class);
        // NEW_TASK lets callers start this from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FILE, file.getPath());
        context.startActivity(intent);
    }
}
