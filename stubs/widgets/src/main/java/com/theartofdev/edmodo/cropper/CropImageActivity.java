// Stand-in for Android Image Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): the crop screen; "Crop" saves the framed part to a cache file and returns its URI.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends AppCompatActivity {

    private static final int MENU_ROTATE = 1, MENU_CROP = 2;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropImageView = new CropImageView(this);
        cropImageView.setScaleType((CropImageView.ScaleType) intent.getSerializableExtra(CropImage.EXTRA_SCALE_TYPE));
        cropImageView.setGuidelines((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        cropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        cropImageView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false));

        if (getSupportActionBar() == null) {
            // The theme has no action bar: bring a toolbar to carry the menu.
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
            setSupportActionBar(toolbar);
        } else {
            setContentView(cropImageView);
        }
        setTitle("Crop image");

        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        // Decodes the whole image at full size on the main thread, while the library loads it in a
        // background task scaled down for the screen.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Cannot decode " + source);
            cropImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            finishWith(null, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra(CropImage.EXTRA_ALLOW_ROTATION, true)) addItem(menu, MENU_ROTATE, "Rotate");
        addItem(menu, MENU_CROP, "Crop");
        return true;
    }

    private void addItem(Menu menu, int id, String title) {
        CharSequence text = title;
        if (getIntent().hasExtra(CropImage.EXTRA_MENU_COLOR)) {
            SpannableString colored = new SpannableString(title);
            colored.setSpan(new ForegroundColorSpan(getIntent().getIntExtra(CropImage.EXTRA_MENU_COLOR, 0)), 0, title.length(), 0);
            text = colored;
        }
        menu.add(Menu.NONE, id, id, text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ROTATE) {
            cropImageView.rotateImage(90);
            return true;
        }
        if (item.getItemId() == MENU_CROP) {
            crop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void crop() {
        try {
            // Crops and writes the file synchronously on the main thread; the library does both in
            // a background task.
            Bitmap cropped = cropImageView.getCroppedImage();
            if (cropped == null) throw new IOException("No image to crop");
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            finishWith(Uri.fromFile(file), null);
        } catch (IOException e) {
            finishWith(null, e);
        }
    }

    private void finishWith(Uri uri, Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        result.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
