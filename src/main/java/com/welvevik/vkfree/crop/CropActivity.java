/*
 * Reads an image, cuts a centred crop and hands it back as a file in the cache. onCreate wires the
 * buttons and starts CropTask. The task decodes the image downsampled to about MAX_SIDE and crops
 * it on a background thread. onPostExecute stores the bitmap in cropped and enables Done, and save
 * writes that bitmap out. Done stays disabled until the task succeeds.
 */
package com.welvevik.vkfree.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.BaseActivity;
import com.welvevik.vkfree.ui.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.fragment.BaseFragment;

/**
 * Crops the image at the intent's data Uri. The crop is the largest centred part with the ratio
 * "aspectX":"aspectY" (or "outputX":"outputY" when no aspect is given; the whole image when
 * neither is), scaled to "outputX" by "outputY" when those are given. The screen shows the crop;
 * Done writes it as a JPEG file in the cache and returns that file's Uri as the result's data,
 * Cancel returns nothing.
 */
public class CropActivity extends BaseActivity {

    /** Images are read at most this large on their longer side. */
    private static final int MAX_SIDE = 2048;

    private ImageView imageView;
    private View loadingView;
    private View doneButton;
    /**
     * The finished crop, null until CropTask succeeds; save does nothing while it is null.
     */
    private Bitmap cropped;

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_crop);
        addToolbarTitle(getString(R.string.label_crop_screen_title));

        imageView = (ImageView) findViewById(R.id.crop_image);
        loadingView = findViewById(R.id.loading);
        doneButton = findViewById(R.id.crop_done);
        doneButton.setEnabled(false);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // A missing data Uri ends the screen as cancelled before any task starts.
        Uri source = getIntent().getData();
        if (source == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        new CropTask(source).execute();
    }

    /**
     * The largest rectangle of the ratio aspectX:aspectY centred in a width by height image; the
     * whole image when either aspect value is not positive.
     */
    static Rect centerCrop(int width, int height, int aspectX, int aspectY) {
        // Worked example: a 4000 by 3000 image at 1:1 first tries 4000 by 4000. That is too tall,
        // so it becomes 3000 by 3000 with left 500 and top 0.
        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, width, height);
        }
        int cropWidth = width;
        // The long cast keeps width times aspectY from overflowing int before the division.
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        // Integer halving leaves an odd leftover pixel on the right or bottom side.
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size, with no pixels, so the sample size is known before
        // the full decode.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        // Doubling keeps inSampleSize a power of two. For example, a 5000 pixel side is 2500 at 2,
        // still over 2048, so the loop goes to 4, giving 1250. A size not over MAX_SIDE leaves
        // sample at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // The stream is opened again because the bounds pass consumed the first one.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private Bitmap crop(Bitmap image) {
        Intent intent = getIntent();
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        // The aspect defaults to the output size, so outputX and outputY alone still give a crop
        // of that ratio. With neither given, both are 0 and centerCrop returns the whole image.
        int aspectX = intent.getIntExtra("aspectX", outputX);
        int aspectY = intent.getIntExtra("aspectY", outputY);

        Rect rect = centerCrop(image.getWidth(), image.getHeight(), aspectX, aspectY);
        Bitmap result = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        // Scaling runs only when both output sides are positive and the crop's size differs. For
        // example, a 3000 by 3000 crop with output 512 by 512 is scaled, while a crop already 512
        // by 512 is returned as is.
        if (outputX > 0 && outputY > 0 && (result.getWidth() != outputX || result.getHeight() != outputY)) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }
        return result;
    }

    private void save() {
        if (cropped == null) {
            return;
        }
        // The current time in the name makes each save a new file in the cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.label_crop_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.setData(Uri.fromFile(file));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /** Reads and crops the image off the main thread; a null result means it could not be read. */
    private class CropTask extends AsyncTask<Void, Void, Bitmap> {
        private final Uri source;

        CropTask(Uri source) {
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap image = decode(source);
                return image == null ? null : crop(image);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A screen already closing, for example after Cancel during loading, gets no result or
            // view updates from the task.
            if (isFinishing()) {
                return;
            }
            loadingView.setVisibility(View.GONE);
            if (result == null) {
                Toast.makeText(CropActivity.this, R.string.label_crop_error, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            cropped = result;
            imageView.setImageBitmap(result);
            doneButton.setEnabled(true);
        }
    }
}
