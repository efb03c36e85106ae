package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Registration form (name, surname, email, password), shown over the login buttons. It opens
 * with a circular reveal centred on the screen point that was touched.
 */
public class PswRegisterFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_X = "x";
    private static final String ARG_Y = "y";

    private int mRevealX;
    private int mRevealY;
    private EditText nameEditText;
    private EditText surnameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private OnFragmentInteractionListener mListener;

    public PswRegisterFragment() {
        // Required empty public constructor
    }

    /**
     * x and y are the raw screen coordinates of the touch that opened the form.
     */
    public static PswRegisterFragment newInstance(int x, int y) {
        PswRegisterFragment fragment = new PswRegisterFragment();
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
        View view = inflater.inflate(R.layout.fragment_psw_register, container, false);
        nameEditText = view.findViewById(R.id.psw_register_name);
        surnameEditText = view.findViewById(R.id.psw_register_surname);
        emailEditText = view.findViewById(R.id.psw_register_email);
        passwordEditText = view.findViewById(R.id.psw_register_password);
        view.findViewById(R.id.psw_register_button).setOnClickListener(this);
        if (savedInstanceState == null) {
            PswLoginFragment.revealFrom(view, mRevealX, mRevealY);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        mListener.onPswRegister(nameEditText.getText().toString().trim(),
                surnameEditText.getText().toString().trim(),
                emailEditText.getText().toString().trim(),
                passwordEditText.getText().toString());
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
     * Implemented by the host activity, which verifies the phone and creates the account.
     */
    public interface OnFragmentInteractionListener {
        void onPswRegister(String name, String surname, String email, String password);
    }
}
