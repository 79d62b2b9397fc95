/*
 * Fragment that embeds one CoolMixedGFragment as a child and keeps it in the static mixedFragment
 * field so other code can reach it. The child is created on first creation and looked up again
 * after the state is restored. It is refreshed each time this fragment is shown again.
 */
package tw.com.jalvibex.plugin.ModenControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import tw.com.jalvibex.homepanel.R;

public class VirtualNodeFragment extends Fragment {
    /**
     * Stays null when the attaching context does not implement FragmentHost.
     */
    private FragmentHost host;

    /**
     * Replaced each time the view is created, so it refers to the most recent child.
     */
    @SuppressLint("StaticFieldLeak")
    public static CoolMixedGFragment mixedFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_blank, container, false);

        if (savedInstanceState != null) {   // the child fragment manager restored the home screen
            // Reusing the restored child avoids adding a second one to the same container.
            mixedFragment = (CoolMixedGFragment) getChildFragmentManager().findFragmentById(R.id.fragment_virtual_network);
            return v;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mixedFragment = new CoolMixedGFragment();
        ft.add(R.id.fragment_virtual_network, mixedFragment);
        ft.commit();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Once the child exists, showing this fragment refreshes the child's views. The super call
        // is only made while no child has been created.
        if (mixedFragment != null) {
            if (!hidden) {
                mixedFragment.refreshViews();
            }
        } else {
            super.onHiddenChanged(hidden);
        }
    }

    public interface FragmentHost {
    }
}
