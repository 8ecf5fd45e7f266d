/*
 * Holds the provider handle and the profile URL that ProfileLoader.loadProfile ends with; the
 * no-argument form means handle 0 and an empty URL.
 */
package kz.prilano.tumarcsp;

public class LoadProfileResult {

    private Number handleProv = 0;
    private String url = "";

    LoadProfileResult() {
        this.handleProv = 0;
        this.url = "";
    }

    LoadProfileResult(Number key, String value) {
        this.handleProv = key;
        this.url = value;
    }

    public Number getHandleProv() {
        return this.handleProv;
    }

    public String getUrl() {
        return this.url;
    }
}
