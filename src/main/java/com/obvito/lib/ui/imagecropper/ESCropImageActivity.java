/*
 * Crops an image passed in through intent extras and writes the result as a JPEG to a given path.
 * onCreate reads the extras, validates them and loads a downsampled copy of the image into a
 * CropImageView. The crop ratio is fixed only when both output sizes are given. On confirm the
 * crop is taken, optionally scaled to the exact output size, saved, and the activity finishes with
 * RESULT_OK or RESULT_CANCELED. onDestroy recycles the bitmaps the activity holds.
 */
package com.obvito.lib.ui.imagecropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvito.lib.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ui.imagecropper.cropper.CropImageView;
import com.obvito.lib.utils.ESUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ESCropImageActivity extends ESActivity implements View.OnClickListener {
	/**
	 * Extra keys read in onCreate: IMAGE_URI holds a Uri, OUTPUT_X and OUTPUT_Y are ints where 0
	 * means unset, and SCALE is a boolean.
	 */
	public static final String IMAGE_URI = "image_uri";
	public static final String OUTPUT_PATH = "output_path";
	public static final String OUTPUT_X = "output_x";
	public static final String OUTPUT_Y = "output_y";
	public static final String SAVE_BUTTON_CAPTION = "save_button_caption";
	public static final String SCALE = "scale";

	private CropImageView cropImageView;

	private View cancelButton;
	private View confirmButton;
	private Uri imageUri;
	private String outputPath;
	private int outputX;
	private int outputY;
	private boolean scale;
	private Bitmap originalBitmap;
	private Bitmap croppedBitmap;
	/**
	 * Decodes twice: the first pass reads only the dimensions, then the stream is reopened because
	 * the first decode consumed it. Returns null when the image cannot be opened or read.
	 */
	private Bitmap loadBitmap(Uri imageUri) {
		try {
			InputStream is = this.getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);

			is.close();
			int inSampleSize = 1;
			// Example: for a 3000px side, scale = 1024 / 3000 ≈ 0.341, and log(0.341) / log(0.5) ≈
			// 1.55 rounds to 2, giving inSampleSize 4 and about 750px. For 2000px the ratio is ≈
			// 0.97, which rounds to 1 and gives 2.
			if (options.outHeight > 1024 || options.outWidth > 1024) {
				int size = Math.max(options.outHeight, options.outWidth);
				double scale = 1024d / (double)size;
				int i = (int) Math.round(Math.log(scale) / Math.log(0.5));
				inSampleSize = (int) Math.pow(2, i);	// 只能是2的整数倍。
			}
			// Fresh options so that inJustDecodeBounds is false and the second pass returns
			// pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			is = this.getContentResolver().openInputStream(imageUri);

			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

			is.close();
			return bitmap;
		}
		catch (FileNotFoundException e) {
			// the image cannot be opened; fall through and return null
		}
		catch (IOException e) {
			// reading failed; fall through and return null
		}
		return null;
	}

	/**
	 * Creates missing parent directories and writes the JPEG at quality 60. Returns compress's
	 * result, or false on any IOException; the stream is closed in finally even if compress
	 * throws.
	 */
	private boolean saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			try {
				boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);

				fos.flush();
				return written;
			}
			finally {
				fos.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The source is recycled when a new bitmap comes back, so callers must use only the returned
	 * bitmap afterwards.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (bitmap != newBitmap && bitmap != null) {
			bitmap.recycle();
		}
		return newBitmap;
	}

	@Override
	public void onClick(View v) {
		if (v == this.cancelButton) {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
		else if (v == this.confirmButton) {
			boolean success = true;
			// Kept in a field so that onDestroy can recycle it.
			this.croppedBitmap = this.cropImageView.getCroppedImage();

			if (this.croppedBitmap == null || this.outputPath == null) {
				success = false;
			}
			else {
				if (this.scale) {
					this.croppedBitmap = this.scaleBitmap(this.croppedBitmap, this.outputX, this.outputY);
				}

				if (!this.saveBitmap(this.croppedBitmap, this.outputPath)) {
					success = false;
				}
			}

			// A failed crop or save reports RESULT_CANCELED, the same code as the cancel button.
			this.setResult(success ? RESULT_OK : RESULT_CANCELED);
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cropimage_activity);
		((ImageView)this.findViewById(R.id.iv_cropimage_save)).setImageBitmap(ESUtils.getPackageBitmap(ESCropImageActivity.class, "cropimage_save.png"));
		((ImageView)this.findViewById(R.id.iv_cropimage_cancel)).setImageBitmap(ESUtils.getPackageBitmap(ESCropImageActivity.class, "cropimage_cancel.png"));
		((ImageView)this.findViewById(R.id.iv_cropimage_seperator)).setImageBitmap(ESUtils.getPackageBitmap(ESCropImageActivity.class, "cropimage_seperator.png"));

		this.cropImageView = this.findViewById(R.id.bslib_cropimage_view);
		this.cancelButton = this.findViewById(R.id.bslib_cropimage_cancel);
		this.confirmButton = this.findViewById(R.id.bslib_cropimage_confirm);
		this.cancelButton.setOnClickListener(this);
		this.confirmButton.setOnClickListener(this);

		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry extras, because they are read without a null check.
		this.imageUri = (Uri) extras.get(IMAGE_URI);
		this.outputPath = extras.getString(OUTPUT_PATH);

		// Absent ints read as 0, which the checks below treat as unset.
		this.outputX = extras.getInt(OUTPUT_X);
		this.outputY = extras.getInt(OUTPUT_Y);
		this.scale = extras.getBoolean(SCALE);
		String saveButtonCaption = extras.getString(SAVE_BUTTON_CAPTION);
		if (!TextUtils.isEmpty(saveButtonCaption)) {
			TextView textView = this.findViewById(R.id.bslib_cropimage_confirm_text);
			textView.setText(saveButtonCaption);
		}

		if (this.imageUri == null) {
			throw new IllegalArgumentException("IMAGE_URL can not be null");
		}
		if (this.outputPath == null) {
			throw new IllegalArgumentException("OUTPUT_PATH can not be null");
		}
		if (this.scale && (this.outputX == 0 || this.outputY == 0)) {
			throw new IllegalArgumentException("OUTPUT_X and OUTPUT_Y must be specified when SCALE is true");
		}

		// Both sizes set fixes the crop ratio; for example 300 and 200 give a 3:2 frame.
		if (this.outputX != 0 && this.outputY != 0) {
			this.cropImageView.setFixedAspectRatio(true);
			this.cropImageView.setAspectRatio(this.outputX, this.outputY);
		}
		else {
			this.cropImageView.setFixedAspectRatio(false);
		}
		// loadBitmap returns null on failure, and that null is passed to the view as is.
		this.originalBitmap = this.loadBitmap(this.imageUri);
		this.cropImageView.setImageBitmap(this.originalBitmap);
	}

	@Override
	protected void onDestroy() {
		if (this.croppedBitmap != null) {
			this.croppedBitmap.recycle();
			this.croppedBitmap = null;
		}
		// The view drops its reference before the original bitmap is recycled, so it is not left
		// holding a recycled bitmap.
		this.cropImageView.setImageBitmap(null);
		if (this.originalBitmap != null) {
			this.originalBitmap.recycle();
			this.originalBitmap = null;
		}
		super.onDestroy();
	}
}
