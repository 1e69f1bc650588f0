package br.com.telletec.taxion.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.telletec.taxion.R;

/**
 * Picks the date and time of a scheduled ride. The extra "dateTime" comes in and goes back as
 * "dd/MM/yyyy HH:mm", or "IMEDIATO" for a ride right now.
 */
@SuppressWarnings("deprecation")
public class ActDateTimePicker extends Activity {

	private static final String FORMAT = "dd/MM/yyyy HH:mm";
	private static final String IMMEDIATE = "IMEDIATO";

	// Layout ID
	private DatePicker dtpDate;
	private TimePicker tmpTime;
	private Button btnConfirm, btnImmediate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_act_date_time_picker);

		initializeObjects();
		loadListeners();
		// On a restart the pickers keep their own state
		if (savedInstanceState == null) {
			loadData();
		}
	}

	private void initializeObjects() {
		dtpDate = (DatePicker) findViewById(R.id.dtpDate);
		tmpTime = (TimePicker) findViewById(R.id.tmpTime);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnImmediate = (Button) findViewById(R.id.btnImmediate);
		tmpTime.setIs24HourView(true);
	}

	private void loadListeners() {
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(dtpDate.getYear(), dtpDate.getMonth(), dtpDate.getDayOfMonth(),
						tmpTime.getCurrentHour(), tmpTime.getCurrentMinute(), 0);
				closeActivity(new SimpleDateFormat(FORMAT, Locale.getDefault()).format(cal.getTime()));
			}
		});
		btnImmediate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity(IMMEDIATE);
			}
		});
	}

	/**
	 * Presets the pickers with the date and time received; "IMEDIATO" (or anything unreadable)
	 * starts from now.
	 */
	private void loadData() {
		Calendar cal = Calendar.getInstance();
		String dateTime = getIntent().getStringExtra("dateTime");
		if (dateTime != null && !dateTime.trim().equals(IMMEDIATE)) {
			try {
				cal.setTime(new SimpleDateFormat(FORMAT, Locale.getDefault()).parse(dateTime.trim()));
			} catch (Exception e) {
			}
		}
		dtpDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		tmpTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tmpTime.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	private void closeActivity(String dateTime) {
		Intent i = new Intent();
		i.putExtra("dateTime", dateTime);
		setResult(RESULT_OK, i);
		finish();
	}

}
