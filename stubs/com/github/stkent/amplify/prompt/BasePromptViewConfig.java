// Stand-in for Amplify's BasePromptViewConfig (the rating prompt library, not served here).
package com.github.stkent.amplify.prompt;

public final class BasePromptViewConfig {
    final long thanksDisplayTimeMs;

    private BasePromptViewConfig(long thanksDisplayTimeMs) {
        this.thanksDisplayTimeMs = thanksDisplayTimeMs;
    }

    /**
     * Only the thanks time here; Amplify's builder also sets texts.
     */
    public static class Builder {
        private long thanksDisplayTimeMs;

        public Builder setThanksDisplayTimeMs(long thanksDisplayTimeMs) {
            this.thanksDisplayTimeMs = thanksDisplayTimeMs;
            return this;
        }

        public BasePromptViewConfig build() {
            return new BasePromptViewConfig(thanksDisplayTimeMs);
        }
    }
}
