package tw.com.jalvibex.meshhomepanel.di;

/** Marks an activity that the Application injects as it is created. */
public interface HasInjector {
}
