/*
 * Lets other code supply the fragment's ViewModelProvider.Factory by assigning its
 * viewModelFactory field directly.
 */
package tw.com.jalvibex.meshhomepanel;

import androidx.lifecycle.ViewModelProvider;

public final class SettingsFragmentAccessors {
    public static void setViewModelFactory(SettingsFragment fragment, ViewModelProvider.Factory factory) {
        fragment.viewModelFactory = factory;
    }
}
