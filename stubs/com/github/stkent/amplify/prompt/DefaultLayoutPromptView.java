// Stand-in for Amplify's DefaultLayoutPromptView (the rating prompt library, not served here): a
// small rating prompt. show() asks its question and reports PROMPT_SHOWN; an answer thanks the user
// for the configured time and reports PROMPT_DISMISSED.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.stkent.amplify.tracking.PromptViewEvent;
import com.github.stkent.amplify.tracking.interfaces.IEvent;

import java.util.ArrayList;
import java.util.List;

public class DefaultLayoutPromptView extends LinearLayout {
    private final List<PromptEventListener> listeners = new ArrayList<>();
    private final TextView question;
    private long thanksDisplayTimeMs;

    public interface PromptEventListener {
        void onPromptEvent(IEvent event);
    }

    public DefaultLayoutPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        question = new TextView(context);
        question.setText("Enjoying the app?");
        addView(question);
        for (String answer : new String[]{"Yes", "No"}) {
            Button button = new Button(context);
            button.setText(answer);
            button.setOnClickListener(v -> answer());
            addView(button);
        }
    }

    public void applyBaseConfig(BasePromptViewConfig config) {
        thanksDisplayTimeMs = config.thanksDisplayTimeMs;
    }

    public void addPromptEventListener(PromptEventListener listener) {
        listeners.add(listener);
    }

    public void show() {
        notify(PromptViewEvent.PROMPT_SHOWN);
    }

    /**
     * Either button thanks the user in this stub, unlike Amplify's own prompt, which follows the
     * first answer with a second question before any thanks.
     */
    private void answer() {
        question.setText("Thanks!");
        postDelayed(() -> notify(PromptViewEvent.PROMPT_DISMISSED), thanksDisplayTimeMs);
    }

    private void notify(IEvent event) {
        for (PromptEventListener listener : listeners) listener.onPromptEvent(event);
    }
}
