/*
 * Inflates the statistics layout and ties the fragment to its host: onAttach keeps the host as the
 * interaction listener or throws, and onDetach drops it.
 */
package com.cyvania.proxifier;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyvania.proxifier.databinding.FragmentStatisticksBinding;

/**
 * The Statistics tab. Its text view is filled every second by MainActivity's statistics timer.
 * Activities containing this fragment must implement {@link OnFragmentInteractionListener}.
 */
public class StatisticksFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public StatisticksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        FragmentStatisticksBinding binding = FragmentStatisticksBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a host without the interface is caught at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to its former activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
