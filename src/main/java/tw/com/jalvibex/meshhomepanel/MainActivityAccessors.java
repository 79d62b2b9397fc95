/*
 * Assigns a MainActivity's dagger injector and ViewModel factory from outside the instance,
 * through two static setters that write its fields directly.
 */
package tw.com.jalvibex.meshhomepanel;

import androidx.lifecycle.ViewModelProvider;

import dagger.android.DispatchingAndroidInjector;

public final class MainActivityAccessors {
    public static void setInjector(MainActivity activity, DispatchingAndroidInjector<Object> callback) {
        activity.injector = callback;
    }

    public static void setViewModelFactory(MainActivity activity, ViewModelProvider.Factory factory) {
        activity.viewModelFactory = factory;
    }
}
