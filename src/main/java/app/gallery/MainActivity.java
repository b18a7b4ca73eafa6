/*
 * Runs a one-time setup whenever the installed version code is newer than the one stored in
 * preferences, then hands off to adminActivity. The setup thread empties the image and cache
 * folders, downloads and unzips an image archive and, if enabled, writes downscaled JPEG copies to
 * the cache folder. Only after that does it record the version on the UI thread and start the next
 * screen. If the stored version is current, the activity forwards at once.
 */
package app.gallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import honkai.impact.seseren.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    File imageDir;
    int currentVersion = 0;
    /**
     * Any old file is deleted first. The bitmap is drawn over a white-filled copy so transparent
     * pixels come out white, since JPEG keeps no alpha; quality is 90.
     */
    public void saveBitmapAsJpeg(Bitmap bm, String path){
        File to = new File(path);
        if(to.exists()){
            to.delete();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(to);
            Bitmap newBitmap = bm.copy(Bitmap.Config.ARGB_8888,true);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);

            // The stream is closed here only after a successful compress, and the finally block
            // passes it to ZipUtil.closeQuietly on every path.
            if(newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)){
                fOut.flush();
                fOut.close();
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ZipUtil.closeQuietly(fOut);
        }
    }
    /**
     * Children are deleted before their directory, because File.delete cannot remove a directory
     * that still has entries.
     */
    public void deleteRecursively(File file){
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }else if(file.isDirectory()){
                File files[] = file.listFiles();
                for(int i=0;i<files.length;i++){
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
        }
    }
    /**
     * Left empty so the back key does nothing on this screen, including while the setup thread
     * runs.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        File dir = new File(getExternalFilesDir(null)+"/.cache/");
        if(!dir.exists()){
            dir.mkdir();
        }
        SharedPreferences sp = getSharedPreferences("yyc", MODE_PRIVATE);
        PackageManager pm = getPackageManager();
        try {
            currentVersion = pm.getPackageInfo(getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The stored version defaults to -1, so the first run always sets up. currentVersion stays
        // 0 if the package lookup fails, which still exceeds -1.
        if(currentVersion >  sp.getInt("logini",-1)){
            new Thread() {
                @Override
                public void run() {
                    // Both folders are emptied first so files from an earlier archive do not mix
                    // with the new one.
                    File imageDirOld = new File(getExternalFilesDir(null)+"/.i/");
                    if(imageDirOld.exists()){
                        deleteRecursively(imageDirOld);
                    }
                    imageDirOld.mkdir();

                    File cache = new File(getExternalFilesDir(null)+"/.cache/");
                    if(cache.exists()){
                        deleteRecursively(cache);
                    }
                    cache.mkdir();
                    Downloader downloader = new Downloader();
                    downloader.download(MainActivity.this,"image.zip",getExternalFilesDir(null)+"/image.zip");
                    ZipUtil.unzip(getExternalFilesDir(null)+"/image.zip",getExternalFilesDir(null)+"/.i/");
                    deleteRecursively(new File(getExternalFilesDir(null)+"/image.zip"));
                    ConfigLoader cl = new ConfigLoader();
                    List<Setting> cfg = cl.load(MainActivity.this);
                    // The loaded list is read by position: index 3 turns thumbnail generation on
                    // and index 2 selects the wider size.
                    if(cfg.get(3).isEnabled()){
                        File zipFolder = new File(getExternalFilesDir(null)+"/.i/");
                        File[] entries = zipFolder.listFiles();
                        // An archive that unpacks to one top-level folder is read from that
                        // folder; adminActivity applies the same rule.
                        if(entries.length == 1 && entries[0].isDirectory()){
                            imageDir = entries[0];
                        }else {
                            imageDir = zipFolder;
                        }
                        File[] files = imageDir.listFiles();
                        float maxWidth;
                        if(cfg.get(2).isEnabled()){
                            maxWidth = 320.f;
                        }else {
                            maxWidth = 160.f;
                        }
                        for (int i = 0; i < files.length; i++) {
                            try {
                                Bitmap bmp = BitmapFactory.decodeFile(files[i].getPath());
                                // The height keeps the aspect ratio, e.g. a 640x480 image with
                                // maxWidth 160 becomes 160x120. Narrower images are saved
                                // unscaled.
                                if (bmp.getWidth() > maxWidth) {
                                    bmp = Bitmap.createScaledBitmap(bmp, (int) maxWidth, (int) ((maxWidth / bmp.getWidth()) * bmp.getHeight()), true);
                                }
                                saveBitmapAsJpeg(bmp, getExternalFilesDir(null)+"/.cache/" + new File(files[i].getPath()).getName() + ".cache");
                            }catch (Throwable t){

                            }

                        }
                    }

                    // The version is stored only after all setup finishes, so a run that is
                    // interrupted repeats on the next launch.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences sp = getSharedPreferences("yyc",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();

                            editor.putInt("logini",currentVersion);
                            editor.apply();
                            startActivity(new Intent().setClass(MainActivity.this,adminActivity.class));
                            finish();
                        }
                    });
                }
            }.start();
        }else {
            startActivity(new Intent().setClass(this, adminActivity.class));
            finish();
        }
    }

}
