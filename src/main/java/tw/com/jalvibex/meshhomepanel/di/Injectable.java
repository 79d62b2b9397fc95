package tw.com.jalvibex.meshhomepanel.di;

/** Marks a fragment that the Application injects as it is created. */
public interface Injectable {
}
