package com.lanviza;

/**
 * Feedback settings. With a browser URL, feedback opens that page instead of the in-app form.
 */
public class FeedbackOptions {
    private final String browserUrl;

    private FeedbackOptions(String browserUrl) {
        this.browserUrl = browserUrl;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public static class Builder {
        private String browserUrl;

        /**
         * Null, the default, keeps the in-app form. Returns the builder so calls chain.
         */
        public Builder setBrowserUrl(String browserUrl) {
            this.browserUrl = browserUrl;
            return this;
        }

        /**
         * Each build makes a new options object; later setter calls leave it unchanged.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(browserUrl);
        }
    }
}
