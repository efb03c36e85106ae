/*
 * Lets the signed-in user edit their profile fields and picture, or delete their account, through
 * the remote API reached via MyApplication. onCreate loads the stored user and fills the fields. A
 * picture chosen from the bottom-sheet picker, the camera or the gallery is held in
 * imageToUploadUri until saving. Saving sends the text fields first; only after the server returns
 * the updated user is the pending image uploaded through UserImageUploader, whose callbacks on
 * this activity store the user and close the screen. Deleting calls the API, clears stored login
 * data, signs out of Facebook and Google, and opens LoginActivity; one progressDialog field is
 * shared by every network step.
 */
package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.ImageUploader;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.UserImageUploader;
import ixmelor.com.a360lock.custom_views.EditTextV2;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.User;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.login.LoginManager;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.ImagePickerSheetView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own image-upload listener and as the touch listener for the mail and phone fields.
 */
public class AccountActivity extends AppCompatActivity implements ImageUploader.OnImageUploadListener<User>, View.OnTouchListener {
    private static final String TAG = "AccountActivity";

    // result code set when the account has been deleted
    public static final int RESULT_ACCOUNT_DELETED = 527;

    /**
     * Hosts the image-picker sheet and also serves as the view whose window token hideKeyboard
     * uses from the back and menu handlers.
     */
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Set when a camera capture is dispatched and read back when the result with request code 1
     * arrives; null means the capture file could not be created.
     */
    private Uri cameraImageUri = null;

    /**
     * Shared by the update, delete and image upload steps; each new step replaces it, and onError
     * or the success path dismisses it.
     */
    private ProgressDialog progressDialog;
    private User mUser;
    /**
     * Created anew for each upload, with this activity passed as its listener.
     */
    private UserImageUploader mUserImageUploader;
    /**
     * Local image chosen by the user but not yet uploaded; it stays null for URIs that
     * Utils.validateHTTP_URI accepts, so a save without a new picture skips the upload.
     */
    private Uri imageToUploadUri = null;
    /**
     * Connected in onStart and disconnected in onStop; used here only at account deletion to sign
     * out of Google.
     */
    private GoogleApiClient mGoogleApiClient;

    private EditTextV2 nameEditText;
    private EditTextV2 surnameEditText;
    private EditTextV2 websiteEditText;
    private EditTextV2 airbnbEditText;
    private EditTextV2 mailEditText;
    private EditTextV2 phoneEditText;
    private Button deleteAccountButton;
    private ImageButton userImageButton;

