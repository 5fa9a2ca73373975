// Stand-in for Amplify's IEvent (the rating prompt library, not served here): an event of the prompt.
package com.github.stkent.amplify.tracking.interfaces;

public interface IEvent {
}
