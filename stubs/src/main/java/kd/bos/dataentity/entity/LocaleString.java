// Stand-in for the host platform's API: a localized text (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {

    private String localeValue;

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