    /**
     * Kept current by the global-layout listener set in onCreate; the back and menu handlers read
     * it to decide whether to hide the keyboard.
     */
    private boolean keyboardIsShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.account));

        // Built here but connected only in onStart, so it is not yet connected while onCreate
        // runs.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        bottomSheetLayout = this.findViewById(R.id.bottomsheet);

        nameEditText = this.findViewById(R.id.user_name);
        // Each field gets its own listener, so the Done key clears focus from that field and hides
        // the keyboard.
        nameEditText.setOnEditorActionListener(generateOnEditorActionListener(nameEditText));
        surnameEditText = this.findViewById(R.id.user_surname);
        surnameEditText.setOnEditorActionListener(generateOnEditorActionListener(surnameEditText));
        websiteEditText = this.findViewById(R.id.user_website);
        websiteEditText.setOnEditorActionListener(generateOnEditorActionListener(websiteEditText));
        airbnbEditText = this.findViewById(R.id.user_airbnb);
        airbnbEditText.setOnEditorActionListener(generateOnEditorActionListener(airbnbEditText));
        mailEditText = this.findViewById(R.id.user_mail);
        mailEditText.setOnEditorActionListener(generateOnEditorActionListener(mailEditText));
        // Touches on the mail and phone fields go to onTouch, which swallows the finger-up event.
        mailEditText.setOnTouchListener(this);
        phoneEditText = this.findViewById(R.id.user_phone);
        phoneEditText.setOnEditorActionListener(generateOnEditorActionListener(phoneEditText));
        phoneEditText.setOnTouchListener(this);

        deleteAccountButton = this.findViewById(R.id.delete_account);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion starts only from the positive button of the confirmation dialog; the
                // negative button just cancels the dialog.
                Utils.UI.showDeleteAlertDialog(AccountActivity.this, getString(R.string.account_deleting), getString(R.string.account_delete_confirmation), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteUser();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        });

        userImageButton = this.findViewById(R.id.user_image);
        userImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = 23)
            public void onClick(View v) {
                // When the storage permission is needed, the picker opens only after
                // onRequestPermissionsResult reports it granted; otherwise it opens at once.
                if (Utils.checkNeedsPermission(AccountActivity.this)) {
                    Utils.requestStoragePermission(AccountActivity.this);
                } else {
                    showSheetView();
                }
            }
        });

        final View activityRootView = findViewById(R.id.account_layout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // Height hidden below the visible frame; for example, a root 2000 px tall
                        // with the visible frame ending at 1400 gives 600, above the 300 px (15%)
                        // threshold, so the keyboard counts as shown.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                        Log.d(TAG, "keypadHeight = " + heightDiff);

                        if (heightDiff > activityRootView.getRootView().getHeight()*0.15) { // if more than 15% of the screen, its probably a keyboard...
                            Log.d(TAG, "keyboard is opened");
                            keyboardIsShown = true;
                        }else{
                            Log.d(TAG, "keyboard is closed");
                            keyboardIsShown = false;
                        }
                    }
                });

        // Login data is loaded after the listeners are attached; without a stored user the screen
        // closes at once and the fields are never filled.
        mUser = loadLoggedUser();
        if (mUser == null) {
            finish();
            return;
        }

        nameEditText.setText(mUser.getName());
        surnameEditText.setText(mUser.getSurname());
        websiteEditText.setText(mUser.getWebsite());
        airbnbEditText.setText(mUser.getAirbnb());
        mailEditText.setText(mUser.getEmail());
        phoneEditText.setText(mUser.getPhoneNumber());

        // Use Glide to add image into the ImageButton
        if (mUser.getImageUrl() != null && mUser.getImageUrl().length() > 0) {
            // A stored image URL is only displayed here; showSelectedImage queues nothing for
            // upload when Utils.validateHTTP_URI accepts it.
            showSelectedImage(Uri.parse(mUser.getImageUrl()));
        }
    }

    /**
     * Returns true only for IME_ACTION_DONE, consuming it; every other action returns false and
     * keeps the default behaviour.
     */
    private TextView.OnEditorActionListener generateOnEditorActionListener(final EditTextV2 editText) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId== EditorInfo.IME_ACTION_DONE){
                    editText.clearFocus();
                    hideKeyboard(editText);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Consuming ACTION_UP for the mail and phone fields keeps the EditText from handling the
     * release of a tap; every other event and every other view returns false and is handled
     * normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v == mailEditText) {return true;}
                if (v == phoneEditText) {return true;}
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        switch (item.getItemId()) {
            // The Up arrow behaves like back, except that when the keyboard is open it hides the
            // keyboard and still pops or closes in the same tap.
            case android.R.id.home: // hide keyboard (if open) and special handling the sheetBottomLayout
                if (keyboardIsShown) {hideKeyboard(bottomSheetLayout);}
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                    setTitle(getString(R.string.account));
                }
                return true;
            // Save hides the keyboard and starts the update, then breaks out to the superclass
            // call below.
            case R.id.done_action:
                // account updating
                if (keyboardIsShown) {hideKeyboard(bottomSheetLayout);}
                updateUser();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the keyboard is open, back only hides it; a second press pops a fragment or closes
        // the screen.
        if (keyboardIsShown) {hideKeyboard(bottomSheetLayout);}
        else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
                setTitle(getString(R.string.account));
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is handled as the storage permission: a grant opens the picker, and
        // anything else, including the empty result of a cancelled request, shows an error.
        if (requestCode == 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSheetView();
            } else {
                onError(AccountEditError.MISSING_PERMISSION_EXT_STORAGE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Request code 9382 is handled as the camera permission; once granted, the capture is
        // dispatched straight away, as the sheet's camera tile does.
        if (requestCode == 9382) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A null URI means the image file for the capture could not be created.
                cameraImageUri = Utils.dispatchTakePictureIntent(this, ".ixmelor.com.a360lock.provider");
                if (cameraImageUri == null) {
                    onError(AccountEditError.CREATE_IMAGE_FILE_ERR);
                }
            } else {
                onError(AccountEditError.MISSING_PERMISSION_CAMERA);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The sheet shows up to 30 images; the camera and picker tiles appear only when Utils can
     * build the matching intent.
     */
    private void showSheetView() {
        ImagePickerSheetView imagePickerSheetView = new ImagePickerSheetView.Builder(this)
                .setMaxItems(30)
                .setShowCameraOption(Utils.createCameraIntent(AccountActivity.this) != null)
                .setShowPickerOption(Utils.createPickIntent(AccountActivity.this) != null)
                .setImageProvider(new ImagePickerSheetView.ImageProvider() {
                    @Override
                    public void onProvideImage(ImageView imageView, Uri imageUri, int size) {
                        Glide.with(AccountActivity.this)
                                .load(imageUri)
                                .apply(new RequestOptions().centerCrop())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }
                })
                .setOnTileSelectedListener(new ImagePickerSheetView.OnTileSelectedListener() {
                    @Override
                    @RequiresApi(api = 23)
                    public void onTileSelected(ImagePickerSheetView.ImagePickerTile selectedTile) {
                        bottomSheetLayout.dismissSheet();
                        if (selectedTile.isCameraTile()) {
                            // Without camera permission the capture waits for
                            // onRequestPermissionsResult; with it, the capture starts now and its
                            // result arrives in onActivityResult.
                            if (Utils.checkNeedsCameraPermission(AccountActivity.this)) {
                                Utils.requestCameraPermission(AccountActivity.this);
                            } else {
                                cameraImageUri = Utils.dispatchTakePictureIntent(AccountActivity.this, ".ixmelor.com.a360lock.provider");
                                if (cameraImageUri == null) {
                                    onError(AccountEditError.CREATE_IMAGE_FILE_ERR);
                                }
                            }
                        } else if (selectedTile.isPickerTile()) {
                            // Request code 2 is matched in onActivityResult, which reads the
                            // chosen image from the returned intent's data.
                            startActivityForResult(Utils.createPickIntent(AccountActivity.this), 2);
                        } else if (selectedTile.isImageTile()) {
                            // A gallery tile from the sheet is shown immediately and, being a
                            // local URI, queued for upload on save.
                            showSelectedImage(selectedTile.getImageUri());
                        } else {
                            onError(AccountEditError.ADD_FROM_SHEET_IMAGE_ERR);
                        }
                    }
                })
                .setTitle(R.string.choose_an_image).create();

        bottomSheetLayout.showWithSheetView(imagePickerSheetView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; only RESULT_OK is handled.
        if (resultCode == Activity.RESULT_OK) {
            // A gallery result with no intent is ignored, but one whose intent has no data URI is
            // reported as a load error.
            if (requestCode == 2 && data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    showSelectedImage(imageUri);
                } else {
                    onError(AccountEditError.LOAD_IMAGE_ERR);
                }
            }
            else if (requestCode == 1) {
                // For a camera result the image is read from cameraImageUri, not from the returned
                // intent.
                if (cameraImageUri != null) {
                    showSelectedImage(cameraImageUri);
                } else {
                    onError(AccountEditError.CAPTURE_IMAGE_ERR);
                }
            }
        }
    }

    /**
     * Displays the image cropped into a circle on the user button and, when Utils.validateHTTP_URI
     * rejects the URI, remembers it for upload on save. If loading fails, the round account
     * drawable is shown instead.
     */
    private void showSelectedImage(Uri imageUri) {
        if (!Utils.validateHTTP_URI(imageUri.toString())) {
            imageToUploadUri = imageUri;
        }
        Glide.with(AccountActivity.this)
                .asBitmap()
                .load(imageUri)
                .apply(new RequestOptions().centerCrop())
                .error(R.drawable.round_account_white)
                .into(new BitmapImageViewTarget(userImageButton) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The loaded bitmap is wrapped in a circular drawable rather than set
                        // directly, which gives the round avatar.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userImageButton.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Any view in this window can be passed, since only its window token is used; focus is then
     * cleared from the edit fields.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        nameEditText.clearFocus();
        websiteEditText.clearFocus();
        airbnbEditText.clearFocus();
        mailEditText.clearFocus();
        phoneEditText.clearFocus();
    }

    /**
     * Expects Utils.loadLoginData to return exactly two entries with the User at index 1; a null
     * result or any other length yields null.
     */
    private User loadLoggedUser () {
        Object[] loginData = Utils.loadLoginData(this);
        if (loginData != null && loginData.length == 2) {
            return (User)loginData[1];
        }
        return null;
    }

    /**
     * Shows a progress dialog and calls the delete endpoint asynchronously. A successful response
     * leads to onAccountDeletingFinish, a non-success response to DELETE_USER_ERR, and a transport
     * failure to NO_NETWORK.
     */
    private void deleteUser() {
        // show progress dialog
        progressDialog = ProgressDialog.show(this, "", getString(R.string.account_deleting_dots), true);

        // delete the user by the 360Lock API
        Call<Void> deleteUserResponse = MyApplication.getInstance().get360LockApi().deleteUser(mUser.getId());
        deleteUserResponse.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(TAG, response.toString());
                if (response.isSuccessful()) {
                    onAccountDeletingFinish();
                } else {
                    onError(AccountEditError.DELETE_USER_ERR);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                onError(AccountEditError.NO_NETWORK);
            }
        });
    }

    /**
     * Sends the id with the name, surname, website and Airbnb fields; mail and phone are not part
     * of the request. A failed or empty response goes to onError, which closes the dialog.
     */
    private void updateUser() {
        // show progress dialog
        progressDialog = ProgressDialog.show(this, "", getString(R.string.account_updating_dots), true);

        // update the user by the 360Lock API
        Call<User> uploadUserResponse = MyApplication.getInstance().get360LockApi().updateUser(mUser.getId(),
                nameEditText.getText().toString(),
                surnameEditText.getText().toString(),
                websiteEditText.getText().toString(),
                airbnbEditText.getText().toString());
        uploadUserResponse.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Log.d(TAG, response.toString());
                // A success with an empty body counts as a failure.
                if (response.isSuccessful() && response.body() != null) {
                    // The dialog is closed before a possible image upload, which opens its own
                    // dialog in onStartImageUploading.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The returned user replaces the local one, so the later steps save the
                    // server's copy.
                    mUser = response.body();
                    if (imageToUploadUri != null) {
                        uploadImage(imageToUploadUri);
                    } else {
                        onAccountUpdatingFinish();
                    }
                } else {
                    onError(AccountEditError.UPDATE_USER_ERR);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                onError(AccountEditError.NO_NETWORK);
            }
        });
    }

    /**
     * Queues the single image URI and starts the upload for the current user id; the outcome
     * arrives through the OnImageUploadListener callbacks below.
     */
    private void uploadImage(Uri uri) {
        mUserImageUploader = new UserImageUploader(this, this, 512, 512, 1, 70);
        mUserImageUploader.getImagesToAdd().add(uri.toString());
        mUserImageUploader.uploadImages(mUser.getId());
    }

    @Override
    public void onFinishImageUploading(User user) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        this.mUser = user;
        onAccountUpdatingFinish();
    }

    @Override
    public void onStartImageUploading() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.image_uploading), true);
    }

    @Override
    public void onErrorDuringImageUploading(Exception e) {
        e.printStackTrace();
        onError(AccountEditError.UPLOAD_IMAGE_ERR);
    }

    /**
     * Persists the current mUser as the stored login user, so the updated profile is kept, then
     * closes the screen.
     */
    private void onAccountUpdatingFinish() {
        Utils.saveLoginData(mUser, AccountActivity.this);
        finish();
    }

    /**
     * Stored login data is cleared before any sign-out; the login screen is started last, and the
     * caller receives RESULT_ACCOUNT_DELETED.
     */
    private void onAccountDeletingFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Utils.cancelLoginData(this);

        // Logout from Facebook
        LoginManager.getInstance().logOut();

        // Logout from Google
        if (mGoogleApiClient.isConnected()) {
            // Google sign-out needs a connected client, so it is skipped when the connect from
            // onStart has not completed; afterwards the client is disconnected and connected
            // again.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        }

        startActivity(new Intent(this, LoginActivity.class));
        setResult(RESULT_ACCOUNT_DELETED);

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, which disconnects only if the connection was made.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * The progress dialog is dismissed first so it cannot stay over the alert.
     */
    private void onError(AccountEditError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Each error picks its own message string; NO_NETWORK also uses its own title instead of
        // the generic error title.
        switch (error) {
            case DELETE_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.delete_image_err_message));
                break;
            case UPLOAD_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.upload_image_err_message));
                break;
            case UPDATE_USER_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.update_user_err_message));
                break;
            case MISSING_PERMISSION_EXT_STORAGE:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.missing_permission_ext_storage_err_message));
                break;
            case CREATE_IMAGE_FILE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.create_image_file_err_message));
                break;
            case MISSING_PERMISSION_CAMERA:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.missing_permission_camera_err_message));
                break;
            case ADD_FROM_SHEET_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.add_from_sheet_image_err_message));
                break;
            case LOAD_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.load_image_err_message));
                break;
            case CAPTURE_IMAGE_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.capture_image_err_message));
                break;
            case DELETE_USER_ERR:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.delete_user_err_message));
                break;
            case NO_NETWORK:
                Utils.UI.showErrorAlertDialog(this, getString(R.string.no_network), getString(R.string.no_network_err_message));
                break;
        }
    }

    /**
     * Error kinds reported through onError, each mapped there to one alert message.
     */
    private enum AccountEditError {
        DELETE_IMAGE_ERR,
        UPLOAD_IMAGE_ERR,
        UPDATE_USER_ERR,
        MISSING_PERMISSION_EXT_STORAGE,
        CREATE_IMAGE_FILE_ERR,
        MISSING_PERMISSION_CAMERA,
        ADD_FROM_SHEET_IMAGE_ERR,
        LOAD_IMAGE_ERR,
        CAPTURE_IMAGE_ERR,
        DELETE_USER_ERR,
        NO_NETWORK
    }
}
