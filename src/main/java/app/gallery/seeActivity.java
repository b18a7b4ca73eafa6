/*
 * Shows one image full screen in a zoomable PhotoView and offers two View callbacks for it.
 * onCreate reads the file path from the "path" intent extra and decodes it for display. see1
 * copies that file into a folder named after the app label under DCIM on external storage. see2
 * offers the same file to other apps through a share chooser, so both callbacks rely on the
 * imagePath that onCreate sets.
 */
package app.gallery;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import honkai.impact.seseren.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

public class seeActivity extends android.support.v7.app.AppCompatActivity {
    PhotoView photoView;
    String imagePath;
    /**
     * Copies in 1444-byte chunks and prints the running byte total. It returns false when the
     * source is missing or the copy fails; errors are also logged.
     */
    public boolean copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int bytesum = 0;
            int byteread = 0;
            File file = new File(oldPath);
            // A missing source skips the copy and falls through to return false without opening
            // any stream.
            if (file.exists()) {
                inStream = new FileInputStream(oldPath);
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread); }
                inStream.close();
                fs.close();
                return true;
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            // This runs on every path, so streams left open when a read or write throws are still
            // released.
            ZipUtil.closeQuietly(inStream, fs);
        }
        return false;
    }
    /**
     * Returns this app's visible label, or null if the package lookup fails; see1 uses the result
     * as a folder name.
     */
    public String getAppName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String applicationLabelStr = null;
        packageManager = getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            applicationLabelStr = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationLabelStr;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.see);
        photoView = findViewById(R.id.seePhotoView1);
        imagePath = getIntent().getStringExtra("path");
        // decodeFile yields null when the path is missing or the file is not a decodable image,
        // which leaves the view empty.
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        photoView.setImageBitmap(bm);
    }
    public void see1(View v) {
        // The folders are created one level at a time because mkdir does not make parents; a
        // failed mkdir is not checked here and shows up later as a failed copy.
        final File dcimDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/");
        if ( !dcimDir.exists()) {
            dcimDir.mkdir();
        }
        final File saveDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/" + getAppName() + "/");
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        // The copy keeps the source file's name and the output stream truncates, so saving the
        // same image twice overwrites the earlier copy.
        if (!copyFile(imagePath,saveDir.getPath() + "/" + (new File(imagePath).getName()))) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "已保存到" + saveDir.getPath() + "/" + (new File(imagePath).getName()), Toast.LENGTH_SHORT).show();

    }
    public void see2(View v) {
        // The share intent carries a file Uri that points straight at the displayed image's path.
        Uri imageUri = Uri.fromFile(new File(imagePath));

        {
            {//根据Uri信息来分享图片"android.intent.action.SEND"
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);//设置分享行为
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);  //传递分享的图片Uri
                intent.setType("image/*");//设置分享内容的类型
                // Any failure to start the chooser, not only the lack of a receiving app, is
                // reported with the same toast.
                try {
                    startActivity(Intent.createChooser(intent, "分享图片"));
                } catch (Throwable e) {
                    Toast.makeText(this, "找不到可以发送图片的应用", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
}
