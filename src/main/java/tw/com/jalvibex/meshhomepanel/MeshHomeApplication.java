/*
 * Builds one mesh repository and one view-model factory when the process starts, then hands both
 * to components as they appear. An activity lifecycle callback gives MainActivity the injector and
 * the factory as it is created. The same callback registers a fragment callback on every
 * FragmentActivity, so each fragment, nested ones included, reaches the dispatching injector just
 * before it attaches. The injector knows only the settings and home fragments and sets the same
 * factory on them, so their view models share the one repository.
 */
package tw.com.jalvibex.meshhomepanel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import tw.com.jalvibex.meshhomepanel.di.HasInjector;
import tw.com.jalvibex.meshhomepanel.viewmodels.ConnectViewModel;
import tw.com.jalvibex.meshhomepanel.viewmodels.MainViewModel;
import tw.com.jalvibex.meshhomepanel.viewmodels.MeshRepository;
import tw.com.jalvibex.plugin.ModenControl.CoolMixedGFragment;
import tw.com.jalvibex.plugin.ModenControl.CoolMixedGFragmentAccessors;

/**
 * The application: holds the one mesh repository and the view-model factory built on it, and
 * injects them as the activities (HasInjector) and their fragments are created, through
 * MainActivityAccessors, SettingsFragmentAccessors, CoolMixedGFragmentAccessors and a
 * DispatchingAndroidInjector.
 */
public class MeshHomeApplication extends Application {

    /**
     * Created once and captured by the factory, so every MainViewModel and ConnectViewModel works
     * on the same network and proxy link.
     */
    private MeshRepository repository;
    private ViewModelProvider.Factory viewModelFactory;
    private DispatchingAndroidInjector<Object> injector;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new MeshRepository(this);
        viewModelFactory = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // Classes are matched by identity, so a subclass of either view model falls
                // through to the exception.
                if (modelClass == MainViewModel.class) return (T) new MainViewModel(repository);
                if (modelClass == ConnectViewModel.class) return (T) new ConnectViewModel(repository);
                throw new IllegalArgumentException("Unknown view model " + modelClass);
            }
        };
        // The outer lambda is Factory.create, which receives the fragment; the inner lambda is the
        // injector whose inject call sets the factory on the instance it is given.
        AndroidInjector.Factory<SettingsFragment> settingsInjector =
                fragment -> instance -> SettingsFragmentAccessors.setViewModelFactory(instance, viewModelFactory);
        AndroidInjector.Factory<CoolMixedGFragment> homeInjector =
                fragment -> instance -> CoolMixedGFragmentAccessors.setViewModelFactory(instance, viewModelFactory);
        Map<Class<?>, Provider<AndroidInjector.Factory<?>>> factories = new HashMap<>();
        factories.put(SettingsFragment.class, () -> settingsInjector);
        factories.put(CoolMixedGFragment.class, () -> homeInjector);
        // The second map, keyed by class name, is empty, so only the exact classes in factories
        // get injected.
        injector = DispatchingAndroidInjector_Factory.newInstance(factories, Collections.emptyMap());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                if (activity instanceof HasInjector && activity instanceof MainActivity) {
                    MainActivityAccessors.setInjector((MainActivity) activity, injector);
                    MainActivityAccessors.setViewModelFactory((MainActivity) activity, viewModelFactory);
                }
                // Recursive is true, so fragments added by child fragment managers are injected as
                // well.
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                            new FragmentManager.FragmentLifecycleCallbacks() {
                                @Override
                                public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                                    // maybeInject leaves fragments without a factory untouched;
                                    // pre-attach runs before the fragment's onAttach and onCreate,
                                    // so the factory is set when they run.
                                    injector.maybeInject(f);
                                }
                            }, true);
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityStarted(@NonNull Activity activity) {}

            @Override
            public void onActivityResumed(@NonNull Activity activity) {}

            @Override
            public void onActivityPaused(@NonNull Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }
}
