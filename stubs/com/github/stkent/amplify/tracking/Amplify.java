// Stand-in for Amplify (the rating prompt library, not served here): asks the prompt view to show
// its question.
package com.github.stkent.amplify.tracking;

import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;

public final class Amplify {
    private static final Amplify instance = new Amplify();

    public static Amplify getSharedInstance() {
        return instance;
    }

    public void promptIfReady(DefaultLayoutPromptView promptView) {
        promptView.show();
    }
}
