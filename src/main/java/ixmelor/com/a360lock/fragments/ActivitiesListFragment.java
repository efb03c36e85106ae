/*
 * Shows the activity history of one padlock as a pull-to-refresh list and opens a map for entries
 * that carry a location. The padlock arrives through the fragment arguments and is read in
 * onCreate. onCreateView builds the views that reloadMainContent needs, so a reload can only run
 * after it. A reload happens on onResume when the list is empty, or when the user pulls to
 * refresh. Each reload fetches padlock activities and RFID activities, merges them through
 * Utils.LoadActivitiesHelper, and passes the result to the adapter. A skeleton placeholder covers
 * the list while the requests run.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.MapsActivity;
import ixmelor.com.a360lock.adapters.ActivityRecyclerViewAdapter;
import ixmelor.com.a360lock.adapters.VerticalSpaceItemDecoration;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivityPopulated;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;

import java.util.ArrayList;

/**
 * Fragment containing the list of activities for this lock.
 */
public class ActivitiesListFragment extends Fragment {

    // Log tag
    private static final String TAG = "ActivitiesListFragment";

    // Fragment initialization parameters
    private static final String ARG_PADLOCK = "padlock";

    // RecyclerView related instance variables
    private RecyclerView mPadlockActivitiesRecyclerView;
    /**
     * Built over mPadlockActivities, so the click handler and onResume read the same list object
     * the adapter was given.
     */
    private ActivityRecyclerViewAdapter mPadlockActivitiesRecyclerViewAdapter;
    private LinearLayoutManager mPadlockActivitiesLinearLayoutManager;

    // Fragment's skeleton screen
    private RecyclerViewSkeletonScreen skeletonScreenPadlockActivity;

    // Fragment's pull-to-refresh layout
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Padlock the information is about
    private Padlock mLock;

    // List of activities
    private ArrayList<Object> mPadlockActivities = new ArrayList<>();


    /**
     * Android re-creates fragments through this no-argument constructor, so state must travel in
     * the arguments Bundle, not in constructor parameters.
     */
    public ActivitiesListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the padlock as a Serializable under ARG_PADLOCK; onCreate reads it back, and the
     * arguments survive fragment re-creation.
     */
    public static ActivitiesListFragment newInstance(Padlock lock) {
        ActivitiesListFragment fragment = new ActivitiesListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK, lock);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLock = (Padlock) getArguments().getSerializable(ARG_PADLOCK);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate fragment layout
        View view = inflater.inflate(R.layout.fragment_activities_list, container, false);

        // Instantiate the refresh handler
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pulling always reloads, even when the list already has items; this differs from
        // onResume, which reloads only when the list is empty.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMainContent();
            }
        });

        // Get a reference to the recycler view
        mPadlockActivitiesRecyclerView = view.findViewById(R.id.activities_recycler_view);

        // Set the layout manager
        mPadlockActivitiesLinearLayoutManager = new LinearLayoutManager(getActivity());
        mPadlockActivitiesRecyclerView.setLayoutManager(mPadlockActivitiesLinearLayoutManager);

        // Set the adapter
        mPadlockActivitiesRecyclerViewAdapter = new ActivityRecyclerViewAdapter(mPadlockActivities, getContext());

        // Set onClickListener
        mPadlockActivitiesRecyclerViewAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the tapped row view to its adapter position, which is used as the index
                // into mPadlockActivities. The list holds plain Objects, so any item that is not a
                // PadlockActivityPopulated ignores the tap.
                int position = mPadlockActivitiesRecyclerView.getChildLayoutPosition(v);
                if (mPadlockActivities.get(position) instanceof PadlockActivityPopulated) {
                    PadlockActivityPopulated activityPopulated = (PadlockActivityPopulated) mPadlockActivities.get(position);
                    if (activityPopulated.getCoordinates() == null) {
                        // This activity has no location
                        return;
                    }
                    Intent intent = new Intent(getContext(), MapsActivity.class);
                    // The marker text takes the form "<localized action> <by> <name> <surname>",
                    // or ends with the user_no_exists string when the user is null.
                    String locText = Utils.UI.getLocalizedAction(getActivity(), activityPopulated.getAction());
                    locText += " " + getActivity().getString(R.string.by) + " ";
                    if (activityPopulated.getUser() != null) {
                        locText += String.format("%s %s", activityPopulated.getUser().getName(), activityPopulated.getUser().getSurname());
                    } else {
                        // User has been deleted
                        locText += getString(R.string.user_no_exists);
                    }
                    // The map screen's title is the padlock name, and the marker carries the text
                    // built above.
                    intent.putExtra("activity_title", activityPopulated.getPadlock().getName());
                    intent.putExtra("marker_title", locText);
                    // Index 0 is sent as longitude and index 1 as latitude, so the coordinates
                    // array is read as [lng, lat].
                    intent.putExtra("lng", activityPopulated.getCoordinates()[0]);
                    intent.putExtra("lat", activityPopulated.getCoordinates()[1]);
                    startActivity(intent);
                }
            }
        });

        // Set the adapter
        mPadlockActivitiesRecyclerView.setAdapter(mPadlockActivitiesRecyclerViewAdapter);

        // Add custom ItemDecoration
        mPadlockActivitiesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.verticalSpaceHeight)));

        // Add ItemAnimator
        mPadlockActivitiesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Return the view
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh main content if necessary
        if (mPadlockActivities.isEmpty()) {
            // Reloading only when the list is empty avoids a new fetch each time the fragment
            // returns to the foreground.
            reloadMainContent();
        }
    }

    /**
     * Needs mLock and the views created in onCreateView. Each call binds a fresh three-row
     * skeleton over the adapter and overwrites skeletonScreenPadlockActivity. The callbacks hide
     * whichever skeleton the field holds when they run.
     */
    private void reloadMainContent() {

        // Show pull to refresh loading bar
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's message queue so the spinner is set after the layout is
                // attached; setting it directly during view setup may not show it.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Display skeleton screen
        skeletonScreenPadlockActivity = Skeleton.bind(mPadlockActivitiesRecyclerView)
                .adapter(mPadlockActivitiesRecyclerViewAdapter)
                .load(R.layout.item_skeleton_padlock_activity)
                .count(3)
                .show();

        // Get padlock and RFID activities
        new Utils.LoadActivitiesHelper<>().loadData(MyApplication.getInstance().get360LockApi().
                        getPadlockActivities(mLock.getId(), "createdAt DESC"),
                MyApplication.getInstance().get360LockApi().
                        getRFIDactivities(mLock.getId(), "time DESC"),
                new Utils.LoadActivitiesHelper.CallbackInterface() {
                    @Override
                    public void onSuccess(ArrayList<Object> objectArrayList) {
                        // Hands the merged list to the adapter before the skeleton is hidden, so
                        // the real rows appear as the placeholder goes away.
                        mPadlockActivitiesRecyclerViewAdapter.updateItemList(objectArrayList);
                        skeletonScreenPadlockActivity.hide();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On failure, the skeleton and spinner are cleared and the adapter keeps
                        // whatever list it had before; the error is only printed.
                        skeletonScreenPadlockActivity.hide();
                        mSwipeRefreshLayout.setRefreshing(false);
                        t.printStackTrace();
                    }
                });
    }
}
