package tw.com.jalvibex.meshhomepanel;

import androidx.lifecycle.ViewModelProvider;

import d.a.c_2;

public final class MainActivityAccessors {
    public static void setActivityCallback(MainActivity activity, c_2<Object> callback) {
        activity.injector = callback;
    }

    public static void setActivityViewModelFactory(MainActivity activity, ViewModelProvider.Factory factory) {
        activity.viewModelFactory = factory;
    }
}
