/*
 * Screen for creating a padlock record or editing and deleting an existing one: it collects a
 * name, notes, a position and up to five images, and saves them through the 360Lock web API. The
 * fragment is in edit mode when a Padlock is passed in, and in create mode when a Bluetooth
 * device, lock id and password are passed instead. On save, the padlock is created or updated
 * first, then images marked for deletion are removed, then new images are uploaded, and only then
 * is the host activity notified. Deletion runs as a small state machine: a factory-reset request
 * goes to the lock over Bluetooth with a timeout, and only a successful reply leads to the
 * server-side delete. The host must implement OnFragmentInteractionListener, which carries the
 * Bluetooth traffic and receives the final created, updated or deleted padlock.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.BleActivityListener;
import ixmelor.com.a360lock.GalleryPagerAdapter;
import ixmelor.com.a360lock.ImageDeleter;
import ixmelor.com.a360lock.ImageUploader;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.PadlockImageUploader;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.EditTextV2;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockEditableData;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.ImagePickerSheetView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also receives image upload and delete progress callbacks and BLE lock status replies, so each of
 * those flows ends back in this fragment's own methods.
 */
public class LockEditFragment extends Fragment implements View.OnClickListener,
        ImageUploader.OnImageUploadListener<Padlock>, ImageDeleter.OnImageDeleteListener,
        LockDeleteStateMachine, BleActivityListener<LockParsing.LockStatusResponse> {
    private static final String TAG = "LockEditFragment";

    private static final String ARG_LOCK = "lock";
    private static final String ARG_BLUETOOTH_DEVICE = "bluetooth_device";
    private static final String LOCKID_ARG = "lock_id";
    private static final String PASSWORD_ARG = "password_id";
    /**
     * Limits the gallery: the add-image menu action is hidden once this many images are listed,
     * and the pager keeps this many pages alive off screen.
     */
    private final static int MAX_IMAGES_NUMBER = 5;
    /**
     * How long a Bluetooth factory-reset request may run before it is reported as a timeout error.
     */
    private final static int BLE_REQUEST_TIMEOUT = 15000; // ms
    private static final int PLACE_PICKER_REQUEST = 15;
    /**
     * Position being edited, in degrees. Both start at 0.0, so a save with no known or picked
     * location sends {0.0, 0.0}. They are sent and stored as {lng, lat}, longitude first.
     */
    private double lat, lng;

    private EditTextV2 lockTitleEditText;
    private EditTextV2 lockNotesEditText;
    private Button positionButton;
    private Button lockDeleteButton;

    private Menu menu;
    private OnFragmentInteractionListener mListener;
    private BottomSheetLayout bottomSheet;

    private ImageDeleter mImageDeleter;
    private PadlockImageUploader mPadlockImageUploader;
    private ProgressDialog progressDialog;
    /**
     * Null means create mode; every branch that chooses between create and update tests this
     * field.
     */
    private Padlock mLock;
    /**
     * Only set by the Bluetooth factory; used with the password and the device address to build a
     * new Padlock in create mode.
     */
    private String lockID;
    private String password;
    private BluetoothDevice mBluetoothDevice;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Phase of the delete flow. The BLE callbacks act only while the state is PADLOCK_BT_DELETE,
     * so once a failure or timeout moves the state on, late replies from the lock are ignored.
     */
    public enum LockDeleteState {
        PADLOCK_BT_DELETE, PADLOCK_BT_NOT_DELETED, PADLOCK_SERVER_DELETE, PADLOCK_SERVER_NOT_DELETED
    }

    /**
     * Every failure the screen reports; onError maps each one to an alert dialog and, for the
     * delete errors, to a state change.
     */
    private enum LockEditError {
        DELETE_IMAGE_ERR, UPLOAD_IMAGE_ERR, DELETE_PADLOCK_BT_ERR, DELETE_PADLOCK_BT_TIMEOUT_ERR, DELETE_PADLOCK_SERVER_ERR,
        CREATE_PADLOCK_ERR, UPDATE_PADLOCK_ERR, PLAY_SERVICES_ERR, MISSING_PLAY_SERVICES, MISSING_PERMISSION_EXT_STORAGE, CREATE_IMAGE_FILE_ERR,
        MISSING_PERMISSION_CAMERA, ADD_FROM_SHEET_IMAGE_ERR, LOAD_IMAGE_ERR, CAPTURE_IMAGE_ERR, NO_NETWORK
    }

    /**
     * Null until a delete is started, so BLE replies that arrive before any delete match no branch
     * and are ignored.
     */
    private LockDeleteState lockDeleteState;
    /**
     * Set when a camera capture is started and read back when that capture returns, because the
     * capture result is read from this saved value rather than from the returned intent.
     */
    private Uri cameraImageUri = null;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the fragment.
     */
    private Handler bleRequestTimeoutHandler = new Handler();
    /**
     * Kept so the pending timeout can be removed when the lock answers or the delete is abandoned.
     */
    private Runnable bleRequestTimeoutRunnable;

    //gallery
    GalleryPagerAdapter _adapter;
    ViewPager _pager;
    LinearLayout _thumbnails;
    private ImageButton imageButtonDeleteCurrentImage;
    private ImageButton imageButtonAddFirstImage;

    /**
     * Shown images, as strings. Existing images are the padlock's URLs and new ones are local URI
     * strings. The same list instance is handed to the pager adapter, so changes here show after
     * notifyDataSetChanged.
     */
    ArrayList<String> images = new ArrayList<>();

    public LockEditFragment() {
        // Required empty public constructor
    }

    /**
     * Edit-mode factory: only the padlock is stored, so mLock is non-null and the device, lock id
     * and password stay null.
     */
    public static LockEditFragment newInstance(Padlock lock) {
        LockEditFragment fragment = new LockEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCK, lock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create-mode factory: no padlock is stored, so onCreate leaves mLock null. The device
     * address, lock id and password are all used when the save action builds the new Padlock.
     */
    public static LockEditFragment newInstance(BluetoothDevice bluetoothDevice, String lockID, String password) {
        LockEditFragment fragment = new LockEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BLUETOOTH_DEVICE, bluetoothDevice);
        args.putString(LOCKID_ARG, lockID);
        args.putString(PASSWORD_ARG, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories fill only their own keys, so the keys from the other factory read back as
        // null.
        if (getArguments() != null) {
            mLock = (Padlock) getArguments().getSerializable(ARG_LOCK);
            mBluetoothDevice = getArguments().getParcelable(ARG_BLUETOOTH_DEVICE);
            lockID = getArguments().getString(LOCKID_ARG);
            password = getArguments().getString(PASSWORD_ARG);
        }

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lock_edit, container, false);

        lockTitleEditText = view.findViewById(R.id.lock_title);
        lockNotesEditText = view.findViewById(R.id.lock_notes);
        positionButton = view.findViewById(R.id.edit_lock_position);
        positionButton.setOnClickListener(this);
        lockDeleteButton = view.findViewById(R.id.delete_lock);
        lockDeleteButton.setOnClickListener(this);

        bottomSheet = view.findViewById(R.id.bottomsheet);

        // Both helpers call back into this fragment, which is how the save sequence continues
        // after each network step.
        mImageDeleter = new ImageDeleter(this);
        mPadlockImageUploader = new PadlockImageUploader(this, getContext(), 1024, 1024, 1, 70);

        _pager = view.findViewById(R.id.pager);
        _thumbnails = view.findViewById(R.id.thumbnails);
        imageButtonDeleteCurrentImage = view.findViewById(R.id.delete_current_image);
        imageButtonDeleteCurrentImage.setOnClickListener(this);
        imageButtonAddFirstImage = view.findViewById(R.id.add_first_image);
        imageButtonAddFirstImage.setOnClickListener(this);

        // The adapter gets the pager and the thumbnail strip as well as the shared list, so it can
        // redraw thumbnails itself.
        _adapter = new GalleryPagerAdapter(getContext(), images, _pager, _thumbnails);
        _pager.setAdapter(_adapter);
        // With at most five images, this keeps every page built so none is recreated while
        // swiping.
        _pager.setOffscreenPageLimit(MAX_IMAGES_NUMBER);

        // Create mode: the delete button is hidden because there is no stored padlock yet, and the
        // device's last known location is used as the starting position.
        if (mLock == null) {
            getActivity().setTitle(getString(R.string.add));
            lockDeleteButton.setVisibility(View.GONE);
            positionButton.setText(R.string.add_position);

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // Either fine or coarse permission is enough. If neither is granted, no location
            // request is made and lat/lng stay 0.0 unless the user picks a place.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Asynchronous, and tied to the activity's lifecycle. A save done before it
                // returns sends the old lat/lng values.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    lat = location.getLatitude();
                                    lng = location.getLongitude();
                                }
                            }
                        });

            }
        } else {
            getActivity().setTitle(getString(R.string.edit));
        }

        // The Done key on the title field only hides the keyboard; it does not save.
        lockTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(lockTitleEditText);
                    return true;
                }
                return false;
            }
        });

        // Fills the form from the stored padlock. Coordinates are read only when exactly two
        // values exist, e.g. {12.5, 41.9} gives lng 12.5 and lat 41.9.
        if (mLock != null) {
            lockTitleEditText.setText(mLock.getName());
            lockNotesEditText.setText(mLock.getNotes());

            if (mLock.getCoordinates() != null && mLock.getCoordinates().length == 2) {
                lat = mLock.getCoordinates()[1];
                lng = mLock.getCoordinates()[0];
            }

            // Existing images go only into the display list and not into the uploader's pending
            // list, so they are never uploaded again.
            if (mLock.getImageUrls() != null && mLock.getImageUrls().length > 0) {
                images.addAll(Arrays.asList(mLock.getImageUrls()));
                _adapter.notifyDataSetChanged();
            }
        }

        return view;
    }

    /**
     * Keeps the menu so updateGalleryActionsVisibility can toggle the add-image action; the field
     * must be set before that call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lock_add_menu, menu);
        this.menu = menu;
        updateGalleryActionsVisibility();

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Hides actions that other screens add to the shared activity menu and that do not apply while
     * editing.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.toggle_padlock_auto_connect);
        if (item != null)
            item.setVisible(false);

        item = menu.findItem(R.id.scanning_indicator);
        if (item != null)
            item.setVisible(false);
    }

    /**
     * Handles cancel, add image and save. Save chooses update or create by mLock, then continues
     * through the image delete and upload callbacks.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the keyboard and clears focus from both text fields before any action runs.
        hideKeyboard(imageButtonDeleteCurrentImage);

        switch (item.getItemId()) {
            case R.id.cancel_action:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            // Asks for storage permission first when needed; the permission result then opens the
            // sheet through onRequestPermissionsResult.
            case R.id.add_image_action:
                if (Utils.checkNeedsPermission(getActivity())) {
                    Utils.requestStoragePermission(this);
                } else {
                    showSheetView();
                }
                break;
            case R.id.done_action:
                // Update mode: the form values replace name, notes and position on the server
                // copy. Images are handled in later steps, after the server reply.
                if (mLock != null) {//update mode
                    progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.padlock_updating), true);
                    // The coordinate order is longitude then latitude, matching how onCreateView
                    // reads stored coordinates.
                    PadlockEditableData padlockEditableData = new PadlockEditableData(lockTitleEditText.getText().toString(),
                            lockNotesEditText.getText().toString(), new double[]{lng, lat});
                    MyApplication.getInstance().get360LockApi().updatePadlock(mLock.getId(), padlockEditableData)
                            .enqueue(new Callback<Padlock>() {
                                @Override
                                public void onResponse(Call<Padlock> call,
                                                       Response<Padlock> response) {
                                    Log.d(TAG, response.toString());
                                    if (response.isSuccessful() && response.body() != null) {

                                        // The server copy replaces the local padlock before the
                                        // image steps, so deletes and uploads use the returned id.
                                        mLock = response.body();
                                        // Deletes come before uploads: when nothing is marked for
                                        // deletion, onFinishImageDeleting is called directly and
                                        // it starts the uploads.
                                        if (mImageDeleter.getImagesToDelete().size() > 0)
                                            mImageDeleter.deleteImages(mLock.getId());
                                        else
                                            onFinishImageDeleting(mLock);
                                    } else
                                        onError(LockEditError.UPDATE_PADLOCK_ERR);
                                }

                                @Override
                                public void onFailure(Call<Padlock> call, Throwable t) {
                                    t.printStackTrace();
                                    onError(LockEditError.NO_NETWORK);
                                }
                            });
                } else {//create mode
                    // Create mode: needs the device, lock id and password from the Bluetooth
                    // factory; mLock stays null so onFinishImageDeleting later reports a creation.
                    progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.padlock_creating), true);
                    Padlock padlock = new Padlock(lockID, lockTitleEditText.getText().toString(),
                            lockNotesEditText.getText().toString(), mBluetoothDevice.getAddress(),
                            password, null, new double[]{lng, lat});
                    MyApplication.getInstance().get360LockApi().createPadlock(padlock)
                            .enqueue(new Callback<Padlock>() {
                                @Override
                                public void onResponse(Call<Padlock> call,
                                                       Response<Padlock> response) {
                                    Log.d(TAG, response.toString());
                                    if (response.isSuccessful() && response.body() != null) {

                                        Padlock lock = response.body();
                                        // Same delete-then-upload sequence as in update mode, but
                                        // it uses the id the server gave the new padlock.
                                        if (mImageDeleter.getImagesToDelete().size() > 0)
                                            mImageDeleter.deleteImages(lock.getId());
                                        else
                                            onFinishImageDeleting(lock);
                                    } else
                                        onError(LockEditError.CREATE_PADLOCK_ERR);
                                }

                                @Override
                                public void onFailure(Call<Padlock> call, Throwable t) {
                                    t.printStackTrace();
                                    onError(LockEditError.NO_NETWORK);
                                }
                            });
                }
                // Returns true for cancel and save. The add-image case breaks out of the switch
                // and reaches the final return false.
                return true;
        }
        return false;
    }

    /**
     * The host activity must implement the listener, otherwise attaching throws a RuntimeException
     * at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles the in-view buttons: add first image, delete current image, pick a position, and
     * delete the padlock.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        hideKeyboard(view);
        switch (view.getId()) {
            case R.id.add_first_image:
                if (Utils.checkNeedsPermission(getActivity())) {
                    Utils.requestStoragePermission(this);
                } else {
                    showSheetView();
                }
                break;

            case R.id.delete_current_image:
                // Removes the page now shown in the pager, at the pager's current index.
                removeSelectedImage(_pager.getCurrentItem());
                break;

            // Opens the Play Services place picker; the chosen place comes back in
            // onActivityResult under PLACE_PICKER_REQUEST. Each Play Services exception is mapped
            // to its own error dialog.
            case R.id.edit_lock_position:
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    onError(LockEditError.PLAY_SERVICES_ERR);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    onError(LockEditError.MISSING_PLAY_SERVICES);
                }
                break;

            // After confirming, the Bluetooth delete starts at once if the host reports a
            // connection to this lock. Otherwise the user is first asked to touch the padlock, and
            // the delete starts when that dialog is confirmed.
            case R.id.delete_lock:
                Utils.UI.showDeleteAlertDialog(getContext(), getString(R.string.padlock_deleting),
                        getString(R.string.padlock_delete_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener.isBTConnected(mLock)) {
                                    padlockBluetoothDelete();
                                } else {
                                    Utils.UI.showTouchPadlockAlertDialog(getContext(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            padlockBluetoothDelete();
                                        }
                                    });
                                }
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

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result with code 0 is treated as the storage grant: it opens the image sheet or shows
        // the storage-permission error. Exactly one granted result is required.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSheetView();
            } else {
                onError(LockEditError.MISSING_PERMISSION_EXT_STORAGE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // A result with this code is treated as the camera grant; on success it starts the
        // capture, as the camera tile does. A null URI means the image file could not be made.
        if (requestCode == 9382) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraImageUri = Utils.dispatchTakePictureIntent(LockEditFragment.this, ".ixmelor.com.a360lock.provider");
                if (cameraImageUri == null) {
                    onError(LockEditError.CREATE_IMAGE_FILE_ERR);
                }
            } else {
                onError(LockEditError.MISSING_PERMISSION_CAMERA);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds and shows the bottom-sheet image picker. Its tiles lead to the camera, the gallery
     * pick intent, or a direct add of a recent image.
     */
    private void showSheetView() {
        // The camera and picker tiles appear only when Utils returns a non-null intent for them;
        // thumbnails are loaded with Glide, center-cropped and cross-faded.
        ImagePickerSheetView sheetView = new ImagePickerSheetView.Builder(getActivity())
                .setMaxItems(30)
                .setShowCameraOption(Utils.createCameraIntent(getActivity()) != null)
                .setShowPickerOption(Utils.createPickIntent(getActivity()) != null)
                .setImageProvider(new ImagePickerSheetView.ImageProvider() {
                    @Override
                    public void onProvideImage(ImageView imageView, Uri imageUri, int size) {
                        Glide.with(getActivity())
                                .load(imageUri)
                                .apply(new RequestOptions()
                                        .centerCrop()
                                )
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }
                })
                .setOnTileSelectedListener(new ImagePickerSheetView.OnTileSelectedListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onTileSelected(ImagePickerSheetView.ImagePickerTile selectedTile) {
                        // The sheet is dismissed before acting on any tile, including the tiles
                        // that only lead to an error.
                        bottomSheet.dismissSheet();
                        if (selectedTile.isCameraTile()) {
                            if (Utils.checkNeedsCameraPermission(getActivity())) {
                                Utils.requestCameraPermission(LockEditFragment.this);
                            } else {
                                cameraImageUri = Utils.dispatchTakePictureIntent(LockEditFragment.this, ".ixmelor.com.a360lock.provider");
                                if (cameraImageUri == null) {
                                    onError(LockEditError.CREATE_IMAGE_FILE_ERR);
                                }
                            }
                        } else if (selectedTile.isPickerTile()) {
                            // 2: pick image from gallery request
                            startActivityForResult(Utils.createPickIntent(getActivity()), 2);
                        } else if (selectedTile.isImageTile()) {
                            addSelectedImage(selectedTile.getImageUri());
                        } else {
                            onError(LockEditError.ADD_FROM_SHEET_IMAGE_ERR);
                        }
                    }
                })
                .setTitle(R.string.choose_an_image)
                .create();

        bottomSheet.showWithSheetView(sheetView);
    }

    /**
     * Handles three returns: code 2 for a gallery pick, code 1 for a camera capture, and the place
     * picker. Only RESULT_OK changes anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();

        // A gallery pick reads the image URI from the intent, while a camera capture uses the URI
        // saved when the capture started.
        if (resultCode == Activity.RESULT_OK) {
            // 2: pick image from gallery request
            if (requestCode == 2 && null != data) {
                Uri selectedImage = data.getData();
                if (selectedImage != null)
                    addSelectedImage(selectedImage);
                else
                    onError(LockEditError.LOAD_IMAGE_ERR);

            // 1: camera capture request
            } else if (requestCode == 1) {
                if (cameraImageUri != null)
                    addSelectedImage(cameraImageUri);
                else
                    onError(LockEditError.CAPTURE_IMAGE_ERR);
            }
        }

        // Checked apart from the image codes; it overwrites both coordinates with the chosen
        // place.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlacePicker.getPlace(data, getContext());
                lat = place.getLatLng().latitude;
                lng = place.getLatLng().longitude;
            }
        }
    }


    /**
     * Adds the image to the display list and to the uploader's pending list, so it is uploaded
     * after the next successful save.
     */
    private void addSelectedImage(Uri selectedImage) {
        images.add(selectedImage.toString());
        mPadlockImageUploader.getImagesToAdd().add(selectedImage.toString());
        _adapter.notifyDataSetChanged();
        updateGalleryActionsVisibility();
    }

    /**
     * Removes the image at pos from the display. An HTTP(S) URL is one the server already holds,
     * so its position is recorded for deletion; a local URI was never uploaded, so it is only
     * dropped from the pending uploads.
     */
    private void removeSelectedImage(int pos) {
        String path = images.remove(pos);
        // Example: images [http a, http b, content c]; removing pos 1 records index 1 for
        // deletion, while removing pos 2 drops "content c" from the pending uploads.
        if(Utils.validateHTTP_URI(path)){
            mImageDeleter.getImagesToDelete().add(pos);
        }
        else {
            int idx = mPadlockImageUploader.getImagesToAdd().indexOf(path);
            if(idx != -1)
                mPadlockImageUploader.getImagesToAdd().remove(idx);
        }
        _adapter.removeView(pos);
        updateGalleryActionsVisibility();
    }

    /**
     * With no images only the add-first button shows; otherwise only the delete-current button
     * shows.
     */
    private void updateGalleryActionsVisibility() {
        if (images.size() == 0) {
            imageButtonDeleteCurrentImage.setVisibility(View.GONE);
            imageButtonAddFirstImage.setVisibility(View.VISIBLE);
        } else {
            imageButtonDeleteCurrentImage.setVisibility(View.VISIBLE);
            imageButtonAddFirstImage.setVisibility(View.GONE);
        }

        // The menu add action is shown for 1 to 4 images. At 0 the in-view button takes its place,
        // and at 5 the limit is reached.
        MenuItem item = menu.findItem(R.id.add_image_action);
        if (item != null)
            item.setVisible(images.size() < MAX_IMAGES_NUMBER && images.size() > 0);
    }

    /**
     * Hides the soft keyboard using the given view's window token, then clears focus from both
     * text fields.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        lockTitleEditText.clearFocus();
        lockNotesEditText.clearFocus();
    }

    /**
     * Central error path: it dismisses any progress dialog and shows one alert per error. The
     * three delete errors also move the delete state machine to a failed state first.
     */
    private void onError(LockEditError error) {
        // Returns at once when the fragment is not attached, since a late network or timeout
        // callback would have no context for the dialog. In that case the progress dialog is left
        // as it is.
        if (!isAdded())
            return;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        switch (error) {
            case DELETE_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.delete_image_err_message));
                break;
            case UPLOAD_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.upload_image_err_message));
                break;

            // The Bluetooth failure and timeout cases both go through padlockBluetoothNotDeleted,
            // which cancels the pending timeout and tells the host the reset was cancelled.
            case DELETE_PADLOCK_BT_ERR:
                padlockBluetoothNotDeleted();
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.delete_padlock_bt_err_message));
                break;

            case DELETE_PADLOCK_BT_TIMEOUT_ERR:
                padlockBluetoothNotDeleted();
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.delete_padlock_bt_timeout_err_message));
                break;

            // A failed server delete only changes the state and dismisses the dialog; the lock has
            // already been reset over Bluetooth by this point.
            case DELETE_PADLOCK_SERVER_ERR:
                padlockServerNotDeleted();
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.delete_padlock_server_err_message));
                break;

            case CREATE_PADLOCK_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.create_padlock_err_message));
                break;

            case UPDATE_PADLOCK_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.update_padlock_err_message));
                break;

            case PLAY_SERVICES_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.play_services_err_message));
                break;

            case MISSING_PLAY_SERVICES:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.missing_play_services_err_message));
                break;

            case MISSING_PERMISSION_EXT_STORAGE:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.missing_permission_ext_storage_err_message));
                break;

            case CREATE_IMAGE_FILE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.create_image_file_err_message));
                break;
            case MISSING_PERMISSION_CAMERA:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.missing_permission_camera_err_message));
                break;
            case ADD_FROM_SHEET_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.add_from_sheet_image_err_message));
                break;
            case LOAD_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.load_image_err_message));
                break;
            case CAPTURE_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.capture_image_err_message));
                break;
            case NO_NETWORK:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.no_network),
                        getString(R.string.no_network_err_message));
                break;
        }
    }

    /**
     * After uploads finish, control returns to the same check used after deletes, which either
     * uploads again or notifies the host.
     */
    @Override
    public void onFinishImageUploading(Padlock padlock) {
        onFinishImageDeleting(padlock);
    }

    /**
     * Replaces any earlier progress dialog, so only one spinner is ever on screen.
     */
    @Override
    public void onStartImageUploading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.image_uploading), true);
    }

    @Override
    public void onErrorDuringImageUploading(Exception ex) {
        ex.printStackTrace();
        onError(LockEditError.UPLOAD_IMAGE_ERR);
    }

    /**
     * Final step of a save. When the uploader's pending count equals its upload index, the host is
     * told of the update or creation. Otherwise the uploads for this padlock id start, and their
     * finish callback repeats this check.
     */
    @Override
    public void onFinishImageDeleting(Padlock padlock) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Example: one image added and index 0 means the counts differ, so an upload starts. With
        // no images added, 0 equals 0 and the host is notified at once.
        if (mPadlockImageUploader.getImagesToAdd().size() == mPadlockImageUploader.getImageUploadIdx()) {
            // mLock non-null means update mode, so the local copy is replaced with the final
            // server copy before the host is told.
            if (mLock != null) {
                mLock = padlock;
                mListener.padlockUpdated(mLock);
            } else {
                mListener.padlockCreated(padlock);
            }
        } else {
            mPadlockImageUploader.uploadImages(padlock.getId());
        }
    }

    /**
     * Same dialog swap as onStartImageUploading, with the deleting message.
     */
    @Override
    public void onStartImageDeleting() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.image_deleting), true);
    }

    @Override
    public void onErrorDuringImageDeleting(Exception ex) {
        onError(LockEditError.DELETE_IMAGE_ERR);
    }

    /**
     * Reply from the lock, forwarded by the host. It matters only during a Bluetooth delete, where
     * a SUCCESS reply mark moves on to the server delete and any other mark is an error.
     */
    @Override
    public void padlockResponse(LockParsing.LockStatusResponse response) {
        Log.i(TAG, "padlockResponse");
        if (lockDeleteState == LockDeleteState.PADLOCK_BT_DELETE) {
            if (response.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                padlockServerDelete();
            } else {
                onError(LockEditError.DELETE_PADLOCK_BT_ERR);
            }
        }
    }

    @Override
    public void successWrite(byte[] value) {

    }

    /**
     * A failed BLE write during a delete is handled like a negative reply; at other times it is
     * only logged.
     */
    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                            BluetoothGattCharacteristic characteristic, String message) {
        Log.e(TAG, "failedWrite");
        if (lockDeleteState == LockDeleteState.PADLOCK_BT_DELETE) {
            onError(LockEditError.DELETE_PADLOCK_BT_ERR);
        }
    }

    /**
     * First step of deletion: set the state before anything else so the BLE callbacks accept the
     * reply, ask the host to send the factory reset, and arm the 15000 ms timeout.
     */
    @Override
    public void padlockBluetoothDelete() {
        lockDeleteState = LockDeleteState.PADLOCK_BT_DELETE;

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.padlock_bt_deleting), true);

        mListener.restoreFactorySettingsRequest();

        // If neither a reply nor a write failure cancels it first, the runnable reports a timeout,
        // which moves the state to PADLOCK_BT_NOT_DELETED.
        bleRequestTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onError(LockEditError.DELETE_PADLOCK_BT_TIMEOUT_ERR);
            }
        };
        bleRequestTimeoutHandler.postDelayed(bleRequestTimeoutRunnable, BLE_REQUEST_TIMEOUT);
    }

    /**
     * Failure exit of the Bluetooth step: changing the state makes later lock replies ignored, and
     * the host is told to stop the reset request.
     */
    @Override
    public void padlockBluetoothNotDeleted() {
        lockDeleteState = LockDeleteState.PADLOCK_BT_NOT_DELETED;
        mListener.restoreFactorySettingsCancelled();

        if (bleRequestTimeoutRunnable != null)
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Second step, reached only after the lock confirms the reset. It cancels the timeout so it
     * cannot fire during the server call, then deletes the padlock by id.
     */
    @Override
    public void padlockServerDelete() {
        lockDeleteState = LockDeleteState.PADLOCK_SERVER_DELETE;

        if (bleRequestTimeoutRunnable != null)
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.padlock_server_deleting), true);

        // Only a successful HTTP status counts; the host then gets the deleted padlock. Error
        // statuses and network failures go to separate error dialogs.
        MyApplication.getInstance().get360LockApi().deletePadlock(mLock.getId())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call,
                                           Response<Void> response) {
                        Log.d(TAG, response.toString());
                        if (response.isSuccessful()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            mListener.padlockDeleted(mLock);
                        } else {
                            onError(LockEditError.DELETE_PADLOCK_SERVER_ERR);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                        onError(LockEditError.NO_NETWORK);
                    }
                });
    }

    /**
     * Failure exit of the server step: it records the state and dismisses the progress dialog.
     */
    @Override
    public void padlockServerNotDeleted() {
        lockDeleteState = LockDeleteState.PADLOCK_SERVER_NOT_DELETED;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    /**
     * Host callbacks: a Bluetooth connection check and reset requests for deletion, plus the final
     * result of each create, update or delete.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Decides whether deletion starts at once or first asks the user to touch the padlock.
         */
        boolean isBTConnected(Padlock lock);

        void padlockCreated(Padlock newLock);

        void padlockUpdated(Padlock updatedLock);

        void padlockDeleted(Padlock deletedLock);

        /**
         * Called when deletion begins; the reply reaches this fragment through padlockResponse or
         * failedWrite.
         */
        void restoreFactorySettingsRequest();

        void restoreFactorySettingsCancelled();
    }
}
