/*
 * Screen for creating, editing or deleting the share of a padlock with one phone number, limited
 * by an optional start/stop period, a set of weekly days and a daily time window. The factory used
 * picks the mode: a PadlockSharePopulated argument opens edit mode, while a padlock plus phone
 * number opens create mode. onCreateView fills the form and, in create mode, looks the number up
 * on the server. The done action parses the form into the m* schedule fields, then updates the
 * share, creates it, or first creates a not-registered user and then the share. Results reach the
 * target fragment through onActivityResult with ResultCodes, or the host's listener, and server or
 * parse failures are shown by onError.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.EncUtils;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.DayPicker;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Contact;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockShare;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.User;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.firebase.ui.auth.util.data.PhoneNumberUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Use the {@link ShareEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareEditFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Argument keys for the bundle: ARG_SHARING holds edit mode's share, the other three hold
	 * create mode's inputs.
	 */
	private static final String ARG_SHARING = "sharing";
	private static final String ARG_PADLOCK = "padlock";
	private static final String ARG_CONTACT = "contact";
	private static final String ARG_MOBILE = "mobile";
	private static final String TAG = "ShareEditFragment";
	/**
	 * Extra key under which the created, updated or deleted share is put in the Intent handed to
	 * the target fragment.
	 */
	public static final String PADLOCK_SHARE_EXTRA = "padlock_share";

	/**
	 * Non-null only in edit mode; later menu, button and callback code branches on this to tell
	 * edit mode from create mode.
	 */
	private PadlockSharePopulated mPadlockSharePopulated;
	private Padlock mPadlock;
	private Contact mContact;
	/**
	 * Phone number to share with, already reformatted for the current country in onCreate; it is
	 * the lookup and SMS target in create mode.
	 */
	private String mPhoneNumber;
	private OnFragmentInteractionListener mListener;
	private TextView infoTextView;
	private ViewGroup transitionsContainer;
	private EditText startDateEditText;
	private EditText startDateTimeEditText;
	private EditText stopDateEditText;
	private EditText stopDateTimeEditText;
	private EditText startTimeEditText;
	private EditText stopTimeEditText;

	/**
	 * Picker seed values filled by initDates; months follow Calendar's zero-based numbering, as
	 * DatePickerDialog expects.
	 */
	private int startDateYear;
	private int startDateMonth;
	private int startDateDay;
	private int startDateHour;
	private int startDateMinute;
	private int stopDateYear;
	private int stopDateMonth;
	private int stopDateDay;
	private int stopDateHour;
	private int stopDateMinute;
	private int startHour;
	private int startMinute;
	private int stopHour;
	private int stopMinute;
	private DayPicker dayPicker;
	private Switch startStopSwitch;
	private Switch weeklySwitch;
	private Switch timeSwitch;
	private CardView startStopCardView;
	private CardView weeklyCardView;
	private CardView timeCardView;
	private ProgressDialog progressDialog;
	/**
	 * Parsed schedule kept between the done action and the asynchronous create call, which reads
	 * these fields rather than the form.
	 */
	private Date mStartDate;
	private Date mStopDate;
	private String mWeeklySchedule;
	private LocalTime mStartTime;
	private LocalTime mStopTime;
	/**
	 * Server user found for mPhoneNumber in create mode; stays null when the lookup found nothing,
	 * which sends the done action to createTemporaryUser.
	 */
	private User mUser;
	private AppCompatButton deleteShareButton;
	private CardView userNotRegisteredCardView;

	public ShareEditFragment() {
		// Required empty public constructor
	}

	/**
	 * Edit-mode factory: only ARG_SHARING is set, so mPadlock, mContact and mPhoneNumber stay
	 * null.
	 */
	public static ShareEditFragment newInstance(PadlockSharePopulated padlockSharePopulated) {
		ShareEditFragment fragment = new ShareEditFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_SHARING, padlockSharePopulated);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Create-mode factory; the contact is optional and only changes the info text, while the
	 * mobile number drives the lookup and sharing.
	 */
	public static ShareEditFragment newInstance(Padlock padlock, @Nullable Contact contact, String mobile) {
		ShareEditFragment fragment = new ShareEditFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_PADLOCK, padlock);
		if (contact != null) {
			args.putSerializable(ARG_CONTACT, contact);
		}
		args.putString(ARG_MOBILE, mobile);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads every key whatever the mode; keys missing from the bundle simply leave their field
		// null.
		if (getArguments() != null) {
			mPadlockSharePopulated = (PadlockSharePopulated) getArguments().getSerializable(ARG_SHARING);
			mPadlock = (Padlock) getArguments().getSerializable(ARG_PADLOCK);
			mContact = (Contact) getArguments().getSerializable(ARG_CONTACT);
			// The number was stored with putString, and reading it back through getSerializable
			// works because String is Serializable.
			mPhoneNumber = (String) getArguments().getSerializable(ARG_MOBILE);
			if (mPhoneNumber != null) {
				mPhoneNumber = PhoneNumberUtils.formatUsingCurrentCountry(mPhoneNumber, getContext());
			}
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Wires every switch, date and time field, and the delete button to this fragment's listeners,
	 * then fills the form for the active mode. In edit mode each switch is turned off and its card
	 * hidden when the share lacks that part; in create mode all three start off and the server
	 * lookup begins at once.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_edit, container, false);
		infoTextView = view.findViewById(R.id.share_info);
		transitionsContainer = view.findViewById(R.id.transitions_container);
		startStopCardView = view.findViewById(R.id.card_view_start_stop);
		startStopSwitch = view.findViewById(R.id.start_stop_switch);
		startStopSwitch.setOnClickListener(this);
		startDateEditText = view.findViewById(R.id.start_date);
		startDateEditText.setOnTouchListener(this);
		startDateTimeEditText = view.findViewById(R.id.start_date_time);
		startDateTimeEditText.setOnTouchListener(this);
		stopDateEditText = view.findViewById(R.id.stop_date);
		stopDateEditText.setOnTouchListener(this);
		stopDateTimeEditText = view.findViewById(R.id.stop_date_time);
		stopDateTimeEditText.setOnTouchListener(this);
		weeklyCardView = view.findViewById(R.id.card_view_weekly);
		weeklySwitch = view.findViewById(R.id.weekly_switch);
		weeklySwitch.setOnClickListener(this);
		dayPicker = view.findViewById(R.id.day_picker);
		timeCardView = view.findViewById(R.id.card_view_time);
		timeSwitch = view.findViewById(R.id.time_switch);
		timeSwitch.setOnClickListener(this);
		startTimeEditText = view.findViewById(R.id.start_time);
		startTimeEditText.setOnTouchListener(this);
		stopTimeEditText = view.findViewById(R.id.stop_time);
		stopTimeEditText.setOnTouchListener(this);
		deleteShareButton = view.findViewById(R.id.delete_sharing);
		deleteShareButton.setOnClickListener(this);
		userNotRegisteredCardView = view.findViewById(R.id.not_registered_user_section_card_view);
		userNotRegisteredCardView.setVisibility(View.GONE);
		if (mPadlockSharePopulated != null) {
			Spanned info;
			if (mPadlockSharePopulated.getUser() != null) {
				if (mPadlockSharePopulated.getUser().getName() != null) {
					// The info text joins the localized prefix with the user's name and surname,
					// or with the phone number when the user has no name.
					info = Html.fromHtml(getString(R.string.modify_sharing_options) + mPadlockSharePopulated.getUser().getName() + " " +
							mPadlockSharePopulated.getUser().getSurname());
				} else {
					info = Html.fromHtml(getString(R.string.modify_sharing_options) + mPadlockSharePopulated.getUser().getPhoneNumber());
				}
			} else {
				// A share without a user opens an error dialog whose button offers to delete the
				// share.
				info = new SpannedString(getString(R.string.user_no_exists));
				onError(ShareEditError.USER_NOT_EXISTS);
			}
			infoTextView.setText(info);
			// initDates must run before the fields are filled, because the text below is built
			// from the integers it sets.
			initDates(mPadlockSharePopulated.getStartDate(), mPadlockSharePopulated.getStopDate(), mPadlockSharePopulated.getStartTime(),
					mPadlockSharePopulated.getStopTime());
			if (mPadlockSharePopulated.getStartDate() != null) {
				startDateEditText.setText(Utils.Time.formatDate(getContext(), startDateYear, startDateMonth, startDateDay));
				startDateTimeEditText.setText(Utils.Time.formatTime(getContext(), startDateHour, startDateMinute));
				stopDateEditText.setText(Utils.Time.formatDate(getContext(), stopDateYear, stopDateMonth, stopDateDay));
				stopDateTimeEditText.setText(Utils.Time.formatTime(getContext(), stopDateHour, stopDateMinute));
			} else {
				startStopSwitch.setChecked(false);
				startStopCardView.setVisibility(View.GONE);
			}
			// A null or empty weekly string both count as no weekly restriction.
			if (mPadlockSharePopulated.getWeekly() != null && mPadlockSharePopulated.getWeekly().length() > 0) {
				dayPicker.setMarkedDays(mPadlockSharePopulated.getWeekly());
			} else {
				weeklySwitch.setChecked(false);
				weeklyCardView.setVisibility(View.GONE);
			}
			if (mPadlockSharePopulated.getStartTime() != null) {
				startTimeEditText.setText(Utils.Time.formatTime(getContext(), startHour, startMinute));
				stopTimeEditText.setText(Utils.Time.formatTime(getContext(), stopHour, stopMinute));
			} else {
				timeSwitch.setChecked(false);
				timeCardView.setVisibility(View.GONE);
			}
			if (mPadlockSharePopulated.getUser() != null && mPadlockSharePopulated.getUser().isNotRegistered()) {
				userNotRegisteredCardView.setVisibility(View.VISIBLE);
			} else {
				userNotRegisteredCardView.setVisibility(View.GONE);
			}
		} else {
			Spanned info;
			if (mContact != null) {
				// Html.fromHtml renders markup contained in the localized format string after the
				// name and number are substituted.
				info = Html.fromHtml(String.format(getString(R.string.create_sharing_options), mContact.getName(), mPhoneNumber));
			} else {
				info = Html.fromHtml(String.format(getString(R.string.create_sharing_options_only_phone), mPhoneNumber));
			}
			infoTextView.setText(info);
			// Nothing exists yet to delete in create mode.
			deleteShareButton.setVisibility(View.GONE);
			// Passing nulls seeds every picker with the current date and time.
			initDates(null,
					null,
					null,
					null);
			startStopSwitch.setChecked(false);
			startStopCardView.setVisibility(View.GONE);
			weeklySwitch.setChecked(false);
			weeklyCardView.setVisibility(View.GONE);
			timeSwitch.setChecked(false);
			timeCardView.setVisibility(View.GONE);
			// The lookup runs asynchronously; until it answers, mUser stays null.
			findUserByPhoneNumber();
		}
		// Assumes the host is an AppCompatActivity with a support action bar.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.share_lock_with);
		actionBar.setSubtitle(null);
		return view;
	}

	/**
	 * Edit and create mode use different menu resources; both are handled by
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mPadlockSharePopulated != null) {
			inflater.inflate(R.menu.share_edit_fragment_menu, menu);
		} else {
			inflater.inflate(R.menu.share_add_fragment_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hides the search item and the lock-info group, which other screens may put in the shared
	 * menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem searchViewMenu = menu.findItem(R.id.search_action);
		if (searchViewMenu != null) {
			searchViewMenu.setVisible(false);
		}
		menu.setGroupVisible(R.id.lock_info_main_menu_group, false);
	}

	/**
	 * The done action parses the form into the m* fields and then dispatches to update, create or
	 * temporary-user creation; share_with_ext_app_action opens the sharing dialog with no extra
	 * follow-up. Returns true for handled items, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.done_action:
				try {
					if (startStopSwitch.isChecked()) {
						// The date and time patterns are concatenated, and so are the two texts,
						// so the shown date and time formats must match these patterns exactly
						// with no separator added between them.
						SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.share_date_pattern) + getString(R.string.share_time_pattern));
						mStartDate = sdf.parse(startDateEditText.getText().toString() + startDateTimeEditText.getText().toString());
						mStopDate = sdf.parse(stopDateEditText.getText().toString() + stopDateTimeEditText.getText().toString());
					} else {
						mStartDate = null;
						mStopDate = null;
					}
					if (weeklySwitch.isChecked()) {
						mWeeklySchedule = dayPicker.getMarkedDays();
					} else {
						// An empty string, not null, is sent when the weekly switch is off.
						mWeeklySchedule = "";
					}
					if (timeSwitch.isChecked()) {
						// LocalTime.parse throws IllegalArgumentException on text not matching the
						// pattern, which is caught below.
						DateTimeFormatter formatter = DateTimeFormat.forPattern(getString(R.string.share_time_pattern));
						mStartTime = LocalTime.parse(startTimeEditText.getText().toString(), formatter);
						mStopTime = LocalTime.parse(stopTimeEditText.getText().toString(), formatter);
					} else {
						mStartTime = null;
						mStopTime = null;
					}
					Log.d(TAG, "mStartDate: " + mStartDate);
					Log.d(TAG, "mStopDate: " + mStopDate);
					Log.d(TAG, "mWeeklySchedule: " + mWeeklySchedule);
					Log.d(TAG, "mStartTime: " + mStartTime);
					Log.d(TAG, "mStopTime: " + mStopTime);
				} catch (ParseException e) {
					e.printStackTrace();
					onError(ShareEditError.DATE_PARSING_ERR);
					return true;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					onError(ShareEditError.DATE_PARSING_ERR);
					return true;
				}
				// Edit mode writes the parsed values into the share and sends it; create mode
				// needs a user id first.
				if (mPadlockSharePopulated != null) {
					mPadlockSharePopulated.setStartDate(mStartDate);
					mPadlockSharePopulated.setStopDate(mStopDate);
					mPadlockSharePopulated.setWeekly(mWeeklySchedule);
					mPadlockSharePopulated.setStartTime(mStartTime);
					mPadlockSharePopulated.setStopTime(mStopTime);
					updatePadlockShare(mPadlockSharePopulated);
				} else {
					// mUser is set only by a successful lookup; otherwise a not-registered user is
					// created for the number first, and it then creates the share.
					if (mUser != null) {
						createPadlockShare(mUser);
					} else {
						createTemporaryUser();
					}
				}
				return true;
			case R.id.share_with_ext_app_action:
				// Passes mPadlockSharePopulated, which is null in create mode, so the dialog's
				// send buttons need edit mode to have a share to read.
				showSharingDialog(getString(R.string.share_with_ext_app), getString(R.string.prompt_ext_sharing_method), mPadlockSharePopulated,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The host activity must implement OnFragmentInteractionListener, otherwise attaching throws a
	 * RuntimeException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Opens the matching picker only on ACTION_UP, so one tap opens one dialog; returning true
	 * consumes the touch for these six fields. Each picker is seeded from the integers set by
	 * initDates, not from the field's current text, and writes its choice back as formatted text,
	 * which the done action parses later.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
				case R.id.start_date:
					DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							startDateEditText.setText(Utils.Time.formatDate(getContext(), year, month, dayOfMonth));
						}
					}, startDateYear, startDateMonth, startDateDay);
					datePickerDialog.show();
					return true;
				case R.id.start_date_time:
					TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							startDateTimeEditText.setText(Utils.Time.formatTime(getContext(), hourOfDay, minute));
						}
					}, startDateHour, startDateMinute, false);
					timePickerDialog.show();
					return true;
				case R.id.start_time:
					TimePickerDialog startTimePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							startTimeEditText.setText(Utils.Time.formatTime(getContext(), hourOfDay, minute));
						}
					}, startHour, startMinute, false);
					startTimePickerDialog.show();
					return true;
				case R.id.stop_date:
					DatePickerDialog stopDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							stopDateEditText.setText(Utils.Time.formatDate(getContext(), year, month, dayOfMonth));
						}
					}, stopDateYear, stopDateMonth, stopDateDay);
					stopDatePickerDialog.show();
					return true;
				case R.id.stop_date_time:
					TimePickerDialog stopTimePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							stopDateTimeEditText.setText(Utils.Time.formatTime(getContext(), hourOfDay, minute));
						}
					}, stopDateHour, stopDateMinute, false);
					stopTimePickerDialog.show();
					return true;
				case R.id.stop_time:
					TimePickerDialog stopTimePickerDialog1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							stopTimeEditText.setText(Utils.Time.formatTime(getContext(), hourOfDay, minute));
						}
					}, stopHour, stopMinute, false);
					stopTimePickerDialog1.show();
					return true;
			}
		}
		return false;
	}

	/**
	 * Copies the given moments into the picker seed fields, using the current date and time for
	 * any null argument. One Calendar is shared: with a start date and a null stop date the stop
	 * fields reuse the start date, e.g. a start of 5 March 10:30 gives stop year, month 2, day 5,
	 * hour 10 and minute 30.
	 */
	private void initDates(@Nullable Date startDate, @Nullable Date stopDate, @Nullable LocalTime startTime, @Nullable LocalTime stopTime) {
		// Calendar.getInstance starts at the current moment in the default time zone, which is
		// what a null start date falls back to.
		Calendar calendar = Calendar.getInstance();
		Log.d(TAG, "startDate: " + startDate);
		if (startDate != null) {
			calendar.setTime(startDate);
		}
		startDateYear = calendar.get(Calendar.YEAR);
		startDateMonth = calendar.get(Calendar.MONTH);
		startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		startDateHour = calendar.get(Calendar.HOUR_OF_DAY);
		startDateMinute = calendar.get(Calendar.MINUTE);
		Log.d(TAG, "stopDate: " + stopDate);
		if (stopDate != null) {
			calendar.setTime(stopDate);
		}
		stopDateYear = calendar.get(Calendar.YEAR);
		stopDateMonth = calendar.get(Calendar.MONTH);
		stopDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		stopDateHour = calendar.get(Calendar.HOUR_OF_DAY);
		stopDateMinute = calendar.get(Calendar.MINUTE);
		// A new LocalTime is the current time of day, so a missing daily window seeds both time
		// pickers with now.
		if (startTime == null) {
			startTime = new LocalTime();
		}
		startHour = startTime.getHourOfDay();
		startMinute = startTime.getMinuteOfHour();
		if (stopTime == null) {
			stopTime = new LocalTime();
		}
		stopHour = stopTime.getHourOfDay();
		stopMinute = stopTime.getMinuteOfHour();
	}

	/**
	 * Toggles the three schedule cards to match their switches and asks to confirm before deleting
	 * the share.
	 */
	@Override
	public void onClick(View v) {
		// Called before any visibility change so the card show or hide is animated inside the
		// container.
		TransitionManager.beginDelayedTransition(transitionsContainer);
		switch (v.getId()) {
			case R.id.start_stop_switch:
				if (startStopSwitch.isChecked()) {
					startStopCardView.setVisibility(View.VISIBLE);
				} else {
					startStopCardView.setVisibility(View.GONE);
				}
				break;
			case R.id.weekly_switch:
				if (weeklySwitch.isChecked()) {
					weeklyCardView.setVisibility(View.VISIBLE);
				} else {
					weeklyCardView.setVisibility(View.GONE);
				}
				break;
			case R.id.time_switch:
				if (timeSwitch.isChecked()) {
					timeCardView.setVisibility(View.VISIBLE);
				} else {
					timeCardView.setVisibility(View.GONE);
				}
				break;
			case R.id.delete_sharing:
				// Deletion only starts from the positive button; the negative one just cancels the
				// dialog.
				Utils.UI.showDeleteAlertDialog(getContext(), getString(R.string.share_deleting), getString(R.string.padlock_share_delete_confirmation),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletePadlockShare(mPadlockSharePopulated);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				break;
		}
	}

	/**
	 * Looks up the user for mPhoneNumber while a blocking progress dialog is shown. A found user
	 * is stored in mUser and the not-registered card is shown if that user is not registered; a
	 * 404 also shows the card, leaving mUser null; 400, 500 and other codes, or a network failure,
	 * go to onError, which also pops the screen for these cases.
	 */
	private void findUserByPhoneNumber() {
		progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait), true);

		Call<User> userCall = MyApplication.getInstance().get360LockApi().getUserByPhoneNumber(mPhoneNumber);
		userCall.enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response.isSuccessful() && response.body() != null) {
					mUser = response.body();
					if (mUser.isNotRegistered()) {
						userNotRegisteredCardView.setVisibility(View.VISIBLE);
					} else {
						userNotRegisteredCardView.setVisibility(View.GONE);
					}

				} else if (response.code() == 404) {
					userNotRegisteredCardView.setVisibility(View.VISIBLE);
				} else {
					switch (response.code()) {
						case 400:
							onError(ShareEditError.FIND_USER_BAD_REQUEST);
							break;
						case 500:
							onError(ShareEditError.FIND_USER_SERVER_ERR);
							break;
						default:
							onError(ShareEditError.FIND_USER_UNKNOWN);
							break;
					}
				}
			}

			@Override
			public void onFailure(Call<User> call, Throwable t) {
				t.printStackTrace();
				onError(ShareEditError.NO_NETWORK);
			}
		});
	}


	/**
	 * Deletes the share on the server using the padlock id and share id, then reports DELETED with
	 * the old share to the target fragment. A target fragment must have been set, because
	 * getTargetFragment is called without a null check.
	 */
	private void deletePadlockShare(PadlockSharePopulated padlockSharePopulated) {
		progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait), true);
		MyApplication.getInstance().get360LockApi()
				.deletePadlockShare(padlockSharePopulated.getPadlock().getId(),
						padlockSharePopulated.getId()).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				Log.d(TAG, response.toString());
				if (response.isSuccessful()) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Intent data = new Intent();
					data.putExtra(PADLOCK_SHARE_EXTRA, padlockSharePopulated);
					getTargetFragment().onActivityResult(getTargetRequestCode(), ResultCodes.DELETED, data);
				} else {
					onError(ShareEditError.DELETE_PADLOCK_SHARE_ERR);
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				t.printStackTrace();
				onError(ShareEditError.NO_NETWORK);
			}
		});
	}

	/**
	 * Sends the share, converted by toPadlockShare, to the server and merges the returned
	 * PadlockShare back into mPadlockSharePopulated before reporting UPDATED with it to the target
	 * fragment.
	 */
	private void updatePadlockShare(PadlockSharePopulated padlockSharePopulated) {
		progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait), true);
		MyApplication.getInstance().get360LockApi()
				.updatePadlockShare(padlockSharePopulated.getPadlock().getId(),
						padlockSharePopulated.getId(),
						padlockSharePopulated.toPadlockShare()).enqueue(new Callback<PadlockShare>() {
			@Override
			public void onResponse(Call<PadlockShare> call, Response<PadlockShare> response) {
				Log.d(TAG, response.toString());
				// Logs the raw response body object; this line runs before the success check.
				Log.d(TAG, response.raw().body().toString());
				if (response.isSuccessful() && response.body() != null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					PadlockShare updatedPadlockShare = response.body();
					mPadlockSharePopulated.update(updatedPadlockShare);
					Intent data = new Intent();
					data.putExtra(PADLOCK_SHARE_EXTRA, mPadlockSharePopulated);
					getTargetFragment().onActivityResult(getTargetRequestCode(), ResultCodes.UPDATED, data);
				} else {
					onError(ShareEditError.UPDATE_PADLOCK_SHARE_ERR);

				}
			}

			@Override
			public void onFailure(Call<PadlockShare> call, Throwable t) {
				t.printStackTrace();
				onError(ShareEditError.NO_NETWORK);
			}
		});
	}

	/**
	 * Creates a share for the given user with the schedule parsed by the done action; it must run
	 * after those m* fields were set. On success it builds a PadlockSharePopulated from the
	 * response, the padlock and the user, then opens the sharing dialog; every button in it
	 * reports CREATED to the target fragment or, without one, to the host listener.
	 */
	private void createPadlockShare(User user) {
		progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait), true);
		// The padlock id is passed twice and a literal true is passed, matching the positions the
		// API call expects.
		Call<PadlockShare> padlockShareCall = MyApplication.getInstance().get360LockApi()
				.createPadlockShare(mPadlock.getId(),
						mStartDate,
						mStopDate,
						mWeeklySchedule,
						mStartTime,
						mStopTime,
						true,
						mPadlock.getId(),
						user.getId());
		padlockShareCall.enqueue(new Callback<PadlockShare>() {
			@Override
			public void onResponse(Call<PadlockShare> call, Response<PadlockShare> response) {
				if (response.isSuccessful() && response.body() != null) {
					PadlockShare padlockShare = response.body();
					// The share is assembled locally because the response carries only the
					// PadlockShare; the user passed in supplies the phone number the sharing
					// dialog needs.
					PadlockSharePopulated padlockSharePopulated = new PadlockSharePopulated();
					padlockSharePopulated.update(padlockShare);
					padlockSharePopulated.setPadlock(mPadlock);
					padlockSharePopulated.setUser(user);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showSharingDialog(getString(R.string.shared_successfully),
							getString(R.string.prompt_ext_sharing_method),
							padlockSharePopulated,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent data = new Intent();
									data.putExtra(PADLOCK_SHARE_EXTRA, padlockSharePopulated);
									if (getTargetFragment() != null) {
										getTargetFragment().onActivityResult(getTargetRequestCode(), ResultCodes.CREATED, data);
									} else {
										mListener.padlockShareCreated(padlockSharePopulated);
									}
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent data = new Intent();
									data.putExtra(PADLOCK_SHARE_EXTRA, padlockSharePopulated);
									if (getTargetFragment() != null) {
										getTargetFragment().onActivityResult(getTargetRequestCode(), ResultCodes.CREATED, data);
									} else {
										mListener.padlockShareCreated(padlockSharePopulated);
									}
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent data = new Intent();
									data.putExtra(PADLOCK_SHARE_EXTRA, padlockSharePopulated);
									if (getTargetFragment() != null) {
										getTargetFragment().onActivityResult(getTargetRequestCode(), ResultCodes.CREATED, data);
									} else {
										mListener.padlockShareCreated(padlockSharePopulated);
									}
								}
							});
				} else {
					// Status codes map to distinct messages; a 500 is shown as the not-unique
					// message.
					switch (response.code()) {
						case 400:
							onError(ShareEditError.CREATE_PADLOCK_SHARE_BAD_REQUEST);
							break;
						case 404:
							onError(ShareEditError.CREATE_PADLOCK_SHARE_NOT_FOUND);
							break;
						case 500:
							onError(ShareEditError.CREATE_PADLOCK_SHARE_NOT_UNIQUE);
							break;
						default:
							onError(ShareEditError.CREATE_PADLOCK_SHARE_UNKNOWN);
							break;
					}

				}
			}

			@Override
			public void onFailure(Call<PadlockShare> call, Throwable t) {
				t.printStackTrace();
				onError(ShareEditError.NO_NETWORK);
			}
		});
	}

	/**
	 * Builds a three-button dialog: a messenger button appears only when the com.whatsapp package
	 * is installed, plus "no" and "send SMS". Each button cancels the dialog, performs its send,
	 * then calls the matching listener, so callers run their follow-up whichever choice is made.
	 */
	private void showSharingDialog(String title,
	                               String message,
	                               PadlockSharePopulated padlockShare,
	                               DialogInterface.OnClickListener whatsappListener,
	                               DialogInterface.OnClickListener noListener,
	                               DialogInterface.OnClickListener smsListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (Utils.System.appInstalledOrNot(getContext(), "com.whatsapp")) {
			alertDialog.setPositiveButton(R.string.use_whats_app, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Locale.US keeps the decimal point as '.' in the formatted message whatever
					// the device locale; the second coordinate is formatted before the first.
					sendWithWhatsApp(getContext(), padlockShare.getUser().getPhoneNumber(), String.format(Locale.US,
							getString(R.string.padlock_success_sharing_message),
							padlockShare.getPadlock().getName(), padlockShare.getPadlock().getId(),
							padlockShare.getPadlock().getCoordinates()[1], padlockShare.getPadlock().getCoordinates()[0]));
					whatsappListener.onClick(dialog, which);
				}
			});
		}
		alertDialog.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				noListener.onClick(dialog, which);
			}
		});
		alertDialog.setNegativeButton(R.string.send_sms, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The whole share is serialized with Gson and encrypted with a key derived from
				// the receiver's user id.
				String padlockShareJson = new Gson().toJson(padlockShare);
				SecretKey secretKey = EncUtils.generateKey(padlockShare.getUser().getId());
				try {
					// URL_SAFE and NO_WRAP give a single line without '+' or '/', so the
					// ciphertext fits into the message text unbroken.
					String encryptedMsg = Base64.encodeToString(EncUtils.encryptMsg(padlockShareJson, secretKey), Base64.URL_SAFE | Base64.NO_WRAP);
					sendWithSms(getContext(), padlockShare.getUser().getPhoneNumber(), String.format(Locale.US,
							getString(R.string.padlock_success_sms_sharing_message),
							padlockShare.getPadlock().getName(), encryptedMsg,
							padlockShare.getPadlock().getCoordinates()[1], padlockShare.getPadlock().getCoordinates()[0]));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
				smsListener.onClick(dialog, which);
			}
		});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	private void sendWithWhatsApp(Context context, String number, String message) {
		try {
			String toNumber = number.replace(" ", "").replace("+", "");
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, message);
			i.putExtra("jid", toNumber + "@s.whatsapp.net");
			i.setPackage("com.whatsapp");
			if (i.resolveActivity(getActivity().getPackageManager()) == null) {
				return;
			}
			startActivity(i);
		} catch (Exception e) {
			Log.e(TAG, "ERROR_OPEN_MESSANGER" + e.toString());
		}
	}

	/**
	 * Opens the default SMS app addressed to the number with the message prefilled under
	 * "sms_body"; the user still has to send it.
	 */
	public void sendWithSms(Context context, String phoneNumber, String message) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
		i.putExtra("sms_body", message);
		startActivity(i);
	}

	/**
	 * Creates a not-registered user for mPhoneNumber, then creates the share for that user; 400,
	 * 404, 500 and other codes each map to their own error message.
	 */
	private void createTemporaryUser() {
		progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait), true);
		Call<User> createUserCall = MyApplication.getInstance().get360LockApi().createNotRegisteredUser(mPhoneNumber, true);
		createUserCall.enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) {
				Log.d(TAG, response.toString());
				if (response.isSuccessful() && response.body() != null) {
					User user = response.body();
					// createPadlockShare shows its own progress dialog
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					createPadlockShare(user);
				} else {
					switch (response.code()) {
						case 400:
							onError(ShareEditError.CREATE_TEMP_USER_BAD_REQUEST);
							break;
						case 404:
							onError(ShareEditError.CREATE_TEMP_USER_NOT_FOUND);
							break;
						case 500:
							onError(ShareEditError.CREATE_TEMP_USER_SERVER_ERR);
							break;
						default:
							onError(ShareEditError.CREATE_TEMP_USER_UNKNOWN);
							break;
					}
				}
			}

			@Override
			public void onFailure(Call<User> call, Throwable t) {
				t.printStackTrace();
				onError(ShareEditError.NO_NETWORK);
			}
		});
	}

	/**
	 * Central error display: does nothing once the fragment is no longer added, so late network
	 * callbacks cannot touch a detached screen. It closes any open progress dialog first; the
	 * find-user and no-network cases also pop the screen with onBackPressed, while the others
	 * leave the form open for another try.
	 */
	private void onError(ShareEditError e) {
		if (isAdded()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (e) {
				case DATE_PARSING_ERR:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.date_parsing_err_message));
					break;
				case FIND_USER_BAD_REQUEST:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.find_user_bad_request_err_message));
					getActivity().onBackPressed();
					break;
				case FIND_USER_SERVER_ERR:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.find_user_server_err_message));
					getActivity().onBackPressed();
					break;
				case FIND_USER_UNKNOWN:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.find_user_unknown_err_message));
					getActivity().onBackPressed();
					break;
				case CREATE_PADLOCK_SHARE_BAD_REQUEST:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_padlock_share_bad_request_err_message));
					break;
				case CREATE_PADLOCK_SHARE_NOT_FOUND:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_padlock_share_not_found_err_message));
					break;
				case CREATE_PADLOCK_SHARE_NOT_UNIQUE:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_padlock_share_not_unique_err_message));
					break;
				case CREATE_PADLOCK_SHARE_UNKNOWN:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_padlock_share_unknown_err_message));
					break;
				case CREATE_TEMP_USER_BAD_REQUEST:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_temp_user_bad_request_err_message));
					break;
				case CREATE_TEMP_USER_NOT_FOUND:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_temp_user_not_found_err_message));
					break;
				case CREATE_TEMP_USER_SERVER_ERR:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_temp_user_server_err_message));
					break;
				case CREATE_TEMP_USER_UNKNOWN:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.create_temp_user_unknown_err_message));
					break;
				case DELETE_PADLOCK_SHARE_ERR:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.delete_padlock_share_err_message));
					break;
				case UPDATE_PADLOCK_SHARE_ERR:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error), getString(R.string.update_padlock_share_err_message));
					break;
				case NO_NETWORK:
					Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.no_network), getString(R.string.no_network_err_message));
					getActivity().onBackPressed();
					break;
				// Offers to delete the share whose user no longer exists; this case comes from
				// onCreateView in edit mode.
				case USER_NOT_EXISTS:
					Utils.UI.showInfoAlertDialog(getContext(), getString(R.string.error), new SpannedString(getString(R.string.user_not_exists_dialog_msg)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deletePadlockShare(mPadlockSharePopulated);
								}
							});
					break;
			}
		}
	}

	/**
	 * Implemented by the host activity; used for creation results when no target fragment was set.
	 */
	public interface OnFragmentInteractionListener {
		void padlockShareCreated(PadlockSharePopulated padlockSharePopulated);
	}

	/**
	 * Result codes passed to the target fragment's onActivityResult together with the
	 * PADLOCK_SHARE_EXTRA intent.
	 */
	public static class ResultCodes {
		public static final int CREATED = 759;
		public static final int DELETED = 801;
		public static final int UPDATED = 626;
	}

	/**
	 * Each value selects one message, and possibly a back navigation, in onError.
	 */
	private enum ShareEditError {
		DATE_PARSING_ERR, FIND_USER_BAD_REQUEST, FIND_USER_SERVER_ERR, FIND_USER_UNKNOWN, CREATE_PADLOCK_SHARE_BAD_REQUEST,
		CREATE_PADLOCK_SHARE_NOT_FOUND, CREATE_PADLOCK_SHARE_NOT_UNIQUE, CREATE_PADLOCK_SHARE_UNKNOWN, CREATE_TEMP_USER_BAD_REQUEST,
		CREATE_TEMP_USER_NOT_FOUND, CREATE_TEMP_USER_SERVER_ERR, CREATE_TEMP_USER_UNKNOWN, DELETE_PADLOCK_SHARE_ERR, UPDATE_PADLOCK_SHARE_ERR,
		NO_NETWORK, USER_NOT_EXISTS
	}
}
