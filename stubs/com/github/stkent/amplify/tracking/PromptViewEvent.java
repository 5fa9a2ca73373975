// Stand-in for Amplify's PromptViewEvent (the rating prompt library, not served here).
package com.github.stkent.amplify.tracking;

import com.github.stkent.amplify.tracking.interfaces.IEvent;

public enum PromptViewEvent implements IEvent {
    PROMPT_SHOWN, PROMPT_DISMISSED
}
