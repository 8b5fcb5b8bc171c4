/*
 * A full-width settings dialog, anchored to the bottom of the screen, that edits four clock times
 * and four numeric limits for the host MainActivity. The four times are weekday start and end and
 * weekend start and end. setValues fills the widgets from UserManager's static fields. Each edit
 * is written at once to its own SharedPreferences file, with a key of the same name. ShowDialog
 * pauses the activity's time monitor before showing. Leaving through the back image or the back
 * key dismisses the dialog, then OnBack restarts monitoring. The static flags record showing state
 * across instances, and MyDismiss marks a dismissal that onStop should not count as closing.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class wndSetting extends AlertDialog {

	/**
	 * Cast to MainActivity wherever it is used, so the context given to the one-argument
	 * constructor must be a MainActivity.
	 */
	public static Activity s_Activity;
	/**
	 * Most recently constructed instance, and the one the back handlers dismiss.
	 */
	static wndSetting s_this = null;
	public QuestionDialogInterface mListener;
	/**
	 * Set true as soon as ShowDialog runs, and cleared in onStop unless the stop came from
	 * MyDismiss.
	 */
	public static boolean s_bShowing = false;
	/**
	 * Set in onStart and cleared with s_bShowing in onStop.
	 */
	public static boolean s_bShowed = false;
	/**
	 * Set by MyDismiss so the next onStop leaves s_bShowing and s_bShowed unchanged; onStop resets
	 * it to false either way.
	 */
	public static boolean s_bMyDismiss = false;

	public interface QuestionDialogInterface {
		void dismisss();

		void onItemClick(int position);
	}

	private View m_rootView;
	private TextView midTitle;
	private ImageView m_ivBack;

	private Button m_btSetMore;

	private EditText m_TimeWorkStart;
	private EditText m_TimeWorkEnd;
	private EditText m_TimeWeekendStart;
	private EditText m_TimeWeekendEnd;

	private Spinner m_TimeLimitOnce;
	private Spinner m_TimeLimitInterval;
	private Spinner m_CountWorkDay;
	private Spinner m_CountWeekendDay;



	TimePickerDialog m_timePickerDialog;
	/**
	 * Default time for the picker, 8:00, used until a field holds a parsable "H:M" text. After
	 * that it keeps the last parsed value.
	 */
	int m_nHour = 8;
	int m_nMinute = 0;
	final int M_SelWorkStart = 0;
	final int M_SelWorkEnd = 1;
	final int M_SelWeekendStart = 2;
	final int M_SelWeekendEnd = 3;

	/**
	 * Holds one of the M_Sel constants and tells the shared onTimeSet which field and preference
	 * file to update.
	 */
	private int m_nCurSel = 0;

	public wndSetting(Context context) {
		super(context, R.style.MyDialog);// 创建一个Dialog;

		s_this = this;
		s_Activity = (Activity) context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消Title;

		// Inflated with no parent; it is attached to the dialog only in onCreate.
		m_rootView = LayoutInflater.from(context).inflate(R.layout.wndsetting_dlgview, null, false);
		midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);

		m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
		m_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss first, so monitoring restarts in OnBack only after the dialog has
				// closed.
				s_this.dismiss();
				OnBack();
			}
		});

		m_btSetMore = (Button) m_rootView.findViewById(R.id.button_setMore);
		m_btSetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity act = (MainActivity) s_Activity;
				act._wndSettingMore.ShowDialog();
			}
		});

		m_TimeWorkStart = (EditText) m_rootView.findViewById(R.id.TimeWorkStart);
		m_TimeWorkEnd = (EditText) m_rootView.findViewById(R.id.TimeWorkEnd);
		m_TimeWeekendStart = (EditText) m_rootView.findViewById(R.id.TimeWeekendStart);
		m_TimeWeekendEnd = (EditText) m_rootView.findViewById(R.id.TimeWeekendEnd);

		m_TimeLimitOnce = (Spinner) m_rootView.findViewById(R.id.TimeLimitOnce);
		m_TimeLimitInterval = (Spinner) m_rootView.findViewById(R.id.TimeLimitInterval);
		m_CountWorkDay = (Spinner) m_rootView.findViewById(R.id.CountWorkDay);
		m_CountWeekendDay = (Spinner) m_rootView.findViewById(R.id.CountWeekenDay);




		// One picker is shared by all four time fields. It starts at m_nHour:m_nMinute and uses
		// the system 12/24-hour setting; each click resets its time and message.
		m_timePickerDialog = new TimePickerDialog(s_Activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String strHour = String.valueOf(hourOfDay);
				String strMinute = String.valueOf(minute);
				// Zero-pads each part, so hour 7 and minute 5 become "07:05".
				if (hourOfDay < 10) {
					strHour = "0" + hourOfDay;
				}
				if (minute < 10) {
					strMinute = "0" + minute;
				}

				// Each case writes the new text to its field, then commits it synchronously to the
				// preference file for that field.
				switch (m_nCurSel)
				{
					case M_SelWorkStart:
						m_TimeWorkStart.setText(strHour + ":" + strMinute);
						SharedPreferences.Editor editor = s_Activity.getSharedPreferences("StartTime", Context.MODE_PRIVATE).edit();
						editor.putString("StartTime", m_TimeWorkStart.getText().toString());
						editor.commit();
						break;
					case M_SelWorkEnd:
						m_TimeWorkEnd.setText(strHour + ":" + strMinute);

						editor = s_Activity.getSharedPreferences("EndTime", Context.MODE_PRIVATE).edit();
						editor.putString("EndTime", m_TimeWorkEnd.getText().toString());
						editor.commit();
						break;
					case M_SelWeekendStart:
						m_TimeWeekendStart.setText(strHour+":"+strMinute);

						editor = s_Activity.getSharedPreferences("StartTimeWeekend", Context.MODE_PRIVATE).edit();
						editor.putString("StartTimeWeekend", m_TimeWeekendStart.getText().toString());
						editor.commit();
						break;
					case M_SelWeekendEnd:
						m_TimeWeekendEnd.setText(strHour+":"+strMinute);
						editor = s_Activity.getSharedPreferences("EndTimeWeekend", Context.MODE_PRIVATE).edit();
						editor.putString("EndTimeWeekend", m_TimeWeekendEnd.getText().toString());
						editor.commit();
						break;
					default:break;
				}
			}
		}, m_nHour, m_nMinute, DateFormat.is24HourFormat(s_Activity));

		m_TimeWorkStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "08:30" splits into two parts and gives hour 8 and minute 30. Text without
				// exactly one colon keeps the previous values. A non-numeric part makes
				// Integer.valueOf throw NumberFormatException.
				String[] strs = m_TimeWorkStart.getText().toString().split(":");
				if (strs.length == 2) {
					m_nHour = Integer.valueOf(strs[0].trim());
					m_nMinute = Integer.valueOf(strs[1].trim());
				}
				m_nCurSel = M_SelWorkStart;
				m_timePickerDialog.setMessage("平时 何时可以开始使用？");
				m_timePickerDialog.updateTime(m_nHour, m_nMinute);
				m_timePickerDialog.show();
			}
		});
		// Same flow as the start field, for the weekday end time.
		m_TimeWorkEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] strs = m_TimeWorkEnd.getText().toString().split(":");
				if (strs.length == 2) {
					m_nHour = Integer.valueOf(strs[0].trim());
					m_nMinute = Integer.valueOf(strs[1].trim());
				}
				m_nCurSel = M_SelWorkEnd;
				m_timePickerDialog.setMessage("平时 何时必须停止使用？");
				m_timePickerDialog.updateTime(m_nHour, m_nMinute);
				m_timePickerDialog.show();
			}
		});
		// Same flow, for the weekend start time.
		m_TimeWeekendStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] strs = m_TimeWeekendStart.getText().toString().split(":");
				if (strs.length == 2) {
					m_nHour = Integer.valueOf(strs[0].trim());
					m_nMinute = Integer.valueOf(strs[1].trim());
				}
				m_nCurSel = M_SelWeekendStart;
				m_timePickerDialog.setMessage("周末 何时可以开始使用？");
				m_timePickerDialog.updateTime(m_nHour, m_nMinute);
				m_timePickerDialog.show();
			}
		});

		// Same flow, for the weekend end time.
		m_TimeWeekendEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] strs = m_TimeWeekendEnd.getText().toString().split(":");
				if (strs.length == 2) {
					m_nHour = Integer.valueOf(strs[0].trim());
					m_nMinute = Integer.valueOf(strs[1].trim());
				}
				m_nCurSel = M_SelWeekendEnd;
				m_timePickerDialog.setMessage("周末 何时必须停止使用？");
				m_timePickerDialog.updateTime(m_nHour, m_nMinute);
				m_timePickerDialog.show();
			}
		});

		// The spinner position indexes a parallel int array resource, and the element, not the
		// position, is stored. Position 2 stores nTimes[2]. The listener also fires after
		// setValues changes the selection, which writes the loaded value back.
		m_TimeLimitOnce.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int[] nTimes = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitOnceInt);
				SharedPreferences.Editor editor = s_Activity.getSharedPreferences("MinutesOnce", Context.MODE_PRIVATE).edit();
				editor.putInt("MinutesOnce", nTimes[position]);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same pattern, for the interval value in the "TimeInterval" file.
		m_TimeLimitInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int[] nTimes = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitIntervalInt);
				SharedPreferences.Editor editor = s_Activity.getSharedPreferences("TimeInterval", Context.MODE_PRIVATE).edit();
				editor.putInt("TimeInterval", nTimes[position]);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The weekday and weekend count spinners share one int array but write to separate files.
		m_CountWorkDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int[] nTimes = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitCountsInt);
				SharedPreferences.Editor editor = s_Activity.getSharedPreferences("CountsStudyDay", Context.MODE_PRIVATE).edit();
				editor.putInt("CountsStudyDay", nTimes[position]);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		m_CountWeekendDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int[] nTimes = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitCountsInt);
				SharedPreferences.Editor editor = s_Activity.getSharedPreferences("CountsHoliday", Context.MODE_PRIVATE).edit();
				editor.putInt("CountsHoliday", nTimes[position]);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Calls only the superclass. No views, listeners or static references are set, so the other
	 * methods depend on the one-argument constructor.
	 */
	public wndSetting(Context context, int theme) {
		super(context, theme);
	}

	public void setTitle(String title) {
		midTitle.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A minimum width larger than any screen, so the layout stretches to the full window
		// width.
		m_rootView.setMinimumWidth(10000);// 设置dialog的宽度为当前手机屏幕的宽度
		setContentView(m_rootView);// 界面填充;

		setCancelable(true);// 可以用“返回键”取消
		setCanceledOnTouchOutside(false);// 点击Dialog外部不会被取消
	}

	/**
	 * Copies the current UserManager values into the widgets. For each spinner, it maps the stored
	 * number back to a position in its int array.
	 */
	public void setValues()
	{
		m_TimeWorkStart.setText(UserManager.m_strStartTime);
		m_TimeWorkEnd.setText(UserManager.m_strEndTime);
		m_TimeWeekendStart.setText(UserManager.m_strStartTimeWeekend);
		m_TimeWeekendEnd.setText(UserManager.m_strEndTimeWeekend);




		int [] nTimeArray = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitOnceInt);
		// binarySearch expects each array sorted ascending. For {10, 20, 30} and the value 20 it
		// returns 1; for a value not in the array it returns a negative number.
		int nPosition = java.util.Arrays.binarySearch(nTimeArray, UserManager.m_nMinutesOnce);
		m_TimeLimitOnce.setSelection(nPosition);

		nTimeArray = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitIntervalInt);
		nPosition = java.util.Arrays.binarySearch(nTimeArray, UserManager.m_nTimeIntervalMin);
		m_TimeLimitInterval.setSelection(nPosition);

		nTimeArray = s_Activity.getResources().getIntArray(R.array.entries_TimeLimitCountsInt);
		nPosition = java.util.Arrays.binarySearch(nTimeArray, UserManager.m_nCountsStudyDay);
		m_CountWorkDay.setSelection(nPosition);

		// Reuses the counts array loaded just above for the weekend spinner.
		nPosition = java.util.Arrays.binarySearch(nTimeArray, UserManager.m_nCountsHoliday);
		m_CountWeekendDay.setSelection(nPosition);

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void ShowDialog() {
		s_bShowing = true;
		try
		{
			((MainActivity)s_Activity).m_TimeMonitor.Pause();

			setValues();

			setIcon(android.R.drawable.ic_dialog_info);
			setCancelable(false);
			setTitle("时间设置");

			if (!isShowing()) {
				Window window = getWindow();
				window.setGravity(Gravity.BOTTOM);// 此处可以设置dialog显示的位置
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.x = 0;// 新位置X坐标
				lp.gravity = Gravity.BOTTOM;

				// Activity.isDestroyed exists only from API 17, so older versions check
				// isFinishing alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					if (!s_Activity.isDestroyed()
							&& !s_Activity.isFinishing()) {
						s_bMyDismiss = false;
						show();
					} else {
						Log.i("WndSetting Show", "s_Activity.isFinishing()");
					}
				} else {
					if (!s_Activity.isFinishing()) {
						s_bMyDismiss = false;
						show();
					} else {
						Log.i("WndSetting Show", "s_Activity.isFinishing()");
					}
				}
				// Height and padding are applied to the window after show().
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;// 设置Dialog高度
				window.setAttributes(lp);
				window.getDecorView().setPadding(0, 0, 0, 0);//消除内容和边框之间的距离
			}
		}
		catch (Exception e)
		{
			// On any exception, s_bShowing is set to whatever the dialog really reports.
			s_bShowing = isShowing();
		}
	}

	/**
	 * Runs after the dialog closes. It reloads user data and clears MainActivity.s_bToasted before
	 * restarting the monitor. If StartMonitor(false) returns false, the activity's white-list
	 * prompt is shown.
	 */
	public void OnBack()
	{
		MainActivity act = (MainActivity) s_Activity;
		act.m_UserManager.LoadUserData();

		MainActivity.s_bToasted = false;
		if (!act.m_TimeMonitor.StartMonitor(false))
		{
			act.WhiteAppListPrompt();
		}

		// Shows a toast when app management is disabled, or when it is enabled but no home apps
		// are set.
		if (!UserManager.s_bEnableAppMan)
		{
			Toast.makeText(s_Activity, "应用计划未使能，可返回使用任意应用\n（仅管控时间）。", Toast.LENGTH_LONG).show();
		}
		else
		{
			if (MainActivity.s_appInfos_home.size() < 1)
			{
				Toast.makeText(s_Activity, "未设置允许应用，可返回使用任意应用\n（仅管控时间）。", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back dismisses and restarts monitoring. The event is still passed to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			s_this.dismiss();
			OnBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("wndSetting:", "onStart");
		s_bShowed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stop not started by MyDismiss counts as a real close and clears both showing flags.
		if (!s_bMyDismiss) {
			Log.i("wndSetting:", "Dismiss:onStop");
			s_bShowed = false;
			s_bShowing = false;
		} else {
			Log.i("wndSetting:", "MyDismiss:onStop");
		}
		s_bMyDismiss = false;
	}


	/**
	 * Dismisses while keeping s_bShowing and s_bShowed set, since onStop checks s_bMyDismiss.
	 */
	public void MyDismiss() {
		s_bMyDismiss = true;
		this.dismiss();
	}

}
