/*
 * Holds either a text value or an on/off flag; each constructor sets one and leaves the other at
 * its default.
 */
package app.gallery;

class Setting {
    String text = "";
    boolean enabled = true;
    public Setting(String text) {
        this.text = text;
    }
    public Setting(boolean enabled) {
        this.enabled = enabled;
    }
    public String getText() {
        return text;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
