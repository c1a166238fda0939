package ralleren.bsd.backseat.classes;

import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Speaks what is typed into the field (accessibility mode): the added characters, or "deleted"
 * when text is removed.
 */
public class CustomTextWatcher implements TextWatcher {
    private final TextToSpeech textToSpeech;

    /**
     * @param editText     the field this watcher is added to
     * @param textToSpeech the app's speech engine (nothing is spoken while it is null)
     */
    public CustomTextWatcher(EditText editText, TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (textToSpeech == null) {
            return;
        }
        if (before == 0 && count > 0) {
            // Typed text is spelt out; "@" and "." are said as words. A replacement of the
            // text (reformatting such as the phone hyphens) is not repeated.
            String typed = s.subSequence(start, start + count).toString()
                    .replace("@", " at ").replace(".", " dot ");
            textToSpeech.speak(typed, TextToSpeech.QUEUE_FLUSH, null, "CustomTextWatcher");
        } else if (before > 0 && count == 0) {
            textToSpeech.speak("deleted", TextToSpeech.QUEUE_FLUSH, null, "CustomTextWatcher");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
