package app.gallery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the settings that ship in the assets, one a line, in the order that the screens read them:
 * 0 the menu item's text, 1 the address it opens, 2 large thumbnails and 3 columns, 3 thumbnails
 * on. A line "true" or "false" becomes a flag, any other line a text.
 */
public class ConfigLoader {
    public List<Setting> load(Context context) {
        List<Setting> settings = new ArrayList<Setting>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("config.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals("true") || line.equals("false")) {
                    settings.add(new Setting(Boolean.parseBoolean(line)));
                } else {
                    settings.add(new Setting(line));
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return settings;
    }
}
