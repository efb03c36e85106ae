package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Email and password login form, shown over the login buttons. It opens with a circular reveal
 * centred on the screen point that was touched.
 */
public class PswLoginFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_X = "x";
    private static final String ARG_Y = "y";

    private int mRevealX;
    private int mRevealY;
    private EditText emailEditText;
    private EditText passwordEditText;
    private OnFragmentInteractionListener mListener;

    public PswLoginFragment() {
        // Required empty public constructor
    }

    /**
     * x and y are the raw screen coordinates of the touch that opened the form.
     */
    public static PswLoginFragment newInstance(int x, int y) {
        PswLoginFragment fragment = new PswLoginFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_X, x);
        args.putInt(ARG_Y, y);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRevealX = getArguments().getInt(ARG_X);
            mRevealY = getArguments().getInt(ARG_Y);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psw_login, container, false);
        emailEditText = view.findViewById(R.id.psw_login_email);
        passwordEditText = view.findViewById(R.id.psw_login_password);
        view.findViewById(R.id.psw_login_button).setOnClickListener(this);
        view.findViewById(R.id.psw_forgot_button).setOnClickListener(this);
        if (savedInstanceState == null) {
            revealFrom(view, mRevealX, mRevealY);
        }
        return view;
    }

    /**
     * Opens the form with a circular reveal from the touch point (raw screen coordinates) once the
     * view is laid out.
     */
    static void revealFrom(View view, final int x, final int y) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                // The touch point is in screen coordinates, the reveal centre in the view's.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                float radius = (float) Math.hypot(right - left, bottom - top);
                ViewAnimationUtils.createCircularReveal(v, x - location[0], y - location[1], 0, radius).start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.psw_login_button:
                mListener.onPswLogin(emailEditText.getText().toString().trim(), passwordEditText.getText().toString());
                break;
            case R.id.psw_forgot_button:
                mListener.onPswForgot(emailEditText.getText().toString().trim());
                break;
        }
    }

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
     * Implemented by the host activity, which sends the requests to the server.
     */
    public interface OnFragmentInteractionListener {
        void onPswLogin(String email, String password);
        void onPswForgot(String email);
    }
}
