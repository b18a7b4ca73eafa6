package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * One ImageView a picture. It fills its column, width/columns less the spacing, and adjusts its
 * height to the picture's aspect ratio. A cell shows the thumbnail that MainActivity made in
 * .cache/, else the picture itself, and a tap opens the picture in seeActivity.
 */
class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
    Context context;
    List<ImageItem> images;

    public ImageAdapter(Context context, List<ImageItem> images, int width, int columns) {
        this.context = context;
        this.images = images;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;
        Holder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(imageView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String path = images.get(position).getPath();
        File thumbnail = new File(context.getExternalFilesDir(null) + "/.cache/" + new File(path).getName() + ".cache");
        Bitmap bm = BitmapFactory.decodeFile(thumbnail.exists() ? thumbnail.getPath() : path);
        holder.imageView.setImageBitmap(bm);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, seeActivity.class).putExtra("path", path));
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
