/*
 * Puts a ViewModelProvider factory straight into a CoolMixedGFragment's viewModelFactory field
 * through one static call.
 */
package tw.com.jalvibex.plugin.ModenControl;

import androidx.lifecycle.ViewModelProvider;

public final class CoolMixedGFragmentAccessors {
    public static void setViewModelFactory(CoolMixedGFragment fragment, ViewModelProvider.Factory factory) {
        fragment.viewModelFactory = factory;
    }
}
