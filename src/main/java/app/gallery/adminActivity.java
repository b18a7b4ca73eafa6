/*
 * Shows the unpacked images in a staggered grid and adds a menu item that opens a link taken from
 * the loaded settings. onCreate lists the image folder, loads the settings, picks the column count
 * and sets up the RecyclerView. The adapter is created only on the first window-focus change, when
 * the view's width is known and can be passed to ImageAdapter.
 */
package app.gallery;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import honkai.impact.seseren.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class adminActivity extends android.support.v7.app.AppCompatActivity {

    RecyclerView recyclerView;
    int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 16 dp at density 1.33
        // gives 21.28 + 0.5, so 21.
        return (int) ( dp * density + 0.5f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xff2196f3));
        setContentView(R.layout.admin);

        File zipFolder = new File(getExternalFilesDir(null)+"/.i/");

        File[] entries = zipFolder.listFiles();
        // Uses the same folder rule as the setup in MainActivity: a single top-level folder inside
        // .i becomes the image folder.
        if(entries.length == 1 && entries[0].isDirectory()){
            imageDir = entries[0];
        }else {
            imageDir = zipFolder;
        }
        File[] files = imageDir.listFiles();
        setTitle(getTitle()+" ("+files.length+"张)");


        for (int i = 0; i < files.length; i++) {
            images.add(new ImageItem(files[i].getPath()));
        }



        recyclerView = findViewById(R.id.adminRecyclerView);

        ConfigLoader cl = new ConfigLoader();
        configItems = cl.load(this);

       // Settings index 2 switches from the default of 5 columns to 3.
       if(configItems.get(2).isEnabled()){
           columns = 3;
       }

            recyclerView.addItemDecoration(new GridSpacingDecoration(columns, dpToPx(16.0f), true));
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));


    }

    List<Setting> configItems;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

       // Item id 1 is matched in onOptionsItemSelected, and configItems is already loaded because
       // onCreate runs first.
       menu.add(0,1,1,configItems.get(0).getText());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(configItems.get(1).getText()));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    int columns = 5;
    File imageDir;
    List<ImageItem> images = new ArrayList<ImageItem>();
    boolean firstLayout = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Before layout the RecyclerView's width is 0, so the adapter waits for focus; firstLayout
        // keeps later focus changes from replacing it.
        if(firstLayout) {
            recyclerView.setAdapter(new ImageAdapter(adminActivity.this, images, recyclerView.getWidth(), columns));
            firstLayout = false;
        }
    }
}
