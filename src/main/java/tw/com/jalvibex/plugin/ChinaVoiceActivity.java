/*
 * Starts SpeechRecognizer listening as soon as the activity is created, showing progress in a
 * TextView that fills the screen. The first onResults or onError sets the activity result and
 * finishes. onDestroy releases the recognizer. Partial results, audio levels and the other
 * recognizer callbacks are ignored.
 */
package tw.com.jalvibex.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.jalvibex.homepanel.R;

/**
 * Speech input where no activity answers RecognizerIntent.ACTION_RECOGNIZE_SPEECH: listens through
 * Android's SpeechRecognizer and returns the recognised text the way RecognizerIntent does
 * (RESULT_OK with EXTRA_RESULTS), or RESULT_CANCELED.
 */
public class ChinaVoiceActivity extends AppCompatActivity implements RecognitionListener {

    private SpeechRecognizer recognizer;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            status.setText(R.string.feature_voice_not_support);
            setResult(RESULT_CANCELED);
            finish();
            // Returning here leaves recognizer null, which is why onDestroy checks it before
            // destroying.
            return;
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The device's default locale, as a tag such as en-US, sets the recognition language.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        recognizer.startListening(intent);
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Intent data = new Intent();
        data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, texts);
        // A null or empty result list is reported as RESULT_CANCELED, although the data intent is
        // still attached.
        setResult(texts == null || texts.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }

    @Override
    public void onError(int error) {
        // Every error code ends the same way. The prompt text set here shows only until finish
        // closes the screen.
        status.setText(R.string.status_say_again);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        status.setText(R.string.status_update);
    }

    @Override
    public void onBeginningOfSpeech() {}

    @Override
    public void onRmsChanged(float rmsdB) {}

    @Override
    public void onBufferReceived(byte[] buffer) {}

    @Override
    public void onEndOfSpeech() {}

    @Override
    public void onPartialResults(Bundle partialResults) {}

    @Override
    public void onEvent(int eventType, Bundle params) {}
}
