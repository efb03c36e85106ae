/*
 * Shows a padlock share's access schedule read-only (date range, weekly days and daily time
 * window), and lets the user delete the share after a confirmation dialog. The share arrives as a
 * fragment argument in onCreate. onCreateView fills the matching card for each schedule field and
 * hides the cards whose field is missing. Deleting shows a blocking progress dialog and calls the
 * REST API. Success is reported to the host activity through OnFragmentInteractionListener, and
 * failures go to onError, which picks the error dialog. The host must implement the listener, or
 * onAttach throws.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.DayPicker;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.PadlockSharePopulated;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click listener, so the delete button's taps arrive in onClick.
 */
public class ShareInfoFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PADLOCK_SHARE = "share";
    private static final String TAG = "ShareInfoFragment";

    private PadlockSharePopulated mPadlockSharePopulated;

    private TextView infoTextView;
    private TextView startStopTitleTextView;
    private CardView startStopCardView;
    private TextView startDateText;
    private TextView startDateTimeText;
    private TextView stopDateText;
    private TextView stopDateTimeText;
    private TextView weeklyTitleTextView;
    private CardView weeklyCardView;
    private DayPicker dayPicker;
    private TextView timeCardTitleTextView;
    private CardView timeCardView;
    private TextView startTimeText;
    private TextView stopTimeText;
    private AppCompatButton deleteShareButton;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Kept in a field so the asynchronous callbacks and onError can dismiss the same dialog that
     * deletePadlockShare opened.
     */
    private ProgressDialog progressDialog;

    /**
     * The host activity implements this; it is called once the server accepts the deletion.
     */
    public interface OnFragmentInteractionListener {
        void padlockShareDeletedByNotOwner(PadlockSharePopulated shareSharePopulated);
    }

    /**
     * Separates a non-success HTTP response from a transport failure, and each maps to its own
     * dialog text in onError.
     */
    private enum ShareInfoError {
        DELETE_PADLOCK_SHARE_ERR,
        NO_NETWORK
    }

    /**
     * The share goes into the arguments as a serializable, so it survives the fragment being
     * recreated.
     */
    public static ShareInfoFragment newInstance(PadlockSharePopulated shareSharePopulated) {
        ShareInfoFragment fragment = new ShareInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK_SHARE, shareSharePopulated);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Left null without arguments, in which case onCreateView skips filling the cards and they
        // keep their layout defaults.
        if (getArguments() != null) {
            mPadlockSharePopulated = (PadlockSharePopulated) getArguments()
                    .getSerializable(ARG_PADLOCK_SHARE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_share_info, container, false);

        infoTextView = contentView.findViewById(R.id.share_info);
        startStopTitleTextView = contentView.findViewById(R.id.start_stop_title);
        startStopCardView = contentView.findViewById(R.id.card_view_start_stop);
        startDateText = contentView.findViewById(R.id.start_date);
        startDateTimeText = contentView.findViewById(R.id.start_date_time);
        stopDateText = contentView.findViewById(R.id.stop_date);
        stopDateTimeText = contentView.findViewById(R.id.stop_date_time);
        weeklyTitleTextView = contentView.findViewById(R.id.weekly_title);
        weeklyCardView = contentView.findViewById(R.id.card_view_weekly);
        dayPicker = contentView.findViewById(R.id.day_picker);
        // Disabled so the picker only shows the marked days and cannot be changed here.
        dayPicker.setEnabled(false);
        timeCardTitleTextView = contentView.findViewById(R.id.time_title);
        timeCardView = contentView.findViewById(R.id.card_view_time);
        startTimeText = contentView.findViewById(R.id.start_time);
        stopTimeText = contentView.findViewById(R.id.stop_time);
        deleteShareButton = contentView.findViewById(R.id.delete_sharing);
        deleteShareButton.setOnClickListener(this);

        // UI
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        // The host is cast to AppCompatActivity; the subtitle is cleared so a subtitle from the
        // previous screen is not carried over.
        actionBar.setTitle(R.string.sharing_info);
        actionBar.setSubtitle(null);

        if (mPadlockSharePopulated != null) {
            Spanned sharingInfoText;
            // For a disabled share the warning string is appended before Html.fromHtml runs, so
            // markup in both strings is rendered as one text.
            if (!mPadlockSharePopulated.isEnabled()) {
                sharingInfoText = Html.fromHtml(getString(R.string.info_sharing_options) +
                        getString(R.string.padlock_share_not_enabled_err_message));
            } else {
                sharingInfoText = Html.fromHtml(getString(R.string.info_sharing_options));
            }

            infoTextView.setText(sharingInfoText);

            // The start date alone decides whether the date card is shown; the stop date is read
            // with no null check, so both are expected to be set together.
            if (mPadlockSharePopulated.getStartDate() != null) {
                // CALENDAR - New instance
                Calendar calendar = Calendar.getInstance();

                // Start date
                calendar.setTime(mPadlockSharePopulated.getStartDate());
                // Calendar.MONTH is zero-based and is passed as is, so a start date in March
                // reaches formatDate as month 2.
                startDateText.setText(Utils.Time.formatDate(getContext(),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)));
                startDateTimeText.setText(Utils.Time.formatTime(getContext(),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE)));
                // Stop date
                calendar.setTime(mPadlockSharePopulated.getStopDate());
                stopDateText.setText(Utils.Time.formatDate(getContext(),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)));
                stopDateTimeText.setText(Utils.Time.formatTime(getContext(),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE)));
            } else {
                startStopTitleTextView.setVisibility(View.GONE);
                startStopCardView.setVisibility(View.GONE);
            }

            // A null or empty weekly value hides the weekly title and card; otherwise the value
            // goes straight to the day picker.
            if (mPadlockSharePopulated.getWeekly() != null &&
                    mPadlockSharePopulated.getWeekly().length() > 0) {
                dayPicker.setMarkedDays(mPadlockSharePopulated.getWeekly());
            } else {
                weeklyTitleTextView.setVisibility(View.GONE);
                weeklyCardView.setVisibility(View.GONE);
            }

            // As with the dates, only the start time is null-checked, and a present start time
            // implies a stop time.
            if (mPadlockSharePopulated.getStartTime() != null) {
                // Set start time text
                startTimeText.setText(Utils.Time.formatTime(
                        getContext(),
                        mPadlockSharePopulated.getStartTime().getHourOfDay(),
                        mPadlockSharePopulated.getStartTime().getMinuteOfHour()
                ));
                // Set stop time text
                stopTimeText.setText(Utils.Time.formatTime(
                        getContext(),
                        mPadlockSharePopulated.getStopTime().getHourOfDay(),
                        mPadlockSharePopulated.getStopTime().getMinuteOfHour()
                ));
            } else {
                timeCardTitleTextView.setVisibility(View.GONE);
                timeCardView.setVisibility(View.GONE);
            }
        }

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the listener, so later code can rely on
        // mListener while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Only the delete button is handled; any other id falls through the switch.
        switch (view.getId()) {
            case R.id.delete_sharing:
                Utils.UI.showDeleteAlertDialog(
                        getContext(),
                        getString(R.string.share_deleting),
                        getString(R.string.padlock_share_delete_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button starts the deletion; the negative one only
                                // cancels the dialog, and nothing is sent.
                                deletePadlockShare(mPadlockSharePopulated);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                break;
        }
    }

    /**
     * Declared final so the anonymous callback can pass the same share to the listener.
     */
    private void deletePadlockShare(final PadlockSharePopulated sharePopulated) {
        // Set progress dialog
        progressDialog = ProgressDialog.show(getContext(),
                "", getString(R.string.please_wait), true);

        // Call
        Call<Void> call = MyApplication.getInstance().get360LockApi()
                .deletePadlockShare(sharePopulated.getPadlock().getId(), sharePopulated.getId());

        // Runs asynchronously; the response may arrive after the user has left the screen, which
        // is why mListener and isAdded are checked.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(TAG, response.toString());
                // On success the dialog is dismissed here; on a non-success response onError
                // dismisses it and shows the error.
                if (response.isSuccessful()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // mListener is null once the fragment is detached
                    if (mListener != null) mListener.padlockShareDeletedByNotOwner(sharePopulated);
                } else {
                    onError(ShareInfoError.DELETE_PADLOCK_SHARE_ERR);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network or conversion failures are logged and shown as the no-network error.
                t.printStackTrace();
                onError(ShareInfoError.NO_NETWORK);
            }
        });
    }

    private void onError(ShareInfoError error) {
        // Does nothing once the fragment is no longer added, because getContext and getString need
        // an attached fragment.
        if (isAdded()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (error) {
                case DELETE_PADLOCK_SHARE_ERR:
                    Utils.UI.showErrorAlertDialog(
                            getContext(),
                            getString(R.string.error),
                            getString(R.string.delete_padlock_share_err_message)
                    );
                    break;

                case NO_NETWORK:
                    Utils.UI.showErrorAlertDialog(
                            getContext(),
                            getString(R.string.no_network),
                            getString(R.string.no_network_err_message)
                    );
                    break;
            }
        }
    }
}
